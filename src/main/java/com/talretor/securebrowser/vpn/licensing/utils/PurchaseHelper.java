package com.talretor.securebrowser.vpn.licensing.utils;

import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a SKU means for the subscription sent to the server: its interval, the devices it covers,
 * its amount in cents and the expiry it gives from a purchase time.
 */
public final class PurchaseHelper {

    /** List prices in cents of the undiscounted SKUs. */
    private static final long ALL_DEVICES_MONTHLY_CENTS = 799;
    private static final long ALL_DEVICES_YEARLY_CENTS = 5999;
    private static final long THIS_DEVICE_MONTHLY_CENTS = 499;
    private static final long THIS_DEVICE_YEARLY_CENTS = 3999;

    private static final Pattern DISCOUNT = Pattern.compile("_(\\d{1,2})$");

    private PurchaseHelper() {
    }

    private static boolean isYearly(String sku) {
        return sku != null && (sku.contains("yearly") || sku.contains("annual"));
    }

    private static boolean isAllDevices(String sku) {
        return sku != null && sku.contains("all_devices");
    }

    public static String getExpireTime(Purchase purchase) {
        return getExpireTime(purchase.getSku(), purchase.getPurchaseTime());
    }

    /** fromMillis plus one year for a yearly SKU, else one month, in the server date format. */
    public static String getExpireTime(String sku, long fromMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fromMillis);
        calendar.add(isYearly(sku) ? Calendar.YEAR : Calendar.MONTH, 1);
        return getServerFormatDate(calendar.getTimeInMillis());
    }

    public static String getDeviceType(Purchase purchase) {
        return getDeviceType(purchase.getSku());
    }

    /** "all" for an all-devices SKU, "android" for one that covers this device only. */
    public static String getDeviceType(String sku) {
        return isAllDevices(sku) ? "all" : "android";
    }

    public static String getExpireInterval(Purchase purchase) {
        return getExpireInterval(purchase.getSku());
    }

    public static String getExpireInterval(String sku) {
        return isYearly(sku) ? "year" : "month";
    }

    public static long getPurchaseAmount(Purchase purchase) {
        return getPurchaseAmount(purchase.getSku());
    }

    /**
     * Amount in cents: the list price of the SKU's interval and devices, less the discount in
     * percent a discounted SKU ends with, cut to whole cents (7.99 at 50% is 3.99). 0 for a SKU
     * that is not the VPN's.
     */
    public static long getPurchaseAmount(String sku) {
        if (sku == null || !(sku.startsWith(LicenseUtil.getSkuAllDevicesMonthly())
                || sku.startsWith(LicenseUtil.getSkuAllDevicesYearly())
                || sku.equals(LicenseUtil.getSkuThisDevicesMonthly())
                || sku.equals(LicenseUtil.getSkuThisDevicesYearly()))) {
            return 0;
        }
        long cents;
        if (isAllDevices(sku)) {
            cents = isYearly(sku) ? ALL_DEVICES_YEARLY_CENTS : ALL_DEVICES_MONTHLY_CENTS;
        } else {
            cents = isYearly(sku) ? THIS_DEVICE_YEARLY_CENTS : THIS_DEVICE_MONTHLY_CENTS;
        }
        Matcher matcher = DISCOUNT.matcher(sku);
        if (matcher.find()) {
            cents = cents * (100 - Integer.parseInt(matcher.group(1))) / 100;
        }
        return cents;
    }

    public static String getServerFormatDate(long millis) {
        return DateHelper.getInstnace().getServerFormatDate(millis);
    }
}
