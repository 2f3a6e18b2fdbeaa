/*
 * Turns JSON replies from the VPN backend into local state. Server regions go into the
 * content-provider server table. The default server and the list fetch time go into default
 * SharedPreferences. Traffic and license values go into TrafficController, and subscription lists
 * into SubscriptionHelper. Every method catches JSONException itself and logs it. A malformed
 * reply therefore stops that method's remaining writes without reaching the caller.
 * parseJsonLicense also posts a LicensesRefreshedEvent on EventBus after a successful parse.
 */
package com.talretor.securebrowser.vpn.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.helpers.JsonConstans;
import com.talretor.securebrowser.vpn.licensing.LicensesRefreshedEvent;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.subscriptions.Subscriptions;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.util.TrafficController;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfigParser extends JsonConstans {
    public static final String DEFAULT_SERVER = "default_server";
    private static final String HOST = "host";
    private static final String PROTOCOL = "protocol";
    private static final String PORT = "port";
    public static final String TYPE = "type";
    public static final String EXPIRATION_DATE = "expiration_date";
    public static final String TRAFFIC_LIMIT = "limit";
    public static final String TRAFFIC_USED = "used";
    private static final String NAME = "name";
    private static final String REGION = "id";
    private static final String REGIONS = "regions";
    private static final String DEFAULT = "default";
    public static final String GRACE_PERIOD = "grace_period";
    public static final String TAG = JsonConfigParser.class.getSimpleName();
    private static final String TRAFFIC_LIMIT_2 = "traffic_limit";


    /**
     * Replaces the whole server table with the regions array and returns the default server name,
     * or null if "default" is missing or the config fails to parse.
     */
    public static String parseJsonConfig(Context context, JSONObject JData) {
        String default_server = null;
        try {


            // getString throws when "default" is absent, so a reply without a default server
            // changes nothing and returns null.
            default_server = JData.getString(DEFAULT);

            JSONArray regions = JData.getJSONArray(REGIONS);
            ArrayList<String[]> rows = new ArrayList<>();

            // Every field of every region is read before any database write. One bad region throws
            // out of this loop and leaves the existing server table untouched.
            for (int i = 0; i < regions.length(); i++) {
                JSONObject object = regions.getJSONObject(i);
                String name = object.getString(NAME);
                String server_id = object.getString(REGION);
                String host = object.getString(HOST);
                // getString turns a numeric port or id into its text form, so both numeric and
                // string JSON values are accepted.
                String port = object.getString(PORT);
                String protocol = object.getString(PROTOCOL);
                rows.add(new String[]{name, server_id, host, port, protocol});

            }

            ContentProviderClient contentProviderClient = new ContentProviderClient();
            //clean database for servers entry only once every region has parsed
            contentProviderClient.removeAllServers(context);
            for (String[] row : rows) {
                // Column order in each row is name, id, host, port, protocol, matching the
                // insertServer argument order.
                contentProviderClient.insertServer(context, row[0], row[1], row[2], row[3], row[4]);
            }


            // Preferences are written only after the table has been replaced. A JSON failure
            // earlier leaves both the old default server and the old fetch time in place.
            saveDefaultServer(context, default_server);
            long currentTime = System.currentTimeMillis();
            vpnServerListTime(context, currentTime);


        } catch (JSONException e) {
            Logger.logE(TAG, "json parse error" + e);
            default_server = null;
        }

        return default_server;

    }

    public static void parseJsonTrafficConsumption(Context context, JSONObject data) {
        try {
            // Runs before any field is read, so the last-update date advances even when the reply
            // then fails to parse.
            UserPref.getInstance().setLastTrafficUpdateDate();

            long usedTraffic = data.getLong(TRAFFIC_USED);
            long limit = data.getLong(TRAFFIC_LIMIT);
            // All three values are read before any save. If "used", "limit" or "grace_period" is
            // missing, TrafficController is left unchanged.
            long graceTrafficPeriod = data.getLong(GRACE_PERIOD);


            Logger.logD(TAG, "usedTraffic " + usedTraffic + " limit " + limit);

            TrafficController.getInstance(context).saveTraffic(usedTraffic);


            // any positive limit from the server is stored as 1 GB
            if (limit > 0) {
                // 1073741824 is 1024 × 1024 × 1024 bytes. A server limit of 500 or of 5000000000
                // both store this value, while 0 or a negative limit stores 0.
                TrafficController.getInstance(context).saveTrafficLimit(1073741824L);
            } else {
                TrafficController.getInstance(context).saveTrafficLimit(0);
            }


            TrafficController.getInstance(context).saveTrafficLimitTimeSpan(graceTrafficPeriod);


        } catch (JSONException e) {
            Logger.logE(TAG, "json parse error" + e);
        }
    }



    /**
     * Stores the time in milliseconds under "VpnServerListJson". apply() writes asynchronously, so
     * the value is visible in memory at once but may reach disk later.
     */
    private static void vpnServerListTime(Context context, long currentTime) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("VpnServerListJson", currentTime);
        editor.apply();
    }

    /**
     * Stores the name under DEFAULT_SERVER, the same public key other code can read back.
     */
    private static void saveDefaultServer(Context context, String default_server) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(DEFAULT_SERVER, default_server);
        editor.apply();
    }

    public static void parseJsonLicense(Context context, JSONObject data) {
        Logger.logE(TAG, "value of logout " + VpnActivity.UserLogout);

        // A logged-out user gets no license update at all: no preference writes, no flag and no
        // event.
        if(VpnActivity.UserLogout)
            return;

        try {

            // optString yields an empty string when the key is absent, so the expiration date is
            // optional and an empty value keeps the stored one.
            String expirationDate = data.optString(EXPIRATION_DATE);

            if (!TextUtils.isEmpty(expirationDate)) {
                TrafficController.getInstance(context).saveExpirationDate(expirationDate);
            }

            // "type" is required. If it is missing, the catch skips the flag and the event below,
            // though an expiration date saved above stays saved.
            String licenceType = data.getString(TYPE);
            TrafficController.getInstance(context).saveLicenseType(licenceType);


            // Set before the event is posted, so subscribers of LicensesRefreshedEvent already see
            // the license as fetched.
            GlobalVariables.getInstnace().isLicenseFetched = true;

            EventBus.getDefault().post(new LicensesRefreshedEvent(null));


        } catch (JSONException e) {
            Logger.logE(TAG, "json parse error" + e);
        }
    }

    public static void parseJsonAllSubs(JSONObject data, boolean addDefaultSubs, boolean lastSubscription) {
        HashMap<String, ArrayList<Subscriptions>> subscriptionsHashMap = new HashMap<>();

        if (data != null && data.has("data")) {
            try {

                JSONArray jsonArray = data.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Subscriptions subscriptions = new Subscriptions(jsonArray.getJSONObject(i));
                    ArrayList<Subscriptions> subscriptionsList;
                    // The bucket depends only on comp_flg: empty goes under "google", anything
                    // else under "promo". It is chosen before the device filter, which then drops
                    // entries for other device types.
                    String key = TextUtils.isEmpty(subscriptions.getComp_flg()) ? "google" : "promo";
                    // Only entries whose device type is exactly "all" or "android" are kept. For
                    // example, a "desktop" entry is skipped.
                    if (!subscriptions.getDevice_type().equals("all") && !subscriptions.getDevice_type().equals("android"))
                        continue;
                    if (subscriptionsHashMap.containsKey(key))
                        subscriptionsList = subscriptionsHashMap.get(key);
                    else
                        subscriptionsList = new ArrayList<>();
                    subscriptionsList.add(subscriptions);
                    subscriptionsHashMap.put(key, subscriptionsList);


                }
            } catch (JSONException e) {
                // Entries gathered before a bad element are kept, and the partial map is still
                // handed on below.
                Logger.logE(TAG, "json parse error" + e);
            }
        }


        // The map is always delivered, even empty when data is null or lacks "data".
        // lastSubscription wins over addDefaultSubs: with both true the map becomes the cancelled
        // map.
        if (lastSubscription)
            SubscriptionHelper.getInstance().setAllCancelledSubscriptionsHashMap(subscriptionsHashMap);

        else if (addDefaultSubs)
            SubscriptionHelper.getInstance().setSubscriptionsHashMap(subscriptionsHashMap);
        else
            SubscriptionHelper.getInstance().setAllPromoSubscriptionsHashMap(subscriptionsHashMap);
    }
}
