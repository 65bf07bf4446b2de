/*
 * Adapts two parallel arrays of resource ids to the main menu grid. Each cell inflates
 * item_menu_grid once and takes its icon and title from the same index.
 */
package talrovik.drug.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import talrovik.drug.R;

/**
 * 菜单九宫格：每个位置一个图标和一个标题，两个数组按下标对应
 */
public class MenuAdapter extends BaseAdapter {
    private int[] icons;
    private int[] titles;
    private LayoutInflater inflater;

    public MenuAdapter(Context cox, int[] icons, int[] titles) {
        this.icons = icons;
        this.titles = titles;
        inflater = LayoutInflater.from(cox);
    }

    @Override
    public int getCount() {
        // The count comes from titles alone, so icons must be at least as long, or getView fails
        // at the last cells.
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id boxed as an Integer, not the title text.
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new view stores its two child views in a ViewHolder tag. A recycled view reuses them
        // and skips the lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_menu_grid, parent, false);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_menu_icon);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_menu_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.ivIcon.setImageResource(icons[position]);
        holder.tvTitle.setText(titles[position]);
        return convertView;
    }

    class ViewHolder {
        ImageView ivIcon;
        TextView tvTitle;
    }
}
