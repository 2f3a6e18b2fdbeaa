package com.talretor.securebrowser.vpn.ui.iab;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Play subscription SKUs of the VPN. A SKU names its interval ("monthly" or "yearly") and the
 * devices it covers ("all_devices" or "single_device"); discounted all-devices SKUs end with the
 * discount in percent ("_25", "_33", "_50", "_75").
 */
public final class LicenseUtil {

    private static final String PREFIX = "talretor_vpn_";
    private static final String MONTHLY = "monthly";
    private static final String YEARLY = "yearly";
    private static final String ALL_DEVICES = "_all_devices";
    private static final String SINGLE_DEVICE = "_single_device";
    private static final Pattern SHORT_FORM = Pattern.compile("(?:[a-z]+_)?(monthly|yearly)(_25|_33|_50|_75)?");

    private LicenseUtil() {
    }

    public static String getSkuAllDevicesMonthly() {
        return PREFIX + MONTHLY + ALL_DEVICES;
    }

    public static String getSkuAllDevicesYearly() {
        return PREFIX + YEARLY + ALL_DEVICES;
    }

    public static String getSkuThisDevicesMonthly() {
        return PREFIX + MONTHLY + SINGLE_DEVICE;
    }

    public static String getSkuThisDevicesYearly() {
        return PREFIX + YEARLY + SINGLE_DEVICE;
    }

    public static String getSkuAllDevicesYearly25() {
        return getSkuAllDevicesYearly() + "_25";
    }

    public static String getSkuAllDevicesYearly33() {
        return getSkuAllDevicesYearly() + "_33";
    }

    public static String getSkuAllDevicesYearly50() {
        return getSkuAllDevicesYearly() + "_50";
    }

    public static String getSkuAllDevicesYearly75() {
        return getSkuAllDevicesYearly() + "_75";
    }

    public static String getSkuAllDevicesMonthly25() {
        return getSkuAllDevicesMonthly() + "_25";
    }

    public static String getSkuAllDevicesMonthly33() {
        return getSkuAllDevicesMonthly() + "_33";
    }

    public static String getSkuAllDevicesMonthly50() {
        return getSkuAllDevicesMonthly() + "_50";
    }

    public static String getSkuAllDevicesMonthly75() {
        return getSkuAllDevicesMonthly() + "_75";
    }

    /**
     * The store SKU a given SKU text stands for. A known SKU is matched whatever its letter case;
     * the short form promotions use, interval and optional discount (e.g. "vpn_yearly_25"), means
     * the all-devices SKU of that interval and discount. Other text comes back trimmed.
     */
    public static String getActualSku(String sku) {
        if (sku == null) {
            return null;
        }
        String trimmed = sku.trim();
        String[] known = {getSkuAllDevicesMonthly(), getSkuAllDevicesYearly(), getSkuThisDevicesMonthly(),
                getSkuThisDevicesYearly(), getSkuAllDevicesYearly25(), getSkuAllDevicesYearly33(),
                getSkuAllDevicesYearly50(), getSkuAllDevicesYearly75(), getSkuAllDevicesMonthly25(),
                getSkuAllDevicesMonthly33(), getSkuAllDevicesMonthly50(), getSkuAllDevicesMonthly75()};
        for (String s : known) {
            if (s.equalsIgnoreCase(trimmed)) {
                return s;
            }
        }
        Matcher shortForm = SHORT_FORM.matcher(trimmed.toLowerCase(Locale.US));
        if (shortForm.matches()) {
            String base = shortForm.group(1).equals(MONTHLY) ? getSkuAllDevicesMonthly() : getSkuAllDevicesYearly();
            return shortForm.group(2) == null ? base : base + shortForm.group(2);
        }
        return trimmed;
    }
}
