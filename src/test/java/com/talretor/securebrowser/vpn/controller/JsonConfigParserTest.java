/*
 * Runs JsonConfigParser's static parse methods on hand-built JSON and reads back what they stored.
 * The server table is read through ContentProviderClient, subscription groups through the
 * SubscriptionHelper singleton, and licence and traffic values through the TrafficController
 * singleton. The subscription helper builds entries that differ only in id, comp_flg and device
 * type, with renewed_at set to JSON null.
 */
package com.talretor.securebrowser.vpn.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.subscriptions.Subscriptions;
import com.talretor.securebrowser.vpn.util.TrafficController;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonConfigParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static String subscription(String id, String compFlg, String deviceType) {
        return "{\"id\":\"" + id + "\",\"type\":\"subscriptions\",\"attributes\":{\"source\":\"google\",\"comp_flg\":\""
                + compFlg + "\",\"device_type\":\"" + deviceType + "\",\"sku_id\":\"vpn_monthly\",\"subscription_id\":\""
                + id + "\",\"status\":\"running\",\"expires_at\":\"2030-01-01 00:00:00\",\"renewed_at\":null,"
                + "\"created_at\":\"2024-01-01 00:00:00\",\"cancelled\":\"\"}}";
    }

    @Test
    public void regionsReplaceTheServerTableAndGiveTheDefault() throws Exception {
        String regions = "{\"default\":\"us\",\"regions\":[{\"id\":\"us\",\"name\":\"United States\",\"host\":\"us.vpn.example\","
                + "\"port\":\"1194\",\"protocol\":\"udp\"},{\"id\":\"de_berlin\",\"name\":\"Berlin\",\"host\":\"de.vpn.example\","
                + "\"port\":\"443\",\"protocol\":\"tcp\"}]}";

        // The same regions answer is parsed twice, and the table then holds two rows, not four, so
        // a parse replaces the server table rather than appending to it.
        assertEquals("us", JsonConfigParser.parseJsonConfig(context, new JSONObject(regions)));
        assertEquals("us", JsonConfigParser.parseJsonConfig(context, new JSONObject(regions)));
        Cursor servers = new ContentProviderClient().getAllServers(context);
        assertEquals(2, servers.getCount());
        // The cursor is closed once its count has been read.
        servers.close();
    }

    @Test
    public void subscriptionsAreGroupedIntoGoogleAndPromo() throws Exception {
        // Of the four entries, the two with an empty comp_flg and device type android or all make
        // up the google group, the one with comp_flg 7 is read from the promo group, and the
        // windows entry is not among the two google entries.
        JsonConfigParser.parseJsonAllSubs(new JSONObject("{\"data\":[" + subscription("gpa.1", "", "android") + ","
                + subscription("sub_ann_7_1", "7", "all") + "," + subscription("gpa.2", "", "all") + ","
                + subscription("win.1", "", "windows") + "]}"), true, false);

        HashMap<String, ArrayList<Subscriptions>> subs = SubscriptionHelper.getInstance().getSubscriptionsHashMap();
        assertEquals(2, subs.get("google").size());
        assertEquals("7", subs.get("promo").get(0).getComp_flg());
        // A JSON null renewed_at comes back as the four-character string "null".
        assertEquals("null", subs.get("google").get(0).getRenewed_at());
    }

    @Test
    public void licenceAndTrafficAreStored() throws Exception {
        JsonConfigParser.parseJsonLicense(context, new JSONObject("{\"type\":\"registered\","
                + "\"expiration_date\":\"2030-01-01T00:00:00Z\"}"));
        // The answer reports 1000 used, a limit of 5000 and a grace period of 60000.
        JsonConfigParser.parseJsonTrafficConsumption(context, new JSONObject("{\"used\":1000,\"limit\":5000,\"grace_period\":60000}"));

        TrafficController traffic = TrafficController.getInstance(context);
        assertEquals("registered", traffic.getLicenseType());
        // The stored limit reads back as 1073741824, which is 1024 × 1024 × 1024, not the 5000
        // from the answer.
        assertEquals(1073741824L, traffic.getTrafficLimit());
        assertEquals(60000, traffic.getTrafficLimitTimeSpan());
        assertFalse(traffic.getLicenseExpiry().isEmpty());
        // The check uses at least rather than equality, so the stored traffic may exceed the 1000
        // reported as used.
        assertTrue(traffic.getTraffic() >= 1000);
    }
}
