/*
 * Mutable request model that callers fill one field at a time before serialization. Each add or
 * set method either stores its argument or reads device and settings state through DeviceInfo and
 * Settings at the moment it is called. A field never touched keeps its Java default, which is null
 * for the strings and 0 for isAnonymous. The @SerializedName annotations fix the JSON keys, so
 * renaming a Java field does not change the wire format.
 */
package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.database.Settings;
import com.brarilia.common.security.HashGeneratorFactory;
import com.brarilia.common.utils.DeviceInfo;
import com.google.gson.annotations.SerializedName;

public class Id implements GSONModel {
    /**
     * These two values are the only ones addUidType writes into uidType, chosen by whether
     * DeviceInfo reports a tablet.
     */
    public static final String IS_PHONE = "imei";
    public static final String IS_TABLET = "hash";
    private static final String PURCHASE_TYPE_PRODUCTS = "products";

    @SerializedName("uid")
    private String uid;
    @SerializedName("uidType")
    private String uidType;
    @SerializedName("serial")
    private String serial;
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("commandId")
    private String commandId;
    @SerializedName("clientId")
    private String clientId;
    @SerializedName("token")
    private String token;
    @SerializedName("tokenType")
    private String tokenType;
    @SerializedName("email")
    private String email;
    @SerializedName("password")
    private String password;
    @SerializedName("imei")
    private String imei;
    @SerializedName("isAnonymous")
    private int isAnonymous;
    @SerializedName("purchaseToken")
    private String purchaseToken;
    @SerializedName("purchaseType")
    private String purchaseType;
    @SerializedName("productId")
    private String productId;
    @SerializedName("packageName")
    private String packageName;
    @SerializedName("partnerId")
    private String partnerId;
    @SerializedName("appId")
    private String appId;
    @SerializedName("oeDeviceId")
    private String oeDeviceId;

    public void addUid(String uid) {
        this.uid = uid;
    }

    /**
     * Decides on each call: a tablet yields "hash", anything else yields "imei".
     */
    public void addUidType(Context context) {
        this.uidType = DeviceInfo.isTablet(context) ? IS_TABLET : IS_PHONE;
    }

    public void addSerialNumber() {
        this.serial = DeviceInfo.getSerialNumber();
    }

    public void addDeviceId() {
        this.deviceId = Settings.readDeviceId();
    }

    public void addCommandId(String commandId) {
        this.commandId = commandId;
    }

    public void addClientId(String clientId) {
        this.clientId = clientId;
    }

    public void addToken(String token) {
        this.token = token;
    }

    public void addTokenType(String type) {
        this.tokenType = type;
    }

    /**
     * Only a non-null password is hashed with the shared MD5 generator, and the plain text is
     * never stored. Given null, the password field keeps whatever value it already had. The email
     * is always overwritten, even with null.
     */
    public void addLoginInfo(String email, String password) {
        this.email = email;
        if (password != null) {
            this.password = HashGeneratorFactory.getMd5GeneratorSingleton().getHash(password);
        }
    }

    public void addEmail(String email) {
        this.email = email;
    }

    public void addIMEI(Context context) {
        this.imei = DeviceInfo.getIMEI(context);
    }

    /**
     * Encodes the flag as 1 or 0. Because the field is a primitive int, an object on which this
     * was never called still carries 0, which reads the same as false.
     */
    public void addIsAnonymous(boolean status) {
        this.isAnonymous = status ? 1 : 0;
    }

    /**
     * Overwrites any email set earlier by addLoginInfo or addEmail, and always sets purchaseType
     * to "products".
     */
    public void addPurchaseInfo(String email, String purchaseToken, String productId) {
        this.email = email;
        this.purchaseToken = purchaseToken;
        this.purchaseType = PURCHASE_TYPE_PRODUCTS;
        this.productId = productId;
    }

    /**
     * Reads the package name from the application context, so any Context of the app gives the
     * same value. A null context throws.
     */
    public void setPackageName(Context context) {
        this.packageName = context.getApplicationContext().getPackageName();
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPartner(String partnerId) {
        this.partnerId = partnerId;
    }
}
