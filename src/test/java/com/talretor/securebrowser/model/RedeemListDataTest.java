/*
 * Feeds RedeemListData.parseRedeemList an answer with a data array and checks that each entry
 * becomes one item. Within those entries, iap_discount is given either as an empty string or as an
 * object of product lists. An answer with no data key yields an empty list.
 */
package com.talretor.securebrowser.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RedeemListDataTest {

    @Test
    public void promotionsAreReadWithOrWithoutADiscount() throws Exception {
        ArrayList<RedeemListData> promos = RedeemListData.parseRedeemList(new JSONObject("{\"data\":["
                + "{\"id\":\"7\",\"type\":\"promos\",\"attributes\":{\"title\":\"Change Location Promo\",\"days\":\"3\","
                + "\"iap_discount\":\"\"}},"
                + "{\"id\":\"9\",\"type\":\"promos\",\"attributes\":{\"title\":\"Half price\",\"iap_button_text\":\"Buy\","
                + "\"iap_discount\":{\"android\":[\"vpn_month_50\",\"vpn_year_50\"]}}}]}"));

        assertEquals(2, promos.size());
        assertEquals("3", promos.get(0).getAttributes().getDays());
        // An empty-string iap_discount still produces a discount object, and its android list is
        // empty rather than null.
        assertTrue(promos.get(0).getAttributes().getIapDiscount().getAndroid().isEmpty());
        // The android product ids keep their JSON order, so index 1 is the second id listed.
        assertEquals("vpn_year_50", promos.get(1).getAttributes().getIapDiscount().getAndroid().get(1));
        assertTrue(RedeemListData.parseRedeemList(new JSONObject("{\"message\":\"none\"}")).isEmpty());
    }
}
