/*
 * Typed accessors over one preference store, grouped into browser settings and VPN or account
 * state, reached through a lazily built singleton bound to the application instance. Each getter
 * reads its key with a fixed default, so an absent key gives a known value, and each setter writes
 * the same key through the inherited Pref helpers. Lists such as trusted networks and the cached
 * login are kept as JSON array text and read back through readStringList. Some keys are prefixes
 * completed by a caller's id, so logout scans every stored key before removing the fixed account
 * keys and the data-alert state.
 */
package com.talretor.securebrowser.helpers.sharedpref;

import android.content.Context;
import android.text.TextUtils;

import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's browser and VPN settings and state, kept in the app's preference file. Each getter and
 * its setter share one key, whatever the two are called.
 */
public class UserPref extends Pref {
    /**
     * Built on the first getInstance call and kept for the process; the private constructor forces
     * every caller through getInstance.
     */
    private static UserPref instance;

    // browser
    private static final String KEY_DEVICE_ID = "device_id";
    /**
     * These strings are the names actually stored, so renaming one leaves values saved under the
     * old name unread.
     */
    private static final String KEY_LAST_URL = "last_url";
    private static final String KEY_LAST_ID = "last_id";
    private static final String KEY_PORTRAIT_HEIGHT = "portrait_height";
    private static final String KEY_LAND_HEIGHT = "land_height";
    private static final String KEY_SAFE_SEARCH_PURCHASE = "safe_search_purchase";
    private static final String KEY_SAFE_SCAN_ENABLED = "safe_scan_enabled";
    private static final String KEY_SAFE_SCAN_REMAIN = "safe_scan_remain";
    private static final String KEY_SCAN_TYPE = "scan_type";
    private static final String KEY_NO_THANKS_REMAIN = "no_thanks_remain";
    private static final String KEY_RM_SECS = "rm_secs";
    private static final String KEY_HOME_PAGE = "home_page";
    private static final String KEY_PRIVATE_BROWSING = "private_browsing";
    private static final String KEY_AUDABLE = "audable";
    private static final String KEY_DELETED_URL = "deleted_url";
    private static final String KEY_TRACKER = "tracker";
    private static final String KEY_TRACKER_HINT_VISIBILITY = "tracker_hint_visibility";
    private static final String KEY_FIRST_TRACKER_HINT_VISIBILITY = "first_tracker_hint_visibility";
    private static final String KEY_USER_VISITS_BROWSER = "user_visits_browser";
    private static final String KEY_SHOW_APP_END_INFO = "show_app_end_info";
    private static final String KEY_IS_TIP_SHOWN = "is_tip_shown";

