/*
 * Builds the JSON request bodies sent to the backend for devices, licenses, subscriptions and
 * social login. Most builders return {"data": {"attributes": {...}}}, with some extra keys beside
 * "attributes". The device and license builders first check that both HardwareId and the device IP
 * from NativeHelper are non-empty. If either is empty they return an empty object. A single shared
 * instance is reached through getInstance. JSONException is caught and printed inside each
 * builder, so the object built so far is returned.
 */
package com.talretor.securebrowser.vpn.controller;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brarilia.common.id.HardwareId;
import com.solvario.sociallogin.socialLogin.models.SocialUserProfile;
import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.helpers.JsonConstans;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.utils.PurchaseHelper;
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCreater extends JsonConstans {
    private static final String CANCEL = "cancel";
    private static final String RENEW = "renew";

    /**
     * The holder class is loaded only on the first call, and class initialization makes that one
     * creation happen once even across threads.
     */
    public static JsonCreater getInstance() {
        return JsonCreaterHolder.Innstance;
    }

    public JSONObject getCreateDeviceObject(Context context) {
        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();

        // HardwareId.get is called here and again for "device_id", so both calls must give the
        // same value for the check to cover what is sent.
        if (!TextUtils.isEmpty(HardwareId.get(context)) && !TextUtils.isEmpty(NativeHelper.getInstnace().getIpAddressOfDevice())) {

            try {
                attributes.put("device_name", Build.MODEL);
                attributes.put("device_id", HardwareId.get(context));
                attributes.put("type", "android");
                attributes.put("ip_address", NativeHelper.getInstnace().getIpAddressOfDevice());

                dataJson.put("attributes", attributes); // it is in  data json object
                mainJSonObject.put("data", dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mainJSonObject;
    }

       public JSONObject getUpdateDeviceJson(Context context, String deviceName, String deviceStatus, String ipAddress) {
        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();


        // The guard checks the device's own IP, but the "ip_address" sent is the ipAddress
        // argument. Empty name, IP or status arguments are left out, while "type" is always
        // "android".
        if (!TextUtils.isEmpty(HardwareId.get(context)) && !TextUtils.isEmpty(NativeHelper.getInstnace().getIpAddressOfDevice())) {
        try {
            if(!TextUtils.isEmpty(deviceName))
            attributes.put("device_name", deviceName);
            if(!TextUtils.isEmpty(ipAddress))
            attributes.put("ip_address", ipAddress);
            if(!TextUtils.isEmpty(deviceStatus))
            attributes.put("status", deviceStatus);
            attributes.put("type", "android");

            dataJson.put("attributes", attributes);
            mainJSonObject.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }}
        return mainJSonObject;
    }

    public JSONObject getUpdateLicenceJson(Context context) {
        // The license type follows the local paid state, for example "paid" when
        // TrafficController.isPaid() is true and "registered" otherwise.
        String type = TrafficController.getInstance(context).isPaid() ? "paid" : "registered";

        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();

        if (!TextUtils.isEmpty(HardwareId.get(context)) && !TextUtils.isEmpty(NativeHelper.getInstnace().getIpAddressOfDevice())) {
            try {
                attributes.put("type", type);

                dataJson.put("attributes", attributes);
                // "device_type" sits in "data" next to "attributes", not inside it.
                dataJson.put("device_type", "android");
                mainJSonObject.put("data", dataJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mainJSonObject;
    }

    public JSONObject getUpdateLicenceJson(Context context, byte deviceType, String expirationDate, String licenseType, boolean isSubscribed) {
        // device type 1 covers desktop and android
        String deviceTypeStr = "android";
        // Only 1 maps to "all"; 0 and any other value, for example 2, keep "android".
        if (deviceType != 0)
            if (deviceType == 1)
                deviceTypeStr = "all";

        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();

        if (!TextUtils.isEmpty(HardwareId.get(context)) && !TextUtils.isEmpty(NativeHelper.getInstnace().getIpAddressOfDevice())) {

            try {
                // With org.json, putting a null value removes the key, so a null expirationDate or
                // licenseType leaves that field out of the request.
                attributes.put("expiration_date", expirationDate);
                attributes.put("subscription", isSubscribed);
                attributes.put("type", licenseType);

                dataJson.put("attributes", attributes);
                dataJson.put("device_type", deviceTypeStr);
                mainJSonObject.put("data", dataJson);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mainJSonObject;
    }

    public JSONObject getCreateSubscription(Purchase purchase, String type) {
        // A positive expiry from the purchase is formatted directly. Otherwise PurchaseHelper
        // derives the expiry from the purchase.
        String expireTime = purchase.getmExpiryTimeMillis() > 0 ? DateHelper.getInstnace().getServerFormatDate(purchase.getmExpiryTimeMillis()) : PurchaseHelper.getExpireTime(purchase);


        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("transaction_id", purchase.getToken());
            // A first purchase uses its own token as parent, so later renewals can link back to it
            // through getRenewSubscription's oldParentToken.
            attributes.put("parent_transaction_id", purchase.getToken());
            attributes.put("name", type);
            attributes.put("device_type", PurchaseHelper.getDeviceType(purchase));
            attributes.put("source", "google");
            attributes.put("expires_at", expireTime);
            attributes.put("created_at", DateHelper.getInstnace().getServerFormatDate(purchase.getPurchaseTime()));
            attributes.put("plan_interval", PurchaseHelper.getExpireInterval(purchase));
            attributes.put("amount", PurchaseHelper.getPurchaseAmount(purchase));

            dataJson.put("attributes", attributes);
            mainJSonObject.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainJSonObject;
    }

    public JSONObject getPromoSubs(String comp_flg, String expireTime, String type) {
        // Built from type, comp_flg and the current millis, e.g. type "monthly", comp_flg "A1" at
        // 5000 ms gives "sub_monthly_A1_5000". It also serves as its own parent id.
        String transactionId = "sub_" + type + "_" + comp_flg + "_" + System.currentTimeMillis();

        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();
        try {


            attributes.put("transaction_id", transactionId);
            attributes.put("parent_transaction_id", transactionId);
            attributes.put("name", type);
            attributes.put("device_type", "all");
            attributes.put("source", "google");
            attributes.put("expires_at", expireTime);
            attributes.put("created_at", PromoHelper.Companion.getInstance().getCurrentDateStr());
            attributes.put("plan_interval", "promo");
            attributes.put("amount", 0);
            attributes.put("comp_flg", comp_flg);

            dataJson.put("attributes", attributes);
            mainJSonObject.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Logs the same request three times: the whole body, then the attributes and the data
        // level separately.
        Logger.logD("requestOfPromoSubscriptionParent", mainJSonObject.toString());
        Logger.logD("requestOfPromoSubscriptionAtribute", attributes.toString());
        Logger.logD("requestOfPromoSubscriptiondata", dataJson.toString());

        return mainJSonObject;
    }


    public JSONObject getRenewSubscription(String data, String oldParentToken, String type, SubscriptionPurchase purchase) {
        // Starts from the store-reported expiry and is replaced below when isMoreThanDaysDiff(25,
        // …) reports that the expiry is not more than 25 days off.
        String expireTime = DateHelper.getInstnace().getServerFormatDate(purchase.getExpiryTimeMillis());

        // fall back to an expiry computed from now when the reported one is not far enough ahead
        if (!DateHelper.getInstnace().isMoreThanDaysDiff(25, purchase.getExpiryTimeMillis(), "")) {
            expireTime = PurchaseHelper.getExpireTime(data, System.currentTimeMillis());
        }


        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();
        try {
            // The renewal gets its own order id as transaction id, while parent_transaction_id
            // carries the chain's original token.
            attributes.put("transaction_id", purchase.getOrderId());
            attributes.put("parent_transaction_id", oldParentToken);
            // Sent as the string "true", not a JSON boolean.
            attributes.put("renewal_flg", "true");
            attributes.put("name", type);
            // Device type, plan interval and amount come from the data string, not from the
            // SubscriptionPurchase; only dates and order id come from the purchase.
            attributes.put("device_type", PurchaseHelper.getDeviceType(data));
            attributes.put("source", "google");
            attributes.put("expires_at", expireTime);
            attributes.put("created_at", DateHelper.getInstnace().getServerFormatDate(purchase.getStartTimeMillis()));
            attributes.put("plan_interval", PurchaseHelper.getExpireInterval(data));
            attributes.put("amount", PurchaseHelper.getPurchaseAmount(data));


            dataJson.put("attributes", attributes);
            mainJSonObject.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainJSonObject;
    }

    public JSONObject getUpdateSubscription(SubscriptionPurchase purchase, boolean isCanceled) {
        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();
        try {

            // A cancel body holds only "action". A renew body adds start and expiry, formatted by
            // PurchaseHelper rather than DateHelper. The purchase is read only in the renew
            // branch.
            if(isCanceled) {
                dataJson.put("action", CANCEL);
                mainJSonObject.put("data", dataJson);
            }else {

                dataJson.put("action", RENEW);
                attributes.put("renewed_at", PurchaseHelper.getServerFormatDate(purchase.getStartTimeMillis()));
                attributes.put("expires_at", PurchaseHelper.getServerFormatDate(purchase.getExpiryTimeMillis()));

                dataJson.put("attributes", attributes);
                mainJSonObject.put("data", dataJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainJSonObject;
    }

    // returns the inner data object rather than the wrapper
    public JSONObject getSocialToken(SocialUserProfile profile) {
        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("token_id", profile.getToken_id());
            // The key is the social type name itself, with the social id as value, so the field
            // name changes per provider.
            attributes.put(profile.getSocialType(), profile.getSocialId());
            dataJson.put("client_id", "YOUR_CLIENT_ID");
            dataJson.put("client_secret", "YOUR_CLIENT_SECRET");
            dataJson.put("attributes", attributes);
            mainJSonObject.put("data", dataJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataJson;
    }

    public JSONObject getSocialRegisterRequest(SocialUserProfile profile) {
        JSONObject mainJSonObject = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("first_name", profile.getFirstName());
            attributes.put("last_name", profile.getLastName());
            attributes.put("email", profile.getEmail());
            attributes.put("email_verified", profile.getEmailVerified());
            attributes.put("source", "android");
            attributes.put(profile.getSocialType(), profile.getSocialId());
            dataJson.put("client_id", "YOUR_CLIENT_ID");
            dataJson.put("client_secret", "YOUR_CLIENT_SECRET");
            dataJson.put("attributes", attributes);
            mainJSonObject.put("data", dataJson);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike getSocialToken, this returns the outer object with "data" around the client
        // fields and attributes.
        return mainJSonObject;
    }

    /**
     * A flat {"key": apiKey} object with no "data" envelope.
     */
    public JSONObject getNeverBounceRequest(String apiKey){
        JSONObject mainJSonObject = new JSONObject();
        try {
            mainJSonObject.put("key", apiKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mainJSonObject;
    }

    private static final class JsonCreaterHolder {
        private static final JsonCreater Innstance = new JsonCreater();
    }
}
