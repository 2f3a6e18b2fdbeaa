package com.talretor.securebrowser;

import android.util.Log;

/**
 * Debug logging of the browser screens; silent unless the build is a debugging one.
 */
public class AppLog {
    private static final String TAG = "AppLog";

    public static void printLog(String message) {
        printLog(TAG, message);
    }

    public static void printLog(String tag, String message) {
        if (BuildConfig.IsDebuging) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
