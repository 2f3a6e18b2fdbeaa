/*
 * Collects the properties of one subscription analytics event as string pairs. The purchase
 * constructor fills four fixed keys from a Purchase, using PurchaseHelper for the amount and
 * interval. Callers may then add or overwrite keys with putProperty before reading the map.
 */
package com.talretor.securebrowser.tracking.mixpanel;

import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.utils.PurchaseHelper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Properties of a subscription event: built empty, or from a purchase (SKU, amount in cents,
 * interval and order id).
 */
public class SubscriptionTrack {
    /**
     * A LinkedHashMap keeps properties in the order they were put.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    public SubscriptionTrack() {
    }

    public SubscriptionTrack(Purchase purchase) {
        putProperty("PURCHASED_SKU", purchase.getSku());
        putProperty("SUBSCRIPTION_AMOUNT", String.valueOf(PurchaseHelper.getPurchaseAmount(purchase)));
        putProperty("SUBSCRIPTION_INTERVAL", PurchaseHelper.getExpireInterval(purchase));
        putProperty("ORDER_ID", purchase.getOrderId());
    }

    public void putProperty(String key, String value) {
        // Putting an existing key replaces its earlier value.
        properties.put(key, value);
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
