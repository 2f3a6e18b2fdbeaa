/*
 * Binds a list of tabhistory records to RecyclerView rows that reuse the url-row layout, and
 * leaves what a tap or delete does to a concrete subclass through two abstract methods. Each bind
 * fills the title, url and colours from the record and from the private flag fixed at
 * construction. The tap handlers look the record up again by the holder's position at tap time, so
 * they follow rows shifted by earlier removals.
 */
package com.talretor.securebrowser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import webHistoryDatabase.tabhistory;

/**
 * Rows of open tabs: page title, url and a delete icon. The list is shared with the caller, which
 * removes rows from it. A row click or delete hands the row's position and its tab id as text to
 * the caller's handlers. Private tabs are drawn in the dark private colours.
 */
public abstract class TabHistoryAdapter extends RecyclerView.Adapter<TabHistoryAdapter.TabViewHolder> {

    private final Context context;
    private final List<tabhistory> tabList;
    private final boolean isPrivate;

    public TabHistoryAdapter(Context context, List<tabhistory> tabList, boolean isPrivate) {
        this.context = context;
        this.tabList = tabList;
        this.isPrivate = isPrivate;
    }

    /**
     * The parameter order differs between the two hooks: onUrlClicks takes the position before the
     * id text, and onClickDel takes the id text before the position.
     */
    public abstract void onUrlClicks(View view, int position, String data);

    public abstract void onClickDel(View view, String data, int position);

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_url_row, parent, false);
        return new TabViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TabViewHolder holder, int position) {
        tabhistory tab = tabList.get(position);
        String url = tab.getUrl();
        // An empty url or about:blank counts as a blank tab, so the url line is hidden. Any tab
        // without a page title shows the new-tab or new-private-tab string.
        boolean blank = TextUtils.isEmpty(url) || url.equalsIgnoreCase("about:blank");
        holder.tvTitle.setText(!TextUtils.isEmpty(tab.getPagetitle()) ? tab.getPagetitle()
                : context.getString(isPrivate ? R.string.new_private_tab : R.string.new_tab));
        holder.tvUrl.setText(blank ? "" : url);
        holder.tvUrl.setVisibility(blank ? View.GONE : View.VISIBLE);
        // Private rows use white text on the content colour, and normal rows use tab_row_text on
        // white. The delete icon is tinted with the text colour.
        int textColor = ContextCompat.getColor(context, isPrivate ? R.color.white : R.color.tab_row_text);
        holder.tvTitle.setTextColor(textColor);
        holder.tvUrl.setTextColor(textColor);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, isPrivate ? R.color.content_color : R.color.white));
        holder.ivDelete.setColorFilter(textColor);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind. NO_POSITION, for a row
                // being removed or data mid-change, makes the tap do nothing.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onUrlClicks(v, pos, String.valueOf(tabList.get(pos).getId()));
                }
            }
        });
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    onClickDel(v, String.valueOf(tabList.get(pos).getId()), pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder never reads it.
        return tabList == null ? 0 : tabList.size();
    }

    /**
     * Holds the three views of the row layout, so each bind skips findViewById.
     */
    public static class TabViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle;
        final TextView tvUrl;
        final ImageView ivDelete;

        TabViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_row_title);
            tvUrl = itemView.findViewById(R.id.tv_row_url);
            ivDelete = itemView.findViewById(R.id.iv_row_delete);
        }
    }
}