    // VPN and account
    private static final String KEY_AUTO_CONNECT = "auto_connect";
    /**
     * Holds a JSON array of SSIDs as text, written only by addTrustedNetwork and
     * removeTrustedNetwork.
     */
    private static final String KEY_TRUSTED_NETWORKS = "trusted_networks";
    private static final String KEY_TEMP_PURCHASE_TOKEN = "temp_purchase_token";
    private static final String KEY_USER_VISITS_VPN = "user_visits_vpn";
    private static final String KEY_TUTORIAL_SCREEN_SHOWED = "tutorial_screen_showed";
    private static final String KEY_USER_HAD_GIVEN_VPN_PERMISSION = "user_had_given_vpn_permission";
    private static final String KEY_MY_APP_WAS_IN_BACKGROUND = "my_app_was_in_background";
    private static final String KEY_PRIVACY_READING_DATE = "privacy_reading_date";
    private static final String KEY_INAPP_MASSEGE = "inapp_massege";
    private static final String KEY_CURRENT_RANGE = "current_range";
    private static final String KEY_PUSH_MASSEGE = "push_massege";
    private static final String KEY_NOTIFICATIO_JSON = "notificatio_json";
    private static final String KEY_NOTIFICATIO_PERSENTAGE_JSON = "notificatio_persentage_json";
    private static final String KEY_STATUS = "status";
    /**
     * Ends with an underscore because it is a prefix: isPromoConsumed("42") reads the key
     * "promo_consumed_42", and logout finds all such keys by this prefix.
     */
    private static final String KEY_PROMO_CONSUMED = "promo_consumed_";
    /**
     * Holds a JSON array as text, written by setCachedUserForAutoLogin and parsed by
     * readStringList.
     */
    private static final String KEY_CACHED_USER_FOR_AUTO_LOGIN = "cached_user_for_auto_login";
    private static final String KEY_IS_BROWSER = "is_browser";
    private static final String KEY_MY_LAST_PAGE = "my_last_page";
    private static final String KEY_LAST_TRAFFIC_UPDATE_DATE = "last_traffic_update_date";
    private static final String KEY_TOKEN_EXPIRES_AT = "token_expires_at";
    /**
     * Prefix completed by the name passed to setHitTime, giving one timestamp key per name.
     */
    private static final String KEY_HIT_TIME = "hit_time_";
    /**
     * Prefix completed by the key given to getChecheAvilable and setChecheAvilable.
     */
    private static final String KEY_CACHE_AVAILABLE = "cache_available_";
    private static final String KEY_EMAIL_LOGIN = "email_login";
    private static final String KEY_LOGIN_BY = "login_by";
    private static final String KEY_USER_SEND_LOCALYTICS = "user_send_localitics";
    private static final String KEY_FIRST_OPEN = "first_open";
    private static final String KEY_IS_NEW_INSTALL = "is_new_install";

    /** Remaining-data percentage before any out-of-data alert was shown. */
    private static final int FULL_RANGE = 100;
    /**
     * Default read back when no message is pending, including after clearPrefOnPrimium removes the
     * key.
     */
    private static final int NO_INAPP_MASSEGE = -1;
    /**
     * Default returned by getIsNewInstall until setIsNewInstall stores 1 or 0.
     */
    private static final int NEW_INSTALL_UNKNOWN = -1;

    private UserPref(Context context) {
        super(context);
    }

    /**
     * Synchronized so two threads making the first call still end up sharing a single instance.
     */
    public static synchronized UserPref getInstance() {
        if (instance == null) {
            instance = new UserPref(TalretorVPNApplication.getInstance());
        }
        return instance;
    }

    // ---------------------------------------------------------------- browser

    public String getDeviceID() {
        return getString(KEY_DEVICE_ID, "");
    }

    public void setLastUrl(String url) {
        setString(KEY_LAST_URL, url);
    }

    /** Id of the last open tab; null forgets it. */
    public void setLastId(Long id) {
        if (id == null) {
            // Removes the key rather than writing a placeholder, since a primitive long cannot
            // hold null.
            clearPrefKey(KEY_LAST_ID);
        } else {
            setLong(KEY_LAST_ID, id);
        }
    }

    public int getPortrainHeight() {
        // 0 means no portrait height has been saved yet; the landscape value lives under its own
        // key.
        return getInt(KEY_PORTRAIT_HEIGHT, 0);
    }

    public void setPortrainHeight(int height) {
        setInt(KEY_PORTRAIT_HEIGHT, height);
    }

    public int getLandHeight() {
        return getInt(KEY_LAND_HEIGHT, 0);
    }

    public void setLandHeight(int height) {
        setInt(KEY_LAND_HEIGHT, height);
    }

    /** True while the safe-scan subscription is bought. */
    public boolean getSafeSearchPurchase() {
        return getBoolean(KEY_SAFE_SEARCH_PURCHASE, false);
    }

    public void setSafeSearchPurchase(boolean purchased) {
        setBoolean(KEY_SAFE_SEARCH_PURCHASE, purchased);
    }

    public boolean getSafeScanEnabled() {
        // Defaults to true, so scanning is on until the user turns it off.
        return getBoolean(KEY_SAFE_SCAN_ENABLED, true);
    }

    public void setSafeScanEnabled(boolean enabled) {
        setBoolean(KEY_SAFE_SCAN_ENABLED, enabled);
    }

    /** Number of safe scans used so far. */
    public int getSafeScanRemain() {
        return getInt(KEY_SAFE_SCAN_REMAIN, 0);
    }

