package com.talretor.securebrowser.vpn.eventbus;

import org.json.JSONObject;

/**
 * Posted when the licence JSON was fetched (or taken from local data); shouldRefreshUi says whether the VPN
 * screen must redraw for it.
 */
public class LicenceFetched {

    private final JSONObject jsonObject;
    private final boolean shouldRefreshUi;

    public LicenceFetched(JSONObject jsonObject, boolean shouldRefreshUi) {
        this.jsonObject = jsonObject;
        this.shouldRefreshUi = shouldRefreshUi;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public boolean getShouldRefresUi() {
        return shouldRefreshUi;
    }
}
