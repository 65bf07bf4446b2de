/*
 * Shows user entries as rows of user number and name, striping alternate rows grey and painting
 * one chosen row in a highlight colour that overrides the stripe. setData replaces the backing
 * list and redraws immediately; setSelectItem only records the position for the next redraw. A
 * null list is shown as empty.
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
import talrovik.drug.entity.UsersEntity;

public class UserAdapter extends BaseAdapter {
    private Context cxt;
    /**
     * May be null; getCount then reports 0, so the list asks for no rows.
     */
    private List<UsersEntity> listData = null;
    private LayoutInflater myInflater;
    /**
     * -1, the initial value, highlights no row.
     */
    private int iSel = -1;

    public UserAdapter(Context context, List<UsersEntity> listData) {
        cxt = context;
        myInflater = LayoutInflater.from(context);
        this.listData = listData;
    }

    /**
     * Stores the given list itself, so later changes to it by the caller appear at the next
     * redraw.
     */
    public void setData(List<UsersEntity> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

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
            convertView = myInflater.inflate(R.layout.item_user_list, null);
            holder = new ViewHolder();
            holder.tvUserNO = (TextView) convertView.findViewById(R.id.tv_user_no);
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_user_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // String.valueOf keeps a numeric user number from reaching the setText overload that takes
        // a resource id.
        holder.tvUserNO.setText(String.valueOf(listData.get(position).userNO));
        holder.tvUserName.setText(listData.get(position).userName);

        // Odd positions turn grey: position 2 gives 3%2 = 1, white; position 3 gives 4%2 = 0,
        // grey.
        if ((0 == (position + 1) % 2)) {
            convertView.setBackgroundColor(cxt.getResources().getColor(R.color.light_grey1));
        } else {
            convertView.setBackgroundColor(Color.WHITE);
        }
        // Applied after the stripe so the selection colour wins on the chosen row.
        if (position == iSel) {
            convertView.setBackgroundColor(cxt.getResources().getColor(R.color.natorange));
        }
        return convertView;
    }

    class ViewHolder {
        TextView tvUserNO;
        TextView tvUserName;
    }
}
