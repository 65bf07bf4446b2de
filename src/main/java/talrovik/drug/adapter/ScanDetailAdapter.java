/*
 * Lists scanned codes in a ListView, one row per ScanDetailEntity. Every row shows the code.
 * Outside UDI mode a row also shows the product name, spec, package spec, type, model and customer
 * name from the entity's drugEntity. The mode is fixed when the adapter is built, so every row,
 * recycled or not, takes the same branch in getView.
 */
package talrovik.drug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import talrovik.drug.R;
import talrovik.drug.entity.ScanDetailEntity;

/**
 * Rows of ScanDetailEntity, as BillDetailAdapter without the checkbox. FunType "2" (UDI codes)
 * shows only the code; any other value also shows the drug fields.
 */
public class ScanDetailAdapter extends BaseAdapter {
    /**
     * The list is held by reference and is public, so the caller can change it directly. The
     * caller must then call notifyDataSetChanged for the list view to show the change.
     */
    public List<ScanDetailEntity> listInfo;
    private LayoutInflater inflater;
    /**
     * Only the value "2" selects UDI mode; null or any other string shows the drug fields.
     */
    private String funType;

    public ScanDetailAdapter(Context cox, List<ScanDetailEntity> list, String funType) {
        this.listInfo = list;
        this.funType = funType;
        inflater = LayoutInflater.from(cox);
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflation and the twelve child lookups happen only for a new row. A recycled row brings
        // its ViewHolder back through the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_scandetail_list, parent, false);
            holder = new ViewHolder();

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

        ScanDetailEntity item = listInfo.get(position);
        holder.tvdrugcode.setText(item.drugCode);

        // In UDI mode the four detail rows are hidden and the label beside the code is replaced.
        // drugEntity is never read on this path, so it may be null here.
        if ("2".equals(funType)) {
            holder.linear1.setVisibility(View.GONE);
            holder.linear2.setVisibility(View.GONE);
            holder.linear3.setVisibility(View.GONE);
            holder.linear4.setVisibility(View.GONE);
            holder.tvdrugid.setText("UDI码");
        } else {
            // Outside UDI mode every item must carry a non-null drugEntity.
            holder.tvprodname.setText(item.drugEntity.ProductName);
            holder.tvspec.setText(item.drugEntity.Spec);
            holder.tvpackagespec.setText(item.drugEntity.PackageSpec);
            holder.tvprodtype.setText(item.drugEntity.ProdType);
            holder.tvprodmodel.setText(item.drugEntity.ProdModel);
            holder.tvproduct.setText(item.drugEntity.CustomerName);
        }
        return convertView;
    }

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
    }
}
