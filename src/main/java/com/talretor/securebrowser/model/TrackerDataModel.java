package com.talretor.securebrowser.model;

import java.util.ArrayList;

/**
 * One tracking service of the tracker list: its name, its category and the domains that identify it.
 */
public class TrackerDataModel {
    private final String trackerName;
    private final String trackerType;
    private final ArrayList<String> trackerDataList;

    public TrackerDataModel(String trackerName, String trackerType, ArrayList<String> trackerDataList) {
        this.trackerName = trackerName;
        this.trackerType = trackerType;
        this.trackerDataList = trackerDataList;
    }

    public String getTrackerName() {
        return trackerName;
    }

    public String getTrackerType() {
        return trackerType;
    }

    public ArrayList<String> getTrackerDataList() {
        return trackerDataList;
    }
}