    public void setSafeScanRemain(int scansUsed) {
        setInt(KEY_SAFE_SCAN_REMAIN, scansUsed);
    }

    /** Search engine, 0 (in-app search) to 5. */
    public int getScanType() {
        return getInt(KEY_SCAN_TYPE, 0);
    }

    public void setScanType(int scanType) {
        setInt(KEY_SCAN_TYPE, scanType);
    }

    /** Epoch ms after which the purchase bar shows again; "" when never snoozed. */
    public String getNoThanksRemain() {
        return getString(KEY_NO_THANKS_REMAIN, "");
    }

    public void setNoThanksRemain(String epochMillis) {
        setString(KEY_NO_THANKS_REMAIN, epochMillis);
    }

    /** Seconds the verdict bar stays up; 0 keeps it until closed. */
    public int getRmSecs() {
        // An absent key gives 5 seconds, not 0, so a fresh install gets the timed bar rather than
        // one that stays until closed.
        return getInt(KEY_RM_SECS, 5);
    }

    public void setRmSecs(int seconds) {
        setInt(KEY_RM_SECS, seconds);
    }

    public String getHomePage() {
        return getString(KEY_HOME_PAGE, "");
    }

    public void setHomePage(String url) {
        setString(KEY_HOME_PAGE, url);
    }

    public boolean getPrivateBrowsing() {
        return getBoolean(KEY_PRIVATE_BROWSING, false);
    }

    public void setPrivateBrowsing(boolean privateBrowsing) {
        setBoolean(KEY_PRIVATE_BROWSING, privateBrowsing);
    }

    /** Warning sounds on dangerous and suspicious pages. */
    public boolean getAudable() {
        // Defaults to true: warning sounds play until turned off.
        return getBoolean(KEY_AUDABLE, true);
    }

    public void setAudable(boolean audable) {
        setBoolean(KEY_AUDABLE, audable);
    }

    public void setDeletedUrl(String url) {
        setString(KEY_DELETED_URL, url);
    }

    /** Tracker detection (and blocking of the chosen trackers). */
    public boolean getTracker() {
        // Defaults to true, so tracker detection starts on.
        return getBoolean(KEY_TRACKER, true);
    }

    public void setTracker(boolean tracker) {
        setBoolean(KEY_TRACKER, tracker);
    }

    /** Whether the tracker hint is on screen: false until toggleTrackerHint first shows it. */
    public boolean getTrackerHintVisibility() {
        return getBoolean(KEY_TRACKER_HINT_VISIBILITY, false);
    }

    public void setTrackerHintVisibility(boolean visible) {
        setBoolean(KEY_TRACKER_HINT_VISIBILITY, visible);
    }

    /** True once the first tracker hint was tapped. */
    public boolean getFirstTrackerHintVisibility() {
        return getBoolean(KEY_FIRST_TRACKER_HINT_VISIBILITY, false);
    }

    public void setFirstTrackerHintVisibility(boolean tapped) {
        setBoolean(KEY_FIRST_TRACKER_HINT_VISIBILITY, tapped);
    }

    public boolean getUserVisitsBrowser() {
        return getBoolean(KEY_USER_VISITS_BROWSER, false);
    }

    public void setUserVisitsBrowser(boolean visited) {
        setBoolean(KEY_USER_VISITS_BROWSER, visited);
    }

    public boolean getShowAppEndInfo() {
        // Defaults to true, so the info shows until a caller stores false.
        return getBoolean(KEY_SHOW_APP_END_INFO, true);
    }

    public void setShowAppEndInfo(boolean show) {
        setBoolean(KEY_SHOW_APP_END_INFO, show);
    }

    public boolean getIsTipShown() {
        return getBoolean(KEY_IS_TIP_SHOWN, false);
    }

    public void setIsTipShown(boolean shown) {
        setBoolean(KEY_IS_TIP_SHOWN, shown);
    }

    // ---------------------------------------------------------------- VPN and account

