/*
 * Stand-in for the OpenVPN for Android class de.blinkt.openvpn.core.PRNGFixes (no package serves
 * it). The original repairs the SecureRandom seeding of Android 4.1 to 4.3 (API 16 to 18); the
 * app runs from API 21 on, where the platform's SecureRandom is sound, so there is nothing to apply.
 */
package de.blinkt.openvpn.core;

import android.os.Build;
import android.util.Log;

public final class PRNGFixes {

    private static final int LAST_AFFECTED_SDK = 18;

    private PRNGFixes() {
    }

    public static void apply() {
        if (Build.VERSION.SDK_INT > LAST_AFFECTED_SDK) {
            return;
        }
        Log.w("PRNGFixes", "SecureRandom fix for API " + Build.VERSION.SDK_INT + " is not available");
    }
}
