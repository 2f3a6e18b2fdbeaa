/*
 * Holds one search hit that Gson fills from the annotated JSON keys. safetyResult has no
 * annotation, so Gson maps it under its field name.
 */
package com.talretor.securebrowser.model;

import com.google.gson.annotations.SerializedName;

public class SearchResult {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("displayUrl")
    public String displayUrl;

    @SerializedName("snippet")
    public String snippet;

    @SerializedName("url")
    public String url;

    public SafetyResult safetyResult;
}
