/*
 * Lists customer entries from a ResponseDownBasic download as rows showing each entry's CompId and
 * CompName. setIsSelected stores one position that getView paints with the selection colour on the
 * next redraw. The list passed in must not be null, since getCount reads its size directly.
 */
package talrovik.drug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import talrovik.drug.R;
import talrovik.drug.entity.response.ResponseDownBasic;

public class CustomerScanAdapter extends BaseAdapter {
    private List<ResponseDownBasic.DataArry> listInfo;
    private LayoutInflater inflater;

    /**
     * -1 highlights no row, as positions start at 0.
     */
    private int itemClickPosition = -1;

    public CustomerScanAdapter(Context cox, List<ResponseDownBasic.DataArry> list) {
        this.listInfo = list;

        inflater = LayoutInflater.from(cox);
    }

    /**
     * Only stores the position; the caller must redraw the list for the highlight to appear.
     */
    public void setIsSelected(int position) {
        this.itemClickPosition = position;
    }

    public int getCount() {
        return listInfo.size();
    }

    public Object getItem(int position) {
        return listInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated and its two text views cached in the tag only when no recycled row
        // is supplied.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_customer_list, parent, false);
            holder = new ViewHolder();

            holder.tv_customerid = (TextView) convertView.findViewById(R.id.tv_customer_id);
            holder.tv_customername = (TextView) convertView.findViewById(R.id.tv_customer_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // String.valueOf makes sure a numeric id is shown as text rather than passed to the
        // setText overload that takes a resource id.
        holder.tv_customerid.setText(String.valueOf(listInfo.get(position).CompId));
        holder.tv_customername.setText(listInfo.get(position).CompName);

        // Both colours are set so a recycled row does not keep an old highlight.
        if (itemClickPosition == position) {
            convertView.setBackgroundResource(R.color.list_selected_background);
        } else {
            convertView.setBackgroundResource(R.color.white);
        }
        return convertView;
    }

    class ViewHolder {
        TextView tv_customerid;
        TextView tv_customername;



    }
}
