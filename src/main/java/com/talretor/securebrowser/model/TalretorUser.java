/*
 * Turns the JSON answer of the user endpoint into a read-only object of string values. The
 * constructor picks one object to read, stepping into "data" and then into "attributes" when each
 * is present. It then reads all eight values from that single object, so the getters only return
 * what was stored at construction.
 */
package com.talretor.securebrowser.model;

import org.json.JSONObject;

/**
 * The signed-in user as the user endpoint answers it. The values are read from data.attributes, data or the
 * object itself, whichever the answer has; a missing value is "".
 */
public class TalretorUser {
    private final String user_registered;
    private final String userRegisteredType;
    private final String source;
    private final String devices_count;
    private final String desktop_registered;
    private final String ios_registered;
    private final String android_registered;
    private final String email;

    public TalretorUser(JSONObject json) {
        // A null answer becomes an empty object, so every value ends up "" instead of throwing.
        JSONObject values = json != null ? json : new JSONObject();
        // The order matters: "attributes" is looked for inside "data" when "data" exists. For
        // example, {"data":{"attributes":{"email":"a@b"}}} gives email "a@b", while
        // {"data":{"email":"a@b"}} reads "data" itself.
        if (values.optJSONObject("data") != null) {
            values = values.optJSONObject("data");
        }
        if (values.optJSONObject("attributes") != null) {
            values = values.optJSONObject("attributes");
        }
        // optString gives "" for a missing key and the text form of a non-string value, so a
        // number 3 becomes "3".
        user_registered = values.optString("user_registered");
        userRegisteredType = values.optString("userRegisteredType");
        source = values.optString("source");
        devices_count = values.optString("devices_count");
        desktop_registered = values.optString("desktop_registered");
        ios_registered = values.optString("ios_registered");
        android_registered = values.optString("android_registered");
        email = values.optString("email");
    }

    public String getUser_registered() {
        return user_registered;
    }

    public String getUserRegisteredType() {
        return userRegisteredType;
    }

    public String getSource() {
        return source;
    }

    public String getDevices_count() {
        return devices_count;
    }

    public String getDesktop_registered() {
        return desktop_registered;
    }

    public String getIos_registered() {
        return ios_registered;
    }

    public String getAndroid_registered() {
        return android_registered;
    }

    public String getEmail() {
        return email;
    }
}
