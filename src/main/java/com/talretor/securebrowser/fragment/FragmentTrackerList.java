/*
 * Builds the tracker screen from the list handed over in setFragmentData.
 * TrackerHelper.getUpdatedTrackerList groups that list, each group gets a header with its summed
 * hit count, and each of its trackers gets a row with a switch. Flipping a switch calls
 * setBlocked, which reads the Tracker table through DbHelper's TrackerDao and inserts or deletes
 * rows for that tracker's URLs. setFragmentData has to run before the view is created; otherwise
 * the empty starting list is grouped.
 */
package com.talretor.securebrowser.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.DbHelper;
import com.talretor.securebrowser.helpers.TrackerHelper;
import com.talretor.securebrowser.model.TrackerCount;
import com.talretor.securebrowser.model.TrackerFoundModel;
import com.talretor.securebrowser.model.TrackerListModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import webHistoryDatabase.Tracker;
import webHistoryDatabase.TrackerDao;

/**
 * Trackers found on the page, grouped by type with their hit counts. Each tracker has a switch:
 * on stores every URL it was seen at in the Tracker table (requests to those URLs are then
 * blocked), off deletes them. A tracker is shown on when its name is among the group's checked
 * names (joined with "#$%").
 */
public class FragmentTrackerList extends ParentFragment {

    /**
     * Split uses Pattern.quote on this separator because $ is a regex anchor and would otherwise
     * not match literally.
     */
    private static final String CHECKED_SEPARATOR = "#$%";

    private ArrayList<TrackerFoundModel> trackerFoundList = new ArrayList<>();

    public FragmentTrackerList() {
    }

    public void setFragmentData(ArrayList<TrackerFoundModel> list) {
        // Copies the given list so later changes by the caller do not reach this screen; null
        // gives an empty list.
        trackerFoundList = list != null ? new ArrayList<>(list) : new ArrayList<TrackerFoundModel>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tracker_list, container, false);
        LinearLayout llGroups = view.findViewById(R.id.ll_tracker_groups);
        TextView tvEmpty = view.findViewById(R.id.tv_tracker_empty);
        List<TrackerFoundModel> groups = TrackerHelper.getUpdatedTrackerList(trackerFoundList);
        tvEmpty.setText(R.string.no_tracker_found);
        // The empty message shows only when the grouping yields no groups.
        tvEmpty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        for (TrackerFoundModel group : groups) {
            addGroup(inflater, llGroups, group);
        }
        return view;
    }

    private void addGroup(LayoutInflater inflater, LinearLayout llGroups, final TrackerFoundModel group) {
        View header = inflater.inflate(R.layout.item_tracker_group, llGroups, false);
        // The header count is the sum of the group's hit counts, e.g. trackers with 3 and 5 hits
        // show 8.
        int hits = 0;
        for (TrackerCount count : group.getTrackerCounts()) {
            hits += count.getTrackerCount();
        }
        ((TextView) header.findViewById(R.id.tv_tracker_type)).setText(group.getTrackerType());
        ((TextView) header.findViewById(R.id.tv_tracker_type_count)).setText(String.valueOf(hits));
        llGroups.addView(header);

        // An empty checked string starts every switch off; "a#$%b" marks a and b as on.
        List<String> checked = TextUtils.isEmpty(group.getCheckedString()) ? new ArrayList<String>()
                : Arrays.asList(group.getCheckedString().split(java.util.regex.Pattern.quote(CHECKED_SEPARATOR)));
        for (final TrackerCount count : group.getTrackerCounts()) {
            View row = inflater.inflate(R.layout.item_tracker_row, llGroups, false);
            ((TextView) row.findViewById(R.id.tv_tracker_name)).setText(count.getTrackerName());
            ((TextView) row.findViewById(R.id.tv_tracker_hits)).setText(String.valueOf(count.getTrackerCount()));
            SwitchCompat switchBlock = row.findViewById(R.id.switch_tracker);
            // The switch is set before its listener is attached, so building the row writes
            // nothing to the database.
            switchBlock.setChecked(checked.contains(count.getTrackerName()));
            switchBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Passes the group's whole URL list; setBlocked keeps only the entries of this
                    // tracker.
                    setBlocked(count.getTrackerName(), group.getTrackerURL(), isChecked);
                }
            });
            llGroups.addView(row);
        }
    }

    /**
     * Stores or removes the URLs the named tracker was seen at. A URL already stored is not stored
     * twice; removal matches URLs case-insensitively, as the blocked list is read.
     */
    static void setBlocked(String trackerName, List<TrackerListModel> urls, boolean block) {
        TrackerDao trackerDao = DbHelper.getInstnace().getTrackerDao();
        if (trackerDao == null || urls == null) return;
        // Loaded once and kept in step with each insert and delete below, so a URL repeated in the
        // input is inserted only once.
        List<Tracker> stored = trackerDao.loadAll();
        for (TrackerListModel model : urls) {
            // Entries of other trackers and entries without a URL are skipped.
            if (!TextUtils.equals(trackerName, model.getTrackerName()) || TextUtils.isEmpty(model.getTrackerURl())) {
                continue;
            }
            Tracker existing = null;
            for (Tracker tracker : stored) {
                if (model.getTrackerURl().equalsIgnoreCase(tracker.getUrl())) {
                    existing = tracker;
                    break;
                }
            }
            // Blocking a URL with no row inserts one, and unblocking deletes the first matching
            // row; the other two cases change nothing.
            if (block && existing == null) {
                Tracker tracker = new Tracker();
                tracker.setUrl(model.getTrackerURl());
                tracker.setName(trackerName);
                trackerDao.insert(tracker);
                stored.add(tracker);
            } else if (!block && existing != null) {
                trackerDao.delete(existing);
                stored.remove(existing);
            }
        }
    }
}
