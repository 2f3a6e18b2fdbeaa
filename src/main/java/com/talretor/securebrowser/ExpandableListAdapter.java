/*
 * Backs an ExpandableListView with browsing history. Each group row is a day key taken by index
 * from the days list, and its children are the webhistory entries the map holds under that key.
 * Every count and item lookup goes through childrenOf, which turns a day missing from the map into
 * an empty group. Row taps and delete taps go to the listener with the day key and child index,
 * and the caller refreshes the list through notifyAdapter after changing the data.
 */
package com.talretor.securebrowser;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import webHistoryDatabase.webhistory;

/**
 * History grouped by day: one group per day key (yyyy-MM-dd, in the order of the days list) and
 * that day's visits as children. The days list and the map are the caller's own objects, so the
 * caller's removals show after a notify.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Both callbacks get the group's day key and the child's index in that day's list, which
     * together locate the entry in the map.
     */
    public interface ListItemListener {
        void onChildDelete(View v, String dateKey, int position);

        void onUrlClicks(View v, String dateKey, int position);
    }

    private final Activity context;
    private List<String> daysList;
    private HashMap<String, ArrayList<webhistory>> dayHistory;
    private final ListItemListener listener;

    public ExpandableListAdapter(Activity context, ArrayList<String> daysList,
                                 HashMap<String, ArrayList<webhistory>> dayHistory, ListItemListener listener) {
        this.context = context;
        // A null list or map becomes empty, so the group and child counts are zero instead of
        // failing.
        this.daysList = daysList != null ? daysList : new ArrayList<String>();
        this.dayHistory = dayHistory != null ? dayHistory : new HashMap<String, ArrayList<webhistory>>();
        this.listener = listener;
    }

    public List<String> getDaysList() {
        return daysList;
    }

    /**
     * Swaps in new data, again turning null into empty, and redraws the list; the listener is
     * kept.
     */
    public void notifyAdapter(ArrayList<String> daysList, HashMap<String, ArrayList<webhistory>> dayHistory) {
        this.daysList = daysList != null ? daysList : new ArrayList<String>();
        this.dayHistory = dayHistory != null ? dayHistory : new HashMap<String, ArrayList<webhistory>>();
        notifyDataSetChanged();
    }

    private ArrayList<webhistory> childrenOf(int groupPosition) {
        // Example: with two day keys of which only the first has a map entry, getChildrenCount(1)
        // gives 0 through the fallback list. An out-of-range groupPosition still throws from
        // daysList.get.
        ArrayList<webhistory> list = dayHistory.get(daysList.get(groupPosition));
        return list != null ? list : new ArrayList<webhistory>();
    }

    @Override
    public int getGroupCount() {
        return daysList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenOf(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return daysList.get(groupPosition);
    }

    @Override
    public webhistory getChild(int groupPosition, int childPosition) {
        return childrenOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions; because hasStableIds is false, the list does not rely on them
        // across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_history_group, parent, false);
        }
        TextView tvDay = convertView.findViewById(R.id.tv_history_day);
        tvDay.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_url_row, parent, false);
        }
        // The click handlers capture this day key and childPosition as of this bind. A recycled
        // row gets new handlers on its next bind.
        final String dateKey = getGroup(groupPosition);
        webhistory history = getChild(groupPosition, childPosition);
        TextView tvTitle = convertView.findViewById(R.id.tv_row_title);
        TextView tvUrl = convertView.findViewById(R.id.tv_row_url);
        ImageView ivDelete = convertView.findViewById(R.id.iv_row_delete);
        // A null or empty title falls back to the url, so the title line shows the address instead
        // of being blank.
        tvTitle.setText(TextUtils.isEmpty(history.getPagetitle()) ? history.getUrl() : history.getPagetitle());
        tvUrl.setText(history.getUrl());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are dropped when no listener was given.
                if (listener != null) listener.onUrlClicks(v, dateKey, childPosition);
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onChildDelete(v, dateKey, childPosition);
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
