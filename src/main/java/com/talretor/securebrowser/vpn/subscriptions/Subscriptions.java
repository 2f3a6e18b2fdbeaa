/*
 * Holds one subscription as nine final strings filled once in the constructor, with a plain getter
 * for each. Every value is read as text, so callers compare strings rather than numbers or
 * booleans.
 */
package com.talretor.securebrowser.vpn.subscriptions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One subscription of the subscriptions endpoint. The values are read from its "attributes" object when it has
 * one, else from the object itself; a missing value is "", a JSON null is the text "null".
 */
public class Subscriptions {
    private static final String ATTRIBUTES = "attributes";

    private final String comp_flg;
    private final String device_type;
    private final String sku_id;
    private final String subscription_id;
    private final String status;
    private final String expires_at;
    private final String renewed_at;
    private final String created_at;
    private final String cancelled;

    public Subscriptions(JSONObject json) throws JSONException {
        // If "attributes" is present but is not an object, getJSONObject throws JSONException and
        // the constructor fails; this is the only way construction can fail.
        JSONObject values = json.has(ATTRIBUTES) ? json.getJSONObject(ATTRIBUTES) : json;
        // optString turns non-string values into text, so "cancelled": true becomes "true" and
        // "comp_flg": 1 becomes "1".
        comp_flg = values.optString("comp_flg");
        device_type = values.optString("device_type");
        sku_id = values.optString("sku_id");
        subscription_id = values.optString("subscription_id");
        status = values.optString("status");
        expires_at = values.optString("expires_at");
        renewed_at = values.optString("renewed_at");
        created_at = values.optString("created_at");
        cancelled = values.optString("cancelled");
    }

    public String getComp_flg() {
        return comp_flg;
    }

    public String getDevice_type() {
        return device_type;
    }

    public String getSku_id() {
        return sku_id;
    }

    public String getSubscription_id() {
        return subscription_id;
    }

    public String getStatus() {
        return status;
    }

    public String getExpires_at() {
        return expires_at;
    }

    public String getRenewed_at() {
        return renewed_at;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getCancelled() {
        return cancelled;
    }
}
