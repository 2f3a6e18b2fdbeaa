/*
 * Test helper that makes InAppBillingStandInService report a SKU as owned by putting a made-up
 * purchase JSON into its owned map, and that empties the map again.
 */
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** Test-only paid switch: fills the billing stand-in's package-private owned map. */
public final class BillingTestSwitch {
    private BillingTestSwitch() {
    }

    /** The user owns sku from now on. */
    public static void grant(String packageName, String sku) throws JSONException {
        JSONObject purchase = new JSONObject();
        purchase.put("orderId", "GPA.TEST-" + sku);
        purchase.put("packageName", packageName);
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", "");
        // A fresh random token each time, so two grants of the same SKU never share a token.
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchase.put("autoRenewing", true);
        // Both methods lock on the service class, so grant and clear run one at a time against
        // each other and against any code that synchronizes on that class.
        synchronized (InAppBillingStandInService.class) {
            // A second grant of the same SKU replaces the first purchase.
            InAppBillingStandInService.owned.put(sku, purchase);
        }
    }

    /** Back to unpaid. */
    public static void clear() {
        synchronized (InAppBillingStandInService.class) {
            InAppBillingStandInService.owned.clear();
        }
    }
}
