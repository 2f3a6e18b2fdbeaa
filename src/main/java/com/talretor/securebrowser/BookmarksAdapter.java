/*
 * Keeps a reference to one list, which notifyBookmarkTab swaps out whole. Click handlers read the
 * holder's adapter position when tapped rather than the bound position, so rows shifted by earlier
 * deletes still report the right index. Listeners receive this live list itself.
 */
package com.talretor.securebrowser;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import webHistoryDatabase.bookmarks;

/**
 * Bookmark rows: page title, url and a delete icon. A delete first tells the listener (which
 * removes the database row) and then drops the row from this adapter's own list.
 */
public class BookmarksAdapter extends RecyclerView.Adapter<BookmarksAdapter.BookmarkViewHolder> {

    /**
     * onBookMarkUrlDel runs before the row leaves the list, so the position still indexes the
     * deleted bookmark in dataSet.
     */
    public interface ListItemListener {
        void onBookMarkUrlDel(View view, Long id, int position, List<bookmarks> dataSet);

        void onUrlClicks(View v, int position, List<bookmarks> dataSet);
    }

    private List<bookmarks> dataSet;
    private final ListItemListener listener;
    private final Context context;

    public BookmarksAdapter(List<bookmarks> dataSet, ListItemListener listener, Context context) {
        // The given list is kept, not copied, so deletes also remove from the caller's list. Null
        // becomes empty so getItemCount always has a list.
        this.dataSet = dataSet != null ? dataSet : new ArrayList<bookmarks>();
        this.listener = listener;
        this.context = context;
    }

    /**
     * Replaces the shown bookmarks with a freshly loaded list.
     */
    public void notifyBookmarkTab(List<bookmarks> list) {
        dataSet = list != null ? list : new ArrayList<bookmarks>();
        // Rebinds every row, since the old positions no longer match the new list.
        notifyDataSetChanged();
    }

    @Override
    public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_url_row, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BookmarkViewHolder holder, int position) {
        bookmarks bookmark = dataSet.get(position);
        // An empty or null title falls back to the URL.
        holder.tvTitle.setText(TextUtils.isEmpty(bookmark.getPagetitle()) ? bookmark.getUrl() : bookmark.getPagetitle());
        holder.tvUrl.setText(bookmark.getUrl());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION comes while a row is being removed or before the layout catches up
                // with a data change. Such clicks are dropped.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onUrlClicks(v, pos, dataSet);
                }
            }
        });
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                if (listener != null) {
                    listener.onBookMarkUrlDel(v, dataSet.get(pos).getId(), pos, dataSet);
                }
                // The row is dropped after the callback and by int index. notifyItemRemoved
                // animates just that row, and later rows get their new positions.
                dataSet.remove(pos);
                notifyItemRemoved(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }

    public static class BookmarkViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row and reused on every bind.
         */
        final TextView tvTitle;
        final TextView tvUrl;
        final ImageView ivDelete;

        BookmarkViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_row_title);
            tvUrl = itemView.findViewById(R.id.tv_row_url);
            ivDelete = itemView.findViewById(R.id.iv_row_delete);
        }
    }
}
