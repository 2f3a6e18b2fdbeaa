/*
 * Maps a fixed set of app-store, installer and settings package names to string resources saying
 * why each should be blocked. Membership, description and full-list queries all read this one
 * static map, so a package added there is at once recommended, described and listed.
 */
package com.brarilia.common.constants;

import android.content.Context;

import com.brarilia.common.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CommonApps {
    /**
     * Null sentinel compared with the map lookup; get returns null for any package absent from the
     * map, which selects the empty description.
     */
    private static final Integer NO_CUSTOM_DESCRIPTION = null;
    public static final String PACKAGE_NAME_GOOGLE_PLAY_STORE = "com.android.vending";
    private static final String PACKAGE_NAME_AMAZON_APPS = "com.amazon.venezia";
    private static final String PACKAGE_NAME_SAMSUNG_APPS = "com.sec.android.app.samsungapps";

    private static final String PACKAGE_NAME_PACKAGE_INSTALLER = "com.android.packageinstaller";
    private static final String PACKAGE_NAME_PACKAGE_INSTALLER_L = "com.google.android.packageinstaller";

    public static final String PACKAGE_NAME_NATIVE_SETTINGS = "com.android.settings";

    /**
     * Filled once at class load by an instance initializer of an anonymous HashMap subclass; the
     * three stores share one message, both installer names share another, and settings has its
     * own.
     */
    private static Map<String, Integer> sRecommendedAppsMap = new HashMap<String, Integer>() {
        {
            put(PACKAGE_NAME_GOOGLE_PLAY_STORE, R.string.recommended_app_prevent_install_or_uninstall);
            put(PACKAGE_NAME_AMAZON_APPS, R.string.recommended_app_prevent_install_or_uninstall);
            put(PACKAGE_NAME_SAMSUNG_APPS, R.string.recommended_app_prevent_install_or_uninstall);
            put(PACKAGE_NAME_PACKAGE_INSTALLER, R.string.recommended_app_prevent_uninstall);
            put(PACKAGE_NAME_NATIVE_SETTINGS, R.string.recommended_app_prevent_uninstall_or_settings_change);
            put(PACKAGE_NAME_PACKAGE_INSTALLER_L, R.string.recommended_app_prevent_uninstall);
        }
    };

    /**
     * checks whether a package is in our recommended apps list or not
     *
     * @param packageName the package which we are going to check
     * @return true if our class contains the package or false
     */
    public static boolean isRecommendedApp(String packageName) {
        return sRecommendedAppsMap.containsKey(packageName);
    }

    public static String getCustomDescription(Context context, String packageName) {
        Integer stringId = sRecommendedAppsMap.get(packageName);
        // Example: for com.android.settings the resource id is found and resolved through context;
        // for an unlisted package or null, get gives null and the result is the empty string, not
        // null.
        return stringId != NO_CUSTOM_DESCRIPTION ? context.getString(stringId) : "";
    }

    /**
     * @return the list of all packages that are recommended to be blocked by the user
     */
    public static Set<String> getRecommendedPackageList() {
        // Returns the map's live key view, so removing from the returned set removes entries from
        // the shared map.
        return sRecommendedAppsMap.keySet();
    }
}
