/*
 * Copies the fields the server needs out of the Purchase, its SkuDetails and the subscription
 * detail at construction time; the object is immutable and only serialized. Without SkuDetails,
 * price and currency are null, and without a subscription detail, runtime is null.
 */
package com.talretor.securebrowser.vpn.licensing.models.server;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.models.billing.SkuDetails;
import com.talretor.securebrowser.vpn.licensing.utils.SubscriptionVPN;

/**
 * Body of processWalletSubscription for a Google Play purchase: the purchase as Play reported it, its price and,
 * when known, the subscription runtime. The server checks the purchase token with Google before it grants anything.
 */
public class ProcessPurchasePayload implements GSONModel {
    @SerializedName("package_name")
    private final String packageName;
    @SerializedName("gpi_adid")
    private final String gpiAdid;
    @SerializedName("order_id")
    private final String orderId;
    @SerializedName("sku")
    private final String sku;
    @SerializedName("purchase_token")
    private final String purchaseToken;
    @SerializedName("purchase_time")
    private final long purchaseTime;
    @SerializedName("signature")
    private final String signature;
    @SerializedName("price")
    private final String price;
    @SerializedName("currency")
    private final String currency;
    /**
     * Boxed so that it can stay null when no subscription detail is known.
     */
    @SerializedName("runtime")
    private final Integer runtime;

    public ProcessPurchasePayload(Context context, Purchase purchase, SkuDetails skuDetails, String gpiAdid,
                                  SubscriptionVPN subscriptionDetail) {
        // The calling app's own package name, not the one inside the purchase JSON.
        packageName = context.getPackageName();
        this.gpiAdid = gpiAdid;
        orderId = purchase.getOrderId();
        sku = purchase.getSku();
        // Carries the "_tempP" suffix when setTempToken was applied to the purchase.
        purchaseToken = purchase.getToken();
        purchaseTime = purchase.getPurchaseTime();
        signature = purchase.getSignature();
        // Number part only, e.g. "7.99" for a price of "$7.99"; the currency travels separately.
        price = skuDetails != null ? skuDetails.getPriceValue() : null;
        currency = skuDetails != null ? skuDetails.getPriceCurrencyCode() : null;
        runtime = subscriptionDetail != null ? subscriptionDetail.getRuntime() : null;
    }
}
