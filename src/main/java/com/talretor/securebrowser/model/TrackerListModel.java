package com.talretor.securebrowser.model;

/**
 * A tracker found on a page: its name and the script URL it was found in.
 */
public class TrackerListModel {
    private final String trackerName;
    private final String trackerURl;

    public TrackerListModel(String trackerName, String trackerURl) {
        this.trackerName = trackerName;
        this.trackerURl = trackerURl;
    }

    public String getTrackerName() {
        return trackerName;
    }

    public String getTrackerURl() {
        return trackerURl;
    }
}
