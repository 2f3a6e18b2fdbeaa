/*
 * Plain holder for one region entry. Region and title default to empty strings rather than null,
 * icon and id stay 0 until set, and selected starts false for the caller to toggle.
 */
package com.talretor.securebrowser.vpn.controller.model;

public class RegionModel {
    private String mRegion = "";
    private String mTitle = "";
    private int mIcon;
    private long mId;
    private boolean selected = false;

    public void setRegion(String region) {
        mRegion = region;
    }

    public void setIcon(int id) {
        mIcon = id;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getRegion() {
        return mRegion;
    }

    public int getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
