/*
 * Checks, under Robolectric with a plain Application, what PurchaseHelper derives from each SKU
 * that LicenseUtil hands out: its billing interval, the devices it covers, an expiry one interval
 * after a purchase time, and the amount charged in whole cents.
 */
package com.talretor.securebrowser.vpn.licensing.utils;

import static org.junit.Assert.assertEquals;

import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PurchaseHelperTest {

    // 2024-01-31T10:00:00Z
    private static final long JAN_31 = 1706695200000L;

    @Test
    public void skuGivesIntervalDevicesAndExpiry() {
        // Monthly and yearly SKUs give "month" and "year"; all-devices SKUs give "all" and
        // this-device SKUs give "android".
        assertEquals("month", PurchaseHelper.getExpireInterval(LicenseUtil.getSkuAllDevicesMonthly()));
        assertEquals("year", PurchaseHelper.getExpireInterval(LicenseUtil.getSkuThisDevicesYearly()));
        assertEquals("all", PurchaseHelper.getDeviceType(LicenseUtil.getSkuAllDevicesYearly33()));
        assertEquals("android", PurchaseHelper.getDeviceType(LicenseUtil.getSkuThisDevicesMonthly()));
        // One month on from the 31st gives the 29th. The day is clamped to the last day of the
        // shorter leap-year February instead of spilling into March, and the time of day is kept.
        assertEquals("2024-02-29T10:00:00Z", PurchaseHelper.getExpireTime(LicenseUtil.getSkuAllDevicesMonthly(), JAN_31));
        // The 75 percent SKU still expires a full year on, so the discount changes the price, not
        // the interval.
        assertEquals("2025-01-31T10:00:00Z", PurchaseHelper.getExpireTime(LicenseUtil.getSkuAllDevicesYearly75(), JAN_31));
    }

    @Test
    public void amountIsTheListPriceLessTheDiscountInWholeCents() {
        assertEquals(799, PurchaseHelper.getPurchaseAmount(LicenseUtil.getSkuAllDevicesMonthly()));
        assertEquals(3999, PurchaseHelper.getPurchaseAmount(LicenseUtil.getSkuThisDevicesYearly()));
        // If this SKU is priced off the 799 monthly plan, half of it is 399.5, so the expected 399
        // means the part cent is dropped, not rounded up.
        assertEquals(399, PurchaseHelper.getPurchaseAmount(LicenseUtil.getSkuAllDevicesMonthly50()));
        assertEquals(1499, PurchaseHelper.getPurchaseAmount(LicenseUtil.getSkuAllDevicesYearly75()));
        // A SKU outside these plans and a null SKU both give 0 rather than throwing.
        assertEquals(0, PurchaseHelper.getPurchaseAmount("safe_scan_monthly"));
        assertEquals(0, PurchaseHelper.getPurchaseAmount((String) null));
    }
}
