/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (not served). AnalyticsApplication
 * logs screens and events through logEvent; with no analytics backend they go nowhere.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, android.os.Bundle params) {
    }
}
