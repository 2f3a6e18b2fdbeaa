/*
 * Receives install-referrer broadcasts and hands each one to Adjust's receiver before reading the
 * "referrer" extra. A referrer without "utm_source" is split on hyphens into a token and a source.
 * Both are stored in shared preferences, and an AutoLoginEvent is posted on the default EventBus
 * so subscribers can act on the stored values.
 */
package com.talretor.securebrowser.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.eventbus.AutoLoginEvent;

import de.greenrobot.event.EventBus;

public class InstallReceiver extends BroadcastReceiver {


    public static final String PREFS_REFERRER_TOKEN_KEY = "prefs_referrer_token";
    public static final String PREFS_REFERRER_SOURCE_KEY = "prefs_referrer_source";


    private static final String TAG = "InstallReceiver";

    private static final String EXTRA_REFERRER = "referrer";
    private static final String SPLIT_EXPRESSION = "-";

    /**
     * Forwards the broadcast to Adjust and saves the referrer token and source to shared
     * preferences.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Adjust is notified before any validation, so it sees every broadcast, including ones
        // rejected below.
        notifyThirdParties(context, intent);

        if (!intent.hasExtra(EXTRA_REFERRER)) {
            Logger.logE(TAG, "INSTALL_REFERRER broadcast came with no extras");
            return;
        }

        String referrer = intent.getStringExtra(EXTRA_REFERRER);
        if (TextUtils.isEmpty(referrer)) {
            Logger.logE(TAG, "INSTALL_REFERRER broadcast came with NULL extras");
            return;

        }
        Logger.logE(TAG, String.format("received broadcast[%s]",referrer));

        Logger.logE(TAG, "referrer.contains(utm_source) "  + referrer.contains("utm_source"));
        Logger.logE(TAG, "getToken(referrer) " + getToken(referrer));
        Logger.logE(TAG, "getSource(referrer) " + getSource(referrer));

        // Only referrers lacking "utm_source" are stored; otherwise the preferences keep earlier
        // values and no event is posted.
        if (!referrer.contains("utm_source")) {
            SharedPreferencesUtilities.putString(context, PREFS_REFERRER_TOKEN_KEY, getToken(referrer));
            SharedPreferencesUtilities.putString(context, PREFS_REFERRER_SOURCE_KEY, getSource(referrer));
            EventBus.getDefault().post(new AutoLoginEvent());
        }

    }

    private void notifyThirdParties(Context context, Intent intent) {
        // Adjust
        AdjustReferrerReceiver adjust = new AdjustReferrerReceiver();
        adjust.onReceive(context, intent);
    }

    private String getToken(String referrer) {
        // Splitting with limit -1 keeps empty pieces: "abc-web" gives "abc", "-web" gives "", and
        // a referrer with no hyphen is returned whole.
        return referrer != null && referrer.contains(SPLIT_EXPRESSION) ? referrer.split(SPLIT_EXPRESSION, -1)[0] : referrer;
    }

    private String getSource(String referrer) {
        // Takes the second piece, or "" when there is no hyphen; "abc-web-x" yields "web" and
        // drops "x".
        return referrer != null && referrer.contains(SPLIT_EXPRESSION) ? referrer.split(SPLIT_EXPRESSION, -1)[1] : "";
    }
}