    public boolean getAutoConnect() {
        return getBoolean(KEY_AUTO_CONNECT, false);
    }

    public void setAutoConnect(boolean autoConnect) {
        setBoolean(KEY_AUTO_CONNECT, autoConnect);
    }

    /** Trusted Wi-Fi SSIDs in the order they were added; never null. */
    public String[] getTrustedNetworks() {
        // A corrupt stored value is removed by readStringList and reads as no networks.
        List<String> networks = readStringList(KEY_TRUSTED_NETWORKS);
        return networks.toArray(new String[0]);
    }

    public void addTrustedNetwork(String ssid) {
        List<String> networks = readStringList(KEY_TRUSTED_NETWORKS);
        // Skips a duplicate and writes only when the list grew; matching is exact, so "Home" and
        // "home" are two entries.
        if (!networks.contains(ssid)) {
            networks.add(ssid);
            setString(KEY_TRUSTED_NETWORKS, new JSONArray(networks).toString());
        }
    }

    public void removeTrustedNetwork(String ssid) {
        List<String> networks = readStringList(KEY_TRUSTED_NETWORKS);
        // List.remove(Object) drops the first equal entry and returns false when there is none, in
        // which case nothing is written.
        if (networks.remove(ssid)) {
            setString(KEY_TRUSTED_NETWORKS, new JSONArray(networks).toString());
        }
    }

    /**
     * Parses the JSON array text under key into a new mutable list, which add and remove change
     * before writing it back.
     */
    private List<String> readStringList(String key) {
        List<String> list = new ArrayList<>();
        String stored = getString(key, "");
        // An absent or empty value means an empty list without any parsing.
        if (TextUtils.isEmpty(stored)) {
            return list;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Malformed text is removed so later reads do not fail the same way; entries read
            // before the failure stay in the returned list.
            clearPrefKey(key);
        }
        return list;
    }

    /** Token of a Play purchase not yet sent to the server; null when none. */
    public String getTempPurchaseToken() {
        return getString(KEY_TEMP_PURCHASE_TOKEN, null);
    }

    public void setTempPurchaseToken(String token) {
        setString(KEY_TEMP_PURCHASE_TOKEN, token);
    }

    public boolean getUserVisitsVPN() {
        return getBoolean(KEY_USER_VISITS_VPN, false);
    }

    public void setUserVisitsVPN(boolean visited) {
        setBoolean(KEY_USER_VISITS_VPN, visited);
    }

    public boolean getIsTutorialScreenShowed() {
        return getBoolean(KEY_TUTORIAL_SCREEN_SHOWED, false);
    }

    public void setIsTutorialScreenShowed(boolean showed) {
        setBoolean(KEY_TUTORIAL_SCREEN_SHOWED, showed);
    }

    public boolean getIsUserHadGivenVPNPermission() {
        return getBoolean(KEY_USER_HAD_GIVEN_VPN_PERMISSION, false);
    }

    /** Setter of getIsUserHadGivenVPNPermission. */
    public void setUserHadGivenVPNPermission(boolean given) {
        setBoolean(KEY_USER_HAD_GIVEN_VPN_PERMISSION, given);
    }

    public boolean getIsMyAppWasInBackground() {
        return getBoolean(KEY_MY_APP_WAS_IN_BACKGROUND, false);
    }

    public void setMyAppWasInBackground(boolean inBackground) {
        setBoolean(KEY_MY_APP_WAS_IN_BACKGROUND, inBackground);
    }

    /** Server date of the privacy policy the user last agreed to; "" when never. */
    public String getPrivacyReadingDate() {
        return getString(KEY_PRIVACY_READING_DATE, "");
    }

    public void setPrivacyReadingDate(String serverDate) {
        setString(KEY_PRIVACY_READING_DATE, serverDate);
    }

    /** Percentage of the out-of-data message to show in the app; -1 for none. */
    public int getInappMassege() {
        return getInt(KEY_INAPP_MASSEGE, NO_INAPP_MASSEGE);
    }

    public void setInappMassege(int percentage) {
        setInt(KEY_INAPP_MASSEGE, percentage);
    }

