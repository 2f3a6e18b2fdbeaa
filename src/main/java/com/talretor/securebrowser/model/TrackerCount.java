package com.talretor.securebrowser.model;

/**
 * How many times one tracker was found on a page.
 */
public class TrackerCount {
    private final String trackerName;
    private final Integer trackerCount;

    public TrackerCount(String trackerName, Integer trackerCount) {
        this.trackerName = trackerName;
        this.trackerCount = trackerCount;
    }

    public String getTrackerName() {
        return trackerName;
    }

    public Integer getTrackerCount() {
        return trackerCount;
    }
}
