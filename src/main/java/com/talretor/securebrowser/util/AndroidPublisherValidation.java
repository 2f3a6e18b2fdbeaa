package com.talretor.securebrowser.util;

import android.content.Context;
import android.util.Log;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.AndroidPublisherScopes;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;
import com.talretor.securebrowser.util.android_publisher_api.ApplicationConfig;

import java.io.InputStream;
import java.security.PrivateKey;
import java.util.Collections;

/**
 * Checks subscriptions with the Google Play Developer API as the app's service account
 * (ApplicationConfig: account e-mail, application name, package; P12 key in the assets). Calls
 * block, so they run off the UI thread; any failure (no key, no network, unknown token) gives
 * null.
 */
public class AndroidPublisherValidation {
    private static final String TAG = AndroidPublisherValidation.class.getSimpleName();
    private static final String KEY_P12_ASSET = "key.p12";

    private AndroidPublisher publisher;

    private static final class Holder {
        private static final AndroidPublisherValidation INSTANCE = new AndroidPublisherValidation();
    }

    public static AndroidPublisherValidation getInstance() {
        return Holder.INSTANCE;
    }

    private AndroidPublisherValidation() {
    }

    private synchronized AndroidPublisher getPublisher(Context context) throws Exception {
        if (publisher == null) {
            HttpTransport transport = new NetHttpTransport();
            JsonFactory jsonFactory = GsonFactory.getDefaultInstance();
            PrivateKey key;
            // a P12 key of a service account uses the store and key password "notasecret"
            try (InputStream in = context.getAssets().open(KEY_P12_ASSET)) {
                key = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(), in,
                        "notasecret", "privatekey", "notasecret");
            }
            GoogleCredential credential = new GoogleCredential.Builder()
                    .setTransport(transport)
                    .setJsonFactory(jsonFactory)
                    .setServiceAccountId(ApplicationConfig.SERVICE_ACCOUNT_EMAIL)
                    .setServiceAccountScopes(Collections.singleton(AndroidPublisherScopes.ANDROIDPUBLISHER))
                    .setServiceAccountPrivateKey(key)
                    .build();
            publisher = new AndroidPublisher.Builder(transport, jsonFactory, credential)
                    .setApplicationName(ApplicationConfig.APPLICATION_NAME)
                    .build();
        }
        return publisher;
    }

    /** The subscription Google knows for this SKU and purchase token; null when it cannot tell. */
    public SubscriptionPurchase getPurchase(Context context, String sku, String token) {
        try {
            return getPublisher(context).purchases().subscriptions()
                    .get(ApplicationConfig.PACKAGE_NAME, sku, token).execute();
        } catch (Exception e) {
            Log.e(TAG, "subscription check failed: " + e);
            return null;
        }
    }

    /** Cancelled by the user, the system, a replacement or the developer. */
    public boolean isSubsCancelled(SubscriptionPurchase purchase) {
        return purchase.getCancelReason() != null;
    }

    public boolean isSubsExpires(SubscriptionPurchase purchase) {
        return purchase.getExpiryTimeMillis() != null && purchase.getExpiryTimeMillis() < System.currentTimeMillis();
    }
}