    /** Lowest remaining-data percentage already alerted. */
    public int getcurrentRange() {
        // An absent key reads as FULL_RANGE (100), which is also what it reads after
        // clearPrefOnPrimium.
        return getInt(KEY_CURRENT_RANGE, FULL_RANGE);
    }

    public void setcurrentRange(int percentage) {
        setInt(KEY_CURRENT_RANGE, percentage);
    }

    public void setPushMassege(boolean sent) {
        setBoolean(KEY_PUSH_MASSEGE, sent);
    }

    /**
     * Raw JSON text kept as given; it is not parsed here, and an absent key reads as "".
     */
    public String getNotificatioJson() {
        return getString(KEY_NOTIFICATIO_JSON, "");
    }

    public void setNotificatioJson(String json) {
        setString(KEY_NOTIFICATIO_JSON, json);
    }

    public String getNotificatioPersentageJson() {
        return getString(KEY_NOTIFICATIO_PERSENTAGE_JSON, "");
    }

    public void setNotificatioPersentageJson(String json) {
        setString(KEY_NOTIFICATIO_PERSENTAGE_JSON, json);
    }

    /** "free", "paid" or "promo"; "" before the first licence. */
    public String getStatus() {
        return getString(KEY_STATUS, "");
    }

    public void setStatus(String status) {
        setString(KEY_STATUS, status);
    }

    public boolean isPromoConsumed(String promoId) {
        // The key joins the prefix and the id, so each promotion has its own flag, false until
        // setPromoConsumed runs.
        return getBoolean(KEY_PROMO_CONSUMED + promoId, false);
    }

    public void setPromoConsumed(String promoId) {
        // Only ever stores true; the flag goes away only when logout removes the key.
        setBoolean(KEY_PROMO_CONSUMED + promoId, true);
    }

    /** A paid or promo licence has no data limit: the out-of-data alert state starts over. */
    public void clearPrefOnPrimium() {
        // After these removals getcurrentRange reads 100 and getInappMassege reads -1 again.
        clearPrefKey(KEY_CURRENT_RANGE);
        clearPrefKey(KEY_INAPP_MASSEGE);
        clearPrefKey(KEY_PUSH_MASSEGE);
    }

    /** Forgets what belongs to the signed-in user; device settings stay. */
    public void clearUserCorrespondingPrefOnLogout() {
        // Iterates a copy of the keys so removing entries during the loop cannot disturb the
        // iteration.
        for (String key : new ArrayList<>(getSp().getAll().keySet())) {
            // The prefix test catches every id-suffixed key, for example "hit_time_login" or
            // "cache_available_x", whatever ids were used.
            if (key.startsWith(KEY_PROMO_CONSUMED) || key.startsWith(KEY_CACHE_AVAILABLE) || key.startsWith(KEY_HIT_TIME)) {
                clearPrefKey(key);
            }
        }
        // Fixed account keys only; settings such as trusted networks, home page or auto-connect
        // are not listed and so survive logout.
        for (String key : Arrays.asList(KEY_STATUS, KEY_TEMP_PURCHASE_TOKEN, KEY_PRIVACY_READING_DATE,
                KEY_CACHED_USER_FOR_AUTO_LOGIN, KEY_TOKEN_EXPIRES_AT, KEY_EMAIL_LOGIN, KEY_LOGIN_BY,
                KEY_USER_SEND_LOCALYTICS)) {
            clearPrefKey(key);
        }
        // Finishes by resetting the data-alert state, the same reset used when a licence without a
        // data limit is applied.
        clearPrefOnPrimium();
    }

    /** [0] login type ("email", "fb", "google"), [1] credential, [2] secret; null when none. */
    public String[] getCachedUserForAutoLogin() {
        List<String> user = readStringList(KEY_CACHED_USER_FOR_AUTO_LOGIN);
        // An empty list, whether from no value, a malformed one or a stored empty array, comes
        // back as null.
        return user.isEmpty() ? null : user.toArray(new String[0]);
    }

