/*
 * Feeds a ListView with one checkable row per CheckDetailEntity, showing its drug code and,
 * depending on the funType given at construction, either the product fields of its drugEntity or a
 * reduced layout with four field groups hidden. Each row's checkbox writes straight back into its
 * entity's checks field, so the list itself keeps the checked state while rows are scrolled and
 * reused. setIsSelected records one position that getView paints with the selection colour on the
 * next redraw.
 */
package talrovik.drug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import talrovik.drug.R;
import talrovik.drug.entity.CheckDetailEntity;

public class BillDetailAdapter extends BaseAdapter {
    /**
     * The constructor keeps the caller's list itself, so rows read and write the same entity
     * objects the caller holds.
     */
    public List<CheckDetailEntity> listInfo;
    private LayoutInflater inflater;
    public List<Boolean> mChecked;
    /**
     * Chooses the row content in getView: "2" gives the reduced layout and any other value gives
     * the full product fields; it must not be null, since getView calls equals on it.
     */
    private  String funType;
    /**
     * -1 matches no row, because adapter positions start at 0.
     */
    private int itemClickPosition = -1;

    public BillDetailAdapter(Context cox, List<CheckDetailEntity> list,String funType) {
        this.listInfo = list;
        this.funType=funType;
        inflater = LayoutInflater.from(cox);
        mChecked = new ArrayList<Boolean>();
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(false);
        }
    }

    /**
     * Only stores the position; the highlight shows once the list redraws its rows, for example
     * after notifyDataSetChanged.
     */
    public void setIsSelected(int position) {
        this.itemClickPosition = position;
    }

    @Override
    public int getCount() {
        return listInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return listInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are looked up only when a new row is inflated, then cached in a ViewHolder tag so
        // recycled rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_billdetail_list, parent, false);
            holder = new ViewHolder();

            holder.selected = (CheckBox) convertView.findViewById(R.id.list_select1);

            holder.tvdrugid = (TextView) convertView.findViewById(R.id.tv_drugcode_id);
            holder.tvdrugcode = (TextView) convertView.findViewById(R.id.tv_drugcode_no);

            holder.tvprodname = (TextView) convertView.findViewById(R.id.tv_prodname_no);
            holder.tvspec = (TextView) convertView.findViewById(R.id.tv_spec_no);
            holder.tvpackagespec = (TextView) convertView.findViewById(R.id.tv_packagespec_no);
            holder.tvprodtype = (TextView) convertView.findViewById(R.id.tv_prodtype_no);
            holder.tvprodmodel = (TextView) convertView.findViewById(R.id.tv_prodmodel_no);
            holder.tvproduct = (TextView) convertView.findViewById(R.id.tv_product_no);
            holder.linear1=(LinearLayout)convertView.findViewById(R.id.linear1);
            holder.linear2=(LinearLayout)convertView.findViewById(R.id.linear2);
            holder.linear3=(LinearLayout)convertView.findViewById(R.id.linear3);
            holder.linear4=(LinearLayout)convertView.findViewById(R.id.linear4);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is replaced before setChecked on every bind: a recycled row still carries
        // the listener of the position it showed before, and calling setChecked first would write
        // this row's state into that other entity.
        holder.selected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    listInfo.get(position).checks = true;
                } else {
                    listInfo.get(position).checks = false;
                }
            }
        });

        // Restores the box from the entity; if this changes the box, the new listener only writes
        // the same value back.
        holder.selected.setChecked(listInfo.get(position).checks);

        holder.tvdrugcode.setText(listInfo.get(position).drugCode);



        // Mode "1" and every mode other than "2" fill the same six fields from drugEntity, so
        // entries shown in those modes need a non-null drugEntity.
        if(funType.equals("1")) {
            holder.tvprodname.setText(listInfo.get(position).drugEntity.ProductName);
            holder.tvspec.setText(listInfo.get(position).drugEntity.Spec);
            holder.tvpackagespec.setText(listInfo.get(position).drugEntity.PackageSpec);
            holder.tvprodtype.setText(listInfo.get(position).drugEntity.ProdType);
            holder.tvprodmodel.setText(listInfo.get(position).drugEntity.ProdModel);
            holder.tvproduct.setText(listInfo.get(position).drugEntity.CustomerName);
        }else if(funType.equals("2")){
            // Mode "2" hides the four groups and sets a fixed caption on the id label; the product
            // text views are not filled in this mode.
            holder.linear1.setVisibility(View.GONE);
            holder.linear2.setVisibility(View.GONE);
            holder.linear3.setVisibility(View.GONE);
            holder.linear4.setVisibility(View.GONE);
            holder.tvdrugid.setText("UDI码");

        }
        else{
            holder.tvprodname.setText(listInfo.get(position).drugEntity.ProductName);
            holder.tvspec.setText(listInfo.get(position).drugEntity.Spec);
            holder.tvpackagespec.setText(listInfo.get(position).drugEntity.PackageSpec);
            holder.tvprodtype.setText(listInfo.get(position).drugEntity.ProdType);
            holder.tvprodmodel.setText(listInfo.get(position).drugEntity.ProdModel);
            holder.tvproduct.setText(listInfo.get(position).drugEntity.CustomerName);
        }


        // Both colours are set so that a recycled row that was highlighted before does not keep
        // the highlight.
        if (itemClickPosition == position) {
            convertView.setBackgroundResource(R.color.list_selected_background);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }
        return convertView;
    }

    /**
     * Holds the child views of one inflated row and is stored as that row's tag.
     */
    class ViewHolder {
        TextView tvdrugid;

        TextView tvdrugcode;

        TextView tvprodname;
        TextView tvspec;
        TextView tvpackagespec;
        TextView tvprodtype;
        TextView tvprodmodel;
        TextView tvproduct;

        LinearLayout linear1;
        LinearLayout linear2;
        LinearLayout linear3;
        LinearLayout linear4;

        CheckBox selected;


    }
}
