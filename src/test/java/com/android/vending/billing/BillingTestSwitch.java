package com.android.vending.billing;

import org.json.JSONException;

/** Test access to the billing stand-in's paid switch (package-private there). */
public final class BillingTestSwitch {
    private BillingTestSwitch() {
    }

    public static void grant(String packageName, String sku) throws JSONException {
        InAppBillingStandInService.grantForTest(packageName, sku, System.currentTimeMillis());
    }

    public static void clear() {
        InAppBillingStandInService.clearForTest();
    }
}
