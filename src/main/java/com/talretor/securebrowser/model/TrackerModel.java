/*
 * Parses the tracker list JSON into five lists of TrackerDataModel, one per known category. The
 * constructor parses the text once and hands the "categories" object to parseCategory for each
 * category name. Each service becomes one item whose type is that category name. Categories not
 * among the five are ignored. The tag getters return those same category names.
 */
package com.talretor.securebrowser.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The tracker list in the Disconnect layout: {"categories":{category:[{service:{homepage:[domains]}}]}}. Services
 * of the five known categories are kept, each with the domains of all its homepages.
 */
public class TrackerModel {
    private static final String CONTENT = "Content";
    private static final String ADVERTISING = "Advertising";
    private static final String ANALYTICS = "Analytics";
    private static final String DISCONNECT = "Disconnect";
    private static final String SOCIAL = "Social";

    private final ArrayList<TrackerDataModel> content;
    private final ArrayList<TrackerDataModel> advertising;
    private final ArrayList<TrackerDataModel> analytics;
    private final ArrayList<TrackerDataModel> disconnect;
    private final ArrayList<TrackerDataModel> social;

    public TrackerModel(String json) throws JSONException {
        // A malformed text or a missing "categories" object throws JSONException, so no partial
        // model is ever built.
        JSONObject categories = new JSONObject(json).getJSONObject("categories");
        content = parseCategory(categories, CONTENT);
        advertising = parseCategory(categories, ADVERTISING);
        analytics = parseCategory(categories, ANALYTICS);
        disconnect = parseCategory(categories, DISCONNECT);
        social = parseCategory(categories, SOCIAL);
    }

    private static ArrayList<TrackerDataModel> parseCategory(JSONObject categories, String type) throws JSONException {
        ArrayList<TrackerDataModel> trackers = new ArrayList<>();
        // A category missing from the file yields an empty list rather than null.
        JSONArray services = categories.optJSONArray(type);
        for (int i = 0; services != null && i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            // Every key of a service object becomes its own tracker, so an object with two names
            // adds two items.
            for (Iterator<String> names = service.keys(); names.hasNext(); ) {
                String name = names.next();
                ArrayList<String> domains = new ArrayList<>();
                JSONObject homepages = service.getJSONObject(name);
                for (Iterator<String> pages = homepages.keys(); pages.hasNext(); ) {
                    JSONArray pageDomains = homepages.optJSONArray(pages.next());
                    for (int d = 0; pageDomains != null && d < pageDomains.length(); d++) {
                        domains.add(pageDomains.getString(d));
                    }
                }
                trackers.add(new TrackerDataModel(name, type, domains));
            }
        }
        return trackers;
    }

    public ArrayList<TrackerDataModel> getContent() {
        return content;
    }

    public ArrayList<TrackerDataModel> getAdvertising() {
        return advertising;
    }

    public ArrayList<TrackerDataModel> getAnalytics() {
        return analytics;
    }

    public ArrayList<TrackerDataModel> getDisconnect() {
        return disconnect;
    }

    public ArrayList<TrackerDataModel> getSocial() {
        return social;
    }

    /**
     * Returns "Content", the same string stored as trackerType on every item of the content list.
     */
    public String getTrackerTag() {
        return CONTENT;
    }

    public String getAdvertisingTag() {
        return ADVERTISING;
    }

    public String getAnalyticsTag() {
        return ANALYTICS;
    }

    public String getDisconnectTag() {
        return DISCONNECT;
    }

    public String getSocialTag() {
        return SOCIAL;
    }
}
