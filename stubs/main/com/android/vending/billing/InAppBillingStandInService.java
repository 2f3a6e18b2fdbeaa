/*
 * Stand-in for the Play Store's in-app billing service (the service behind
 * com.android.vending.billing.IInAppBillingService; no package serves it). It answers unpaid:
 * SKU details for the app's own SKUs with the prices of sku_catalog.json beside this file, no
 * purchases, and a buy request that is not completed, since completing one needs the store's own
 * purchase screen. Only test code may switch it to paid: a test helper in this package fills the
 * package-private owned map (guarded by this class's lock) that the service reads.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InAppBillingStandInService extends Service {

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ERROR = 6;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "InAppBillingStandIn";
    private static final String CATALOG = "sku_catalog.json";

    // purchases the user owns, by SKU; empty unless a test granted one
    static final Map<String, JSONObject> owned = new LinkedHashMap<>();

    private JSONArray catalog;

    private synchronized JSONArray catalog() throws IOException, JSONException {
        if (catalog == null) {
            try (InputStream in = InAppBillingStandInService.class.getResourceAsStream(CATALOG)) {
                if (in == null) {
                    throw new IOException(CATALOG + " missing");
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                catalog = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONArray("skus");
            }
        }
        return catalog;
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    private JSONObject findSku(String sku, String type) throws IOException, JSONException {
        JSONArray skus = catalog();
        for (int i = 0; i < skus.length(); i++) {
            JSONObject item = skus.getJSONObject(i);
            if (item.getString("productId").equals(sku) && item.getString("type").equals(type)) {
                return item;
            }
        }
        return null;
    }

    // the details the store gives: the catalogue entry plus the formatted price, e.g. "$7.99"
    private static String details(JSONObject item) throws JSONException {
        JSONObject details = new JSONObject(item.toString());
        // The price always uses US number formatting whatever the device locale, whereas the Play
        // Store formats it for the user.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(item.getString("price_currency_code")));
        BigDecimal price = BigDecimal.valueOf(item.getLong("price_amount_micros"), 6);
        details.put("price", format.format(price));
        // The description is a copy of the title here, while the Play Store gives each product its
        // own description text.
        details.put("description", item.getString("title"));
        return details.toString();
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && isKnownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> requested = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (requested == null || !isKnownType(type)) {
                return response(RESULT_DEVELOPER_ERROR);
            }
            try {
                ArrayList<String> detailsList = new ArrayList<>();
                for (String sku : requested) {
                    JSONObject item = findSku(sku, type);
                    if (item != null) {
                        detailsList.add(details(item));
                    }
                }
                Bundle bundle = response(RESULT_OK);
                bundle.putStringArrayList("DETAILS_LIST", detailsList);
                return bundle;
            } catch (IOException | JSONException e) {
                Log.e(TAG, "SKU catalogue unreadable", e);
                return response(RESULT_ERROR);
            }
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (InAppBillingStandInService.class) {
                if (owned.containsKey(sku)) {
                    return response(RESULT_ITEM_ALREADY_OWNED);
                }
            }
            try {
                if (findSku(sku, type) == null) {
                    return response(RESULT_ITEM_UNAVAILABLE);
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "SKU catalogue unreadable", e);
            }
            // no store purchase screen here: the request is not completed and no BUY_INTENT given
            return response(RESULT_ERROR);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            try {
                for (JSONObject purchase : ownedPurchases()) {
                    String sku = purchase.getString("productId");
                    if (findSku(sku, type) != null) {
                        items.add(sku);
                        data.add(purchase.toString());
                        // Each signature is an empty string, unlike the Play Store, which signs
                        // each purchase's data so the app can verify it.
                        signatures.add("");
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "SKU catalogue unreadable", e);
                return response(RESULT_ERROR);
            }
            Bundle bundle = response(RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            bundle.putString("INAPP_CONTINUATION_TOKEN", null);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // only one-time ("inapp") products are consumed; a subscription is never consumable
            try {
                for (JSONObject purchase : ownedPurchases()) {
                    String sku = purchase.getString("productId");
                    if (purchase.getString("purchaseToken").equals(purchaseToken) && findSku(sku, "inapp") != null) {
                        synchronized (InAppBillingStandInService.class) {
                            owned.remove(sku);
                        }
                        return RESULT_OK;
                    }
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "SKU catalogue unreadable", e);
                return RESULT_ERROR;
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    private static synchronized List<JSONObject> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
