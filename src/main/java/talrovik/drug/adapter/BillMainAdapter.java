/*
 * Feeds a ListView with one checkable row per CheckMainEntity, showing its order id, bill number,
 * date, customer name and quantity. Ticking a row's checkbox writes into that entity's checks
 * field, so the list itself keeps the checked state while rows are scrolled and reused.
 * setIsSelected stores one position that getView paints with the selection colour on the next
 * redraw.
 */
package talrovik.drug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import talrovik.drug.R;
import talrovik.drug.entity.CheckMainEntity;

public class BillMainAdapter extends BaseAdapter {
    public List<CheckMainEntity> listInfo;
    private LayoutInflater inflater;
    public List<Boolean> mChecked;

    /**
     * -1 highlights no row, as positions start at 0.
     */
    private int itemClickPosition = -1;

    public BillMainAdapter(Context cox, List<CheckMainEntity> list) {
        this.listInfo = list;
        inflater = LayoutInflater.from(cox);
        mChecked = new ArrayList<Boolean>();
        for (int i = 0; i < list.size(); i++) {
            mChecked.add(false);
        }
    }

    /**
     * Does not refresh the list; the caller must trigger a redraw, for example with
     * notifyDataSetChanged, for the highlight to move.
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
        // Inflate and cache the child views only when no recycled row is supplied; otherwise reuse
        // the holder kept in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_billmain_list, parent, false);
            holder = new ViewHolder();

            holder.selected = (CheckBox) convertView.findViewById(R.id.list_select);

            holder.tv_billNo = (TextView) convertView.findViewById(R.id.tv_billNo);
            holder.tv_qty = (TextView) convertView.findViewById(R.id.tv_Qty);
            holder.tv_customerName = (TextView) convertView.findViewById(R.id.tv_customerName);
            holder.tv_orderId = (TextView) convertView.findViewById(R.id.tv_orderId);
            holder.tv_orderDate = (TextView) convertView.findViewById(R.id.tv_orderDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Bound before setChecked so that restoring the state of a recycled row updates this
        // position's entity instead of the one the row showed before.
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

        holder.selected.setChecked(listInfo.get(position).checks);

        // String.valueOf makes sure numeric ids are shown as text rather than passed to the
        // setText overload that takes a string resource id.
        holder.tv_orderId.setText(String.valueOf(listInfo.get(position).OrderId));
        holder.tv_billNo.setText(String.valueOf(listInfo.get(position).billNo));
        holder.tv_orderDate.setText(listInfo.get(position).InOutDate);
        holder.tv_customerName.setText(listInfo.get(position).CustomerName);
        holder.tv_qty.setText(listInfo.get(position).Qty);


        // Both colours are set explicitly so a recycled row loses an old highlight.
        if (itemClickPosition == position) {
            convertView.setBackgroundResource(R.color.list_selected_background);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_orderId;
        TextView tv_billNo;
        TextView tv_customerName;

        TextView tv_orderDate;
        TextView tv_qty;

        CheckBox selected;


    }
}
