/*
 * Renders PopupMenuItem objects as list rows with a text label and an optional icon. New rows are
 * inflated once and then recycled. Each row's tag keeps a ViewHolder with its two child views, so
 * reused rows skip the view lookups.
 */
package com.brarilia.common.menus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.common.R;

import java.util.List;

public class PopupMenuAdapter extends ArrayAdapter<PopupMenuItem> {

    private LayoutInflater mInflater;

    public PopupMenuAdapter(Context context, int textViewResourceId, List<PopupMenuItem> objects) {
        super(context, textViewResourceId, objects);
        // Fetched once and reused for every row the adapter inflates.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        PopupMenuItem item = getItem(position);
        ViewHolder holder;

        if (null == convertView) {
            // Inflated without a parent, so the row root's layout attributes are not applied
            // against the list.
            convertView = mInflater.inflate(R.layout.popup_menu_list_item, null);
            holder = new ViewHolder();
            holder.nameTV = (TextView) convertView.findViewById(R.id.menu_item_name);
            holder.iconIV = (ImageView) convertView.findViewById(R.id.menu_item_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Icon id 0 means the item has no icon; a recycled row is shown again for one that has.
        if (item.getIconId() == 0) {
            holder.iconIV.setVisibility(View.GONE);
        } else {
            holder.iconIV.setVisibility(View.VISIBLE);
            holder.iconIV.setImageResource(item.getIconId());
        }

        // getName returns a string resource id, so setText loads the text from resources.
        holder.nameTV.setText(item.getName());

        return convertView;
    }

    private class ViewHolder {
        public TextView nameTV;
        public ImageView iconIV;
    }
}
