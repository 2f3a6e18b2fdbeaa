package com.talretor.securebrowser.vpn.mixpanel;

import android.util.Log;

import com.talretor.securebrowser.tracking.mixpanel.SubscriptionTrack;

/**
 * Product analytics events (register, login, purchase, renewal). No analytics SDK is built in, so
 * an event and its properties are written to the log.
 */
public final class Tracking {
    private static final String TAG = "Tracking";

    public static final String EVENT_REGISTER = "Register";
    public static final String EVENT_LOGGEDIN = "Logged In";
    public static final String EVENT_PURCHASE = "Purchase";
    public static final String EVENT_PURCHASE_RENEW = "Purchase Renew";

    private Tracking() {
    }

    public static void trackEvent(String event) {
        Log.i(TAG, event);
    }

    public static void trackEvent(String event, SubscriptionTrack properties) {
        Log.i(TAG, event + " " + (properties == null ? "{}" : properties.getProperties()));
    }
}
