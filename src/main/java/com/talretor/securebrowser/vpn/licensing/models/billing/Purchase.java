/*
 * The JSON constructor parses the purchase once and keeps the raw text; the Bundle constructor
 * copies each field from its BKEY_ extra. Only the Bundle path sets mExpiryTimeMillis directly;
 * otherwise it stays 0 until setmExpiryTimeMillis runs, and setTempToken later alters only the
 * token.
 */
package com.talretor.securebrowser.vpn.licensing.models.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Play purchase, read either from the billing service's purchase JSON and signature or from
 * the job-scheduler extras written by ScheduleHitConfig.schedulePurchase (BKEY_ keys).
 */
public class Purchase {
    public static final String TEMP_TOKEN_SUFFIX = "_tempP";

    private String mItemType;
    private String mOrderId;
    private String mPackageName;
    private String mSku;
    private long mPurchaseTime;
    private int mPurchaseState;
    private String mDeveloperPayload;
    private String mToken;
    /**
     * Kept as received and returned by getOriginalJson and toString.
     */
    private String mOriginalJson;
    private String mSignature;
    private boolean mAutoRenewing;
    private long mExpiryTimeMillis;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString yields "" for a missing key, and the numeric and boolean opt methods yield 0
        // or false.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // "token" wins when present; otherwise "purchaseToken" is used, and "" when neither
        // exists.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mAutoRenewing = o.optBoolean("autoRenewing");
        mSignature = signature;
    }

    public Purchase(Bundle bundle) {
        // Unlike the JSON path, a missing Bundle key gives null for strings and 0 or false for the
        // rest.
        mItemType = bundle.getString("BKEY_ITEMTYPE");
        mOriginalJson = bundle.getString("BKEY_originalJson");
        mOrderId = bundle.getString("BKEY_ORDERID");
        mPackageName = bundle.getString("BKEY_PACKAGENAME");
        mSku = bundle.getString("BKEY_SKU");
        mPurchaseTime = bundle.getLong("BKEY_PURCHASETIME");
        mPurchaseState = bundle.getInt("BKEY_purchaseState");
        mDeveloperPayload = bundle.getString("BKEY_developerPayload");
        mToken = bundle.getString("BKEY_token");
        mExpiryTimeMillis = bundle.getLong("BKEY_expiryTimeMillis");
        mAutoRenewing = bundle.getBoolean("BKEY_autoRenewing");
        mSignature = bundle.getString("BKEY_signature");
    }

    public String getItemType() { return mItemType; }
    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public long getPurchaseTime() { return mPurchaseTime; }
    public int getPurchaseState() { return mPurchaseState; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public boolean getAutoRenewing() { return mAutoRenewing; }

    /** Expiry reported by the Play Developer API; 0 while unknown. */
    public long getmExpiryTimeMillis() { return mExpiryTimeMillis; }

    public void setmExpiryTimeMillis(Long expiryTimeMillis) {
        // null maps to 0, the same value that means the expiry is unknown.
        mExpiryTimeMillis = expiryTimeMillis == null ? 0 : expiryTimeMillis;
    }

    /**
     * Marks the token as a locally restored purchase (suffix "_tempP"), which the subscription
     * checks skip; applying it twice keeps a single suffix.
     */
    public void setTempToken() {
        // A null token stays null; "abc" becomes "abc_tempP", and a second call leaves it as it
        // is.
        if (mToken != null && !mToken.endsWith(TEMP_TOKEN_SUFFIX)) {
            mToken = mToken + TEMP_TOKEN_SUFFIX;
        }
    }

    @Override
    public String toString() {
        // Prints the whole purchase JSON.
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
