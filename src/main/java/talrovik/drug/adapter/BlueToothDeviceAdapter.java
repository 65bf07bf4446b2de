/*
 * Shows Bluetooth device entries as rows of serial number, name and MAC address, striping
 * alternate rows and marking one chosen row in a highlight colour. setData swaps the backing list
 * and refreshes the view at once, while setSelectItem only stores the position until the next
 * redraw. A null list is shown as an empty list.
 */
package talrovik.drug.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import talrovik.drug.R;
import talrovik.drug.entity.BlueToothEntity;

public class BlueToothDeviceAdapter extends BaseAdapter {
    private Context cxt;
    /**
     * May be null; getCount then reports 0, so the list asks for no rows.
     */
    private List<BlueToothEntity> listData = null;
    private LayoutInflater myInflater;
    private int iSel = -1;

    public BlueToothDeviceAdapter(Context context, List<BlueToothEntity> listData) {
        cxt = context;
        myInflater = LayoutInflater.from(context);
        this.listData = listData;
    }

    /**
     * Keeps the given list itself rather than a copy, and notifies observers so the list redraws
     * at once.
     */
    public void setData(List<BlueToothEntity> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    /**
     * -1, the initial value, leaves every row unhighlighted.
     */
    public void setSelectItem(int i) {
        iSel = i;
    }

    public Object getItem(int position) {
        return listData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.item_bluetooth_device_list, null);
            holder = new ViewHolder();
            holder.tvNO = (TextView) convertView.findViewById(R.id.tvNO);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvMac = (TextView) convertView.findViewById(R.id.tv_mac);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // String.valueOf keeps numeric values from reaching the setText overload that takes a
        // resource id.
        holder.tvNO.setText(String.valueOf(listData.get(position).serialNO));
        holder.tvName.setText(listData.get(position).name);
        holder.tvMac.setText(String.valueOf(listData.get(position).mac));

        // Odd positions turn grey and even ones stay white: position 0 gives (0+1)%2 = 1, white;
        // position 1 gives 2%2 = 0, grey.
        if ((0 == (position + 1) % 2)) {
            convertView.setBackgroundColor(cxt.getResources().getColor(R.color.light_grey1));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }
        // Applied after the stripe so the selection colour replaces it.
        if (position == iSel) {
            convertView.setBackgroundColor(cxt.getResources().getColor(R.color.natorange));
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvNO;
        TextView tvName;
        TextView tvMac;
    }
}
