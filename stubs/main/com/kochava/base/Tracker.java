/*
 * Stand-in for the Kochava attribution SDK's com.kochava.base.Tracker (not served). Nothing is
 * sent to an attribution server: configure checks and keeps the configuration, and each event
 * sent after it is written to the device log at the configured level with all its fields.
 */
package com.kochava.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

public final class Tracker {

    public static final int LOG_LEVEL_INFO = 3;
    public static final int EVENT_TYPE_PURCHASE = 6;

    private static final String TAG = "KochavaTracker";
    private static Configuration configuration;

    private Tracker() {
    }

    public static synchronized void configure(Configuration config) {
        if (TextUtils.isEmpty(config.appGuid)) {
            Log.e(TAG, "configure: an app GUID is required, tracker not started");
            return;
        }
        configuration = config;
    }

    public static synchronized void sendEvent(Event event) {
        if (configuration == null) {
            Log.w(TAG, "sendEvent: tracker not configured, event " + event.name + " dropped");
            return;
        }
        if (configuration.logLevel >= LOG_LEVEL_INFO) {
            Log.i(TAG, "event " + event.name + " " + event.data);
        }
    }

    public static final class Configuration {
        private String appGuid;
        private int logLevel = LOG_LEVEL_INFO;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    public static final class Event {
        private final String name;
        private final JSONObject data = new JSONObject();

        /** A standard event by its type number. */
        public Event(int eventType) {
            this.name = "type " + eventType;
        }

        /** A custom event by its name. */
        public Event(String eventName) {
            this.name = eventName;
        }

        private Event put(String key, Object value) {
            try {
                data.put(key, value);
            } catch (JSONException e) {
                Log.w(TAG, "event field " + key + " not kept", e);
            }
            return this;
        }

        public Event setDate(Date date) {
            return put("date", date.getTime());
        }

        public Event setQuantity(double quantity) {
            return put("quantity", quantity);
        }

        public Event setName(String name) {
            return put("name", name);
        }

        public Event setCurrency(String currency) {
            return put("currency", currency);
        }

        public Event setUserName(String userName) {
            return put("user_name", userName);
        }

        public Event setUserId(String userId) {
            return put("user_id", userId);
        }

        public Event setGooglePlayReceipt(String purchaseData, String signature) {
            put("receipt_data", purchaseData);
            return put("receipt_signature", signature);
        }

        public Event setContentId(String contentId) {
            return put("content_id", contentId);
        }

        public Event setPrice(double price) {
            return put("price", price);
        }
    }
}
