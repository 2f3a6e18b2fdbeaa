/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (not served). The app only takes
 * the instance and logs no events through it, so there is nothing to send.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }
}
