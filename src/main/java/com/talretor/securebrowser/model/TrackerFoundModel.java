package com.talretor.securebrowser.model;

import java.util.ArrayList;

/**
 * A tracker found in a page script, or (grouped by TrackerHelper) one category of them with the counts per
 * tracker, the script URLs and the names the user chose to block ("#$%"-separated in checkedString).
 */
public class TrackerFoundModel implements Cloneable {
    private String trackerName;
    private String trackerType;
    private String trackerScript;
    private ArrayList<TrackerCount> trackerCounts = new ArrayList<>();
    private ArrayList<TrackerListModel> trackerURL = new ArrayList<>();
    private String checkedString;

    public TrackerFoundModel() {
    }

    public TrackerFoundModel(String trackerName, String trackerType, String trackerScript) {
        this.trackerName = trackerName;
        this.trackerType = trackerType;
        this.trackerScript = trackerScript;
    }

    public String getTrackerName() {
        return trackerName;
    }

    public String getTrackerType() {
        return trackerType;
    }

    public void setTrackerType(String trackerType) {
        this.trackerType = trackerType;
    }

    public String getTrackerScript() {
        return trackerScript;
    }

    public ArrayList<TrackerCount> getTrackerCounts() {
        return trackerCounts;
    }

    public void setTrackerCounts(ArrayList<TrackerCount> trackerCounts) {
        this.trackerCounts = trackerCounts;
    }

    public ArrayList<TrackerListModel> getTrackerURL() {
        return trackerURL;
    }

    public void setTrackerURL(ArrayList<TrackerListModel> trackerURL) {
        this.trackerURL = trackerURL;
    }

    public String getCheckedString() {
        return checkedString;
    }

    public void setCheckedString(String checkedString) {
        this.checkedString = checkedString;
    }

    /** A copy whose lists are new lists of the same (unchanging) items. */
    @Override
    public TrackerFoundModel clone() {
        try {
            TrackerFoundModel copy = (TrackerFoundModel) super.clone();
            copy.trackerCounts = trackerCounts == null ? null : new ArrayList<>(trackerCounts);
            copy.trackerURL = trackerURL == null ? null : new ArrayList<>(trackerURL);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
