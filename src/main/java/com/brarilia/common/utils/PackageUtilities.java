package com.brarilia.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageUtilities {
    private static final String TAG = PackageUtilities.class.getSimpleName();
    private static final String STORE_PAGE_PREFIX = "market://details?id=";

    /**
     * The app's version code. It is also the settings database version, so it is never below 1.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 1;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = Math.max(1, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
        }
        return versionCode;
    }

    /**
     * Store page prefix; the caller appends the package name (market://details?id=com.example.app).
     */
    public static String getStorePage(Context context) {
        return STORE_PAGE_PREFIX;
    }
}
