/*
 * Holds the settings for the Kochava SDK and configures its Tracker. plistConfig sets the static
 * enabled flag and app id. initKochavaTracking is skipped when the flag is off, and it must run
 * after plistConfig so that the app GUID is not null.
 */
package com.talretor.securebrowser.tracking.kochava;

import android.content.Context;

import com.kochava.base.Tracker;

public class KochavaConfig {

    private static final String app_id = "YOUR_KOCHAVA_APP_ID";
    private static String appId;
    /**
     * Protected so KochavaTracking, in the same package, can check it before sending events.
     */
    protected static boolean enabled = true;

    private static final class KochavaConfigHolder {
        private static final KochavaConfig instance = new KochavaConfig();
    }

    public static KochavaConfig getInstance() {
        return KochavaConfigHolder.instance;
    }

    // initialize Kochava tracking
    public void initKochavaTracking(Context context) {
        if(!enabled) return;
        // The application context is used so the SDK never holds on to an activity.
        Tracker.configure(new Tracker.Configuration(context.getApplicationContext())
                .setAppGuid(appId)
                .setLogLevel(Tracker.LOG_LEVEL_INFO));
    }

    public static void plistConfig(boolean enable, String app_id) {
        enabled = enable;
        appId = app_id;
    }

}
