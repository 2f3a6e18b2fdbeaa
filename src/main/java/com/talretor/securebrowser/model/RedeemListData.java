/*
 * Turns the promotions answer into immutable objects. parseRedeemList walks the "data" array and
 * builds one RedeemListData per object element. Each of those builds an Attributes from its
 * "attributes" object, which in turn builds an IapDiscount from "iap_discount". Absent fields
 * never throw: optString gives "" for a missing key, and a missing object is replaced by an empty
 * one, so no getter returns null.
 */
package com.talretor.securebrowser.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One promotion of the promos endpoint: {id, type, attributes{...}}.
 */
public class RedeemListData {
    /**
     * Holds "" when the element has no "id".
     */
    private final String id;
    private final Attributes attributes;

    private RedeemListData(JSONObject json) {
        id = json.optString("id");
        // When "attributes" is missing or not an object, an empty JSONObject stands in, so every
        // Attributes string becomes "".
        attributes = new Attributes(json.optJSONObject("attributes") != null
                ? json.optJSONObject("attributes") : new JSONObject());
    }

    /** The promotions of the "data" array; an answer without one gives an empty list. */
    public static ArrayList<RedeemListData> parseRedeemList(JSONObject json) {
        ArrayList<RedeemListData> list = new ArrayList<>();
        // A null answer, or one whose "data" is absent or not an array, leaves data null and the
        // loop never runs.
        JSONArray data = json != null ? json.optJSONArray("data") : null;
        for (int i = 0; data != null && i < data.length(); i++) {
            // Elements that are not objects are skipped, so [{...}, 5, {...}] yields two entries
            // and the list can be shorter than the array.
            if (data.optJSONObject(i) != null) {
                list.add(new RedeemListData(data.optJSONObject(i)));
            }
        }
        return list;
    }

    public String getId() {
        return id;
    }

    public Attributes getAttributes() {
        // Never null, because the constructor always builds an Attributes.
        return attributes;
    }

    public static class Attributes {
        private final String title;
        private final String title_2;
        private final String popup;
        private final String popup_begin_title;
        private final String popup_begin_text;
        private final String popup_end_title;
        private final String popup_end_text;
        private final String popup_button_text;
        private final String promo_type;
        private final String start_date;
        private final String end_date;
        private final String days;
        private final String iap_button_text;
        private final String profile_event_type;
        private final IapDiscount iapDiscount;

        private Attributes(JSONObject json) {
            title = json.optString("title");
            title_2 = json.optString("title_2");
            popup = json.optString("popup");
            popup_begin_title = json.optString("popup_begin_title");
            popup_begin_text = json.optString("popup_begin_text");
            popup_end_title = json.optString("popup_end_title");
            popup_end_text = json.optString("popup_end_text");
            popup_button_text = json.optString("popup_button_text");
            promo_type = json.optString("promo_type");
            start_date = json.optString("start_date");
            end_date = json.optString("end_date");
            days = json.optString("days");
            iap_button_text = json.optString("iap_button_text");
            profile_event_type = json.optString("profile_event_type");
            // "iap_discount" is an object {android:[skus]} or "" when the promotion gives no discount.
            iapDiscount = new IapDiscount(json.optJSONObject("iap_discount"));
        }

        public String getTitle() {
            return title;
        }

        public String getTitle_2() {
            return title_2;
        }

        public String getPopup() {
            return popup;
        }

        public String getPopup_begin_title() {
            return popup_begin_title;
        }

        public String getPopup_begin_text() {
            return popup_begin_text;
        }

        public String getPopup_end_title() {
            return popup_end_title;
        }

        public String getPopup_end_text() {
            return popup_end_text;
        }

        public String getPopup_button_text() {
            return popup_button_text;
        }

        public String getPromo_type() {
            return promo_type;
        }

        public String getStart_date() {
            return start_date;
        }

        public String getEnd_date() {
            return end_date;
        }

        public String getDays() {
            return days;
        }

        public String getIap_button_text() {
            return iap_button_text;
        }

        public String getProfile_event_type() {
            return profile_event_type;
        }

        public IapDiscount getIapDiscount() {
            return iapDiscount;
        }
    }

    public static class IapDiscount {
        private final ArrayList<String> android = new ArrayList<>();

        private IapDiscount(JSONObject json) {
            // When "iap_discount" is "" or lacks an "android" array, optJSONObject or optJSONArray
            // returns null and the list stays empty.
            JSONArray skus = json != null ? json.optJSONArray("android") : null;
            for (int i = 0; skus != null && i < skus.length(); i++) {
                // optString turns a non-string entry into its text, so the number 5 is stored as
                // "5".
                android.add(skus.optString(i));
            }
        }

        /** The discounted SKUs for Android; empty when there are none. */
        public ArrayList<String> getAndroid() {
            // Returns the field itself, so a caller that changes the list changes this object.
            return android;
        }
    }
}
