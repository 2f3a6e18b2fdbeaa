/*
 * Checks promotion timing and discount SKUs: when a promotion parsed into RedeemListData counts as
 * running, whether PromoHelper's current promotion has ended, how many days a promotion's expiry
 * leaves and whether it raises the last-day warning, and which SKUs each discount percent offers.
 * Promotions are built through the app's own redeem-list parser. The current promotion is static
 * state shared across tests, so tearDown clears it to keep one test's promotion out of the next.
 */
package com.talretor.securebrowser.vpn.ui.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvario.utils.DateHelper;
import com.talretor.securebrowser.model.RedeemListData;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Promotion validity as the promo screens and subscription checks compute it. */
@RunWith(RobolectricTestRunner.class)
public class PromoValidityTest {
    private static final long JAN_10 = 1768003200000L; // 2026-01-10 00:00:00 UTC

    /**
     * Wraps the given start, end and day count in a one-item "data" array with id 9, parses it as
     * the app does, and returns that single item.
     */
    private static RedeemListData promo(String start, String end, String days) throws Exception {
        return RedeemListData.parseRedeemList(new JSONObject().put("data", new org.json.JSONArray().put(new JSONObject()
                .put("id", "9").put("attributes", new JSONObject().put("start_date", start).put("end_date", end).put("days", days))))).get(0);
    }

    @After
    public void tearDown() {
        PromoHelper.Companion.setCurrentActivePromo(null);
    }

    @Test
    public void promoRunsFromStartToEndAndOpenDatesNeverEnd() throws Exception {
        RedeemListData dated = promo("2026-01-10 00:00:00", "2026-01-20 00:00:00", "7");
        // Both ends are inclusive. One millisecond before the start is not running, the start
        // instant is, and the end instant ten days later still is. A second past the end is not.
        assertFalse(PromoHelper.isPromoRunning(dated, JAN_10 - 1));
        assertTrue(PromoHelper.isPromoRunning(dated, JAN_10));
        assertTrue(PromoHelper.isPromoRunning(dated, JAN_10 + 10 * 86400000L));
        assertFalse(PromoHelper.isPromoRunning(dated, JAN_10 + 10 * 86400000L + 1000));
        // All-zero start and end dates mark an open promotion, which runs even at time 0.
        assertTrue(PromoHelper.isPromoRunning(promo("0000-00-00 00:00:00", "0000-00-00 00:00:00", "7"), 0));

        // With no current promotion, isPromoEnded gives null rather than false.
        assertNull(PromoHelper.Companion.isPromoEnded());
        PromoHelper.Companion.setCurrentActivePromo(dated);
        // isPromoEnded takes no time argument and judges the current promotion's end date against
        // the present clock.
        assertTrue(PromoHelper.Companion.isPromoEnded());
        PromoHelper.Companion.setCurrentActivePromo(promo("2026-01-10 00:00:00", "0000-00-00 00:00:00", "7"));
        // An open end date never ends, whatever the start date is.
        assertFalse(PromoHelper.Companion.isPromoEnded());
    }

    /** The home screen's "days left" and the subscription check's last-day warning on a given promo's expiry. */
    @Test
    public void givenPromoShowsItsDaysLeftAndWarnsOnTheLastDay() throws Exception {
        DateHelper dates = DateHelper.getInstnace();
        long millis = System.currentTimeMillis();
        String now = PromoHelper.Companion.getInstance().getCurrentDateStr();
        // An expiry taken seven days past now leaves 7 days counted from the current date string,
        // even with empty start and end dates.
        assertEquals(7, dates.getNoOfDaysLeft(PromoHelper.getPromoExpiry(promo("", "", "7"), millis), now));
        // A one-day promotion is within a day of now and gets the last-day warning. A two-day one
        // does not.
        assertTrue(dates.isNotMoreThan1DayDiff(now, PromoHelper.getPromoExpiry(promo("", "", "1"), millis)));
        assertFalse(dates.isNotMoreThan1DayDiff(now, PromoHelper.getPromoExpiry(promo("", "", "2"), millis)));
    }

    @Test
    public void discountArraysHoldYearlyAndMonthlySkusOfTheirPercentOnly() {
        // Each percent gives exactly two SKUs, yearly first and monthly second, each being the
        // all-devices SKU with "_" and the percent appended, e.g. the yearly SKU followed by
        // "_25".
        for (int pct : new int[]{25, 33, 50, 75}) {
            List<String> skus = PromoHelper.Companion.getDiscountedArray(pct);
            assertEquals(2, skus.size());
            assertEquals(LicenseUtil.getSkuAllDevicesYearly() + "_" + pct, skus.get(0));
            assertEquals(LicenseUtil.getSkuAllDevicesMonthly() + "_" + pct, skus.get(1));
        }
        try {
            // 40 is not one of the four percents, so an IllegalArgumentException is expected. fail
            // throws an AssertionError, which escapes this catch and fails the test if no
            // exception comes.
            PromoHelper.Companion.getDiscountedArray(40);
            fail("40% is no discount set");
        } catch (IllegalArgumentException expected) {
        }
    }
}