    public void setCachedUserForAutoLogin(String[] userDetails) {
        if (userDetails == null) {
            // Removing the key makes getCachedUserForAutoLogin return null afterwards.
            clearPrefKey(KEY_CACHED_USER_FOR_AUTO_LOGIN);
        } else {
            // JSON array text keeps entries that contain commas or quotes intact through the round
            // trip in readStringList.
            setString(KEY_CACHED_USER_FOR_AUTO_LOGIN, new JSONArray(Arrays.asList(userDetails)).toString());
        }
    }

    /** Start screen: browser (true) or VPN (false). */
    public boolean getIsBrowser() {
        // Defaults to true, so the browser is the start screen until set otherwise.
        return getBoolean(KEY_IS_BROWSER, true);
    }

    public void setIsBroswer(boolean isBrowser) {
        setBoolean(KEY_IS_BROWSER, isBrowser);
    }

    public int getMYLastpage() {
        return getInt(KEY_MY_LAST_PAGE, 0);
    }

    /** Date-month of the last traffic update; "" when never. */
    public String getLastUpdateTrafficDate() {
        return getString(KEY_LAST_TRAFFIC_UPDATE_DATE, "");
    }

    public void setLastTrafficUpdateDate() {
        // Takes no argument: it always records the date-month at the moment of the call.
        setString(KEY_LAST_TRAFFIC_UPDATE_DATE, DateHelper.getInstnace().getCurrentDateMonth());
    }

    /** The access token expires the given number of seconds from now. */
    public void setTokenExpiresIn(int seconds) {
        // The 1000L makes the multiplication long, so large second counts cannot overflow int; for
        // example, 3600 stores now plus 3,600,000 ms.
        setLong(KEY_TOKEN_EXPIRES_AT, System.currentTimeMillis() + seconds * 1000L);
    }

    /** Seconds until the access token expires; 0 or less once it has. */
    public int getTokenExpiresIn() {
        // Integer division truncates toward zero: 90,500 ms left gives 90, and 500 ms past expiry
        // gives 0 rather than -1.
        return (int) ((getLong(KEY_TOKEN_EXPIRES_AT, 0) - System.currentTimeMillis()) / 1000);
    }

    public boolean getIsTokenExpires() {
        // With no stored expiry the default 0 is always in the past, so a token never recorded
        // counts as expired.
        return System.currentTimeMillis() >= getLong(KEY_TOKEN_EXPIRES_AT, 0);
    }

    /** Records when the named API was last called. */
    public void setHitTime(String key) {
        // Overwrites the earlier time for the same name; each distinct name is its own key.
        setLong(KEY_HIT_TIME + key, System.currentTimeMillis());
    }

    /** When the cached answer for the key was stored (epoch ms); 0 when never. */
    public long getChecheAvilable(String key) {
        return getLong(KEY_CACHE_AVAILABLE + key, 0);
    }

    public void setChecheAvilable(String key, long time) {
        setLong(KEY_CACHE_AVAILABLE + key, time);
    }

    public void setEmailLogin(boolean emailLogin) {
        setBoolean(KEY_EMAIL_LOGIN, emailLogin);
    }

    public void setLoginBy(String loginBy) {
        setString(KEY_LOGIN_BY, loginBy);
    }

    public boolean getUserSendLocalytics() {
        return getBoolean(KEY_USER_SEND_LOCALYTICS, false);
    }

    public void setUserSendLocalytics(boolean sent) {
        setBoolean(KEY_USER_SEND_LOCALYTICS, sent);
    }

    public boolean getFirstOpen() {
        return getBoolean(KEY_FIRST_OPEN, false);
    }

    public void setFirstOpen(boolean opened) {
        setBoolean(KEY_FIRST_OPEN, opened);
    }

    /** 1 for a new install, 0 for an update, -1 before it is known. */
    public int getIsNewInstall() {
        return getInt(KEY_IS_NEW_INSTALL, NEW_INSTALL_UNKNOWN);
    }

    public void setIsNewInstall(int newInstall) {
        setInt(KEY_IS_NEW_INSTALL, newInstall);
    }
}
