/*
 * Static getters and setters for VPN values kept in the app's default SharedPreferences: the auth
 * and refresh tokens, the last used server region, the last connection status and the smart
 * monitor flag. Every setter uses apply(), so the new value is in memory at once and reaches disk
 * in the background, and a read straight after a write already sees it. getLastUsedServer falls
 * back to getDefaultServer, which reaches the preferences through the application instance rather
 * than a passed Context.
 */
package com.talretor.securebrowser.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talretor.securebrowser.vpn.TalretorVPNApplication;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * VPN settings and tokens in the default preferences, next to the traffic and licence values
 * TrafficController and JsonConfigParser keep there.
 */
public class TalretorVpnPrefs {
    /**
     * These strings are the keys as stored on the device, so renaming one leaves values already
     * saved under the old key unread.
     */
    private static final String PREFS_AUTHORIZATION_TOKEN = "prefs_authorization_token";
    private static final String PREFS_REFERESH_TOKEN = "prefs_referesh_token";
    private static final String PREFS_LAST_USED_SERVER = "prefs_last_used_server";
    private static final String PREFS_DEFAULT_SERVER = "default_server";
    private static final String PREFS_VPN_CONNECTION_STATUS = "prefs_vpn_connection_status";
    private static final String PREFS_SMART_MONITOR = "prefs_smart_monitor";

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getAuthToken(Context context) {
        // Gives "" rather than null when no token was saved, so callers test with isEmpty().
        return getPrefs(context).getString(PREFS_AUTHORIZATION_TOKEN, "");
    }

    public static void setAuthToken(Context context, String token) {
        getPrefs(context).edit().putString(PREFS_AUTHORIZATION_TOKEN, token).apply();
    }

    public static String getRefershToken(Context context) {
        return getPrefs(context).getString(PREFS_REFERESH_TOKEN, "");
    }

    public static void setRefereshToken(Context context, String token) {
        getPrefs(context).edit().putString(PREFS_REFERESH_TOKEN, token).apply();
    }

    /** Region of the server last connected to; before any, the backend's default; "" when none. */
    public static String getLastUsedServer(Context context) {
        // The default only applies when the key is absent: after saveEmptyServer the stored "" is
        // returned, not the backend default. With neither value present the default is null, and
        // the next line turns that into "".
        String server = getPrefs(context).getString(PREFS_LAST_USED_SERVER, getDefaultServer());
        return server == null ? "" : server;
    }

    public static void saveLastUsedServer(Context context, String region) {
        getPrefs(context).edit().putString(PREFS_LAST_USED_SERVER, region).apply();
    }

    public static void saveEmptyServer(Context context) {
        // Stores "" instead of removing the key, which keeps getLastUsedServer from falling back
        // to the default region.
        saveLastUsedServer(context, "");
    }

    /** Region the backend names as default; null before the server list was read. */
    public static String getDefaultServer() {
        // Uses the application instance so it can be called without a Context, which needs the
        // application to exist already.
        return getPrefs(TalretorVPNApplication.getInstance()).getString(PREFS_DEFAULT_SERVER, null);
    }

    public static void saveVpnConnectionStatus(Context context, VpnStatus.ConnectionStatus status) {
        // Stores the enum constant's name, so status must not be null.
        getPrefs(context).edit().putString(PREFS_VPN_CONNECTION_STATUS, status.name()).apply();
    }

    public static VpnStatus.ConnectionStatus getVpnConnectionStatus(Context context) {
        String status = getPrefs(context).getString(PREFS_VPN_CONNECTION_STATUS, null);
        try {
            // A missing value, or a stored name that matches no current constant, both read as
            // LEVEL_NOTCONNECTED.
            return status == null ? VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED : VpnStatus.ConnectionStatus.valueOf(status);
        } catch (IllegalArgumentException e) {
            return VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;
        }
    }

    public static boolean isSmartMonitorEnabled(Context context) {
        // False until a setting has been saved.
        return getPrefs(context).getBoolean(PREFS_SMART_MONITOR, false);
    }

    public static void saveSmartMonitorSetting(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(PREFS_SMART_MONITOR, enabled).apply();
    }
}
