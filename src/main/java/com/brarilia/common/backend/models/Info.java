/*
 * Mutable device and purchase report that callers fill field by field before serialization. The
 * device methods pull values from DeviceInfo, StorageUtilities and GeneralUtility when they are
 * called, so the object holds a snapshot of that moment and not live data. The purchase and
 * account methods just store their arguments. The numeric and boolean fields are boxed types, so a
 * value never set stays null instead of defaulting to 0 or false.
 */
package com.brarilia.common.backend.models;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.authentication.models.EmailBreach;
import com.brarilia.common.utils.DeviceInfo;
import com.brarilia.common.utils.GeneralUtility;
import com.brarilia.common.utils.StorageUtilities;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Info implements GSONModel {

    @SerializedName("deviceModel")
    private String deviceModel;
    @SerializedName("deviceManufacturer")
    private String deviceManufacturer;
    @SerializedName("phoneNumber")
    private String phoneNumber;
    @SerializedName("versionNo")
    private String versionNo;
    @SerializedName("osVersion")
    private String osVersion;
    @SerializedName("locale")
    private String locale;
    @SerializedName("platform")
    private String platform;
    @SerializedName("registrationId")
    private String registrationId;
    @SerializedName("ssid")
    private String ssid;
    @SerializedName("latitude")
    private String latitude;
    @SerializedName("longitude")
    private String longitude;
    @SerializedName("accuracy")
    private String accuracy;
    @SerializedName("mobileNetworkCode")
    private String mobileNetworkCode;
    @SerializedName("mobileCountryCode")
    private String mobileCountryCode;
    @SerializedName("devAdmin")
    private String devAdmin;
    @SerializedName("locatorType")
    private String locatorType;
    @SerializedName("storageFreeSpace")
    private String storageFreeSpace;

    @SerializedName("statusCode")
    private String statusCode;
    @SerializedName("_checksum")
    private String _checksum;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("productId")
    private String productId;

    /**
     * Long rather than long, so an unset purchase time stays null and can be told apart from zero.
     */
    @SerializedName("purchaseTime")
    private Long purchaseTime;

    @SerializedName("orderId")
    private String orderId;

    /**
     * Integer rather than int, so it stays null until addPurchaseState is called.
     */
    @SerializedName("purchaseState")
    private Integer purchaseState;

    @SerializedName("purchaseToken")
    private String purchaseToken;

    @SerializedName("developerPayload")
    private String developerPayload;

    @SerializedName("price")
    private String price;

    @SerializedName("currency")
    private String currency;

    /**
     * Boxed so that "never set" remains distinguishable from a runtime of 0.
     */
    @SerializedName("runtime")
    private Integer runtime;

    @SerializedName("emailBreaches")
    private List<EmailBreach> emailBreaches;

    @SerializedName("emails")
    private String[] emails;

    @SerializedName("productAcronym")
    private String productAcronym;

    @SerializedName("purchaseType")
    private String purchaseType;

    @SerializedName("licenseType")
    private String licenseType;

    @SerializedName("subscriptionType")
    private String subscriptionType;

    /**
     * Tri-state: null when unset, otherwise true or false through setIsTest.
     */
    @SerializedName("isTest")
    private Boolean isTest;

    public Info() {

    }

    public void addGcmRegistrationId() {
    }

    public void addDeviceModel() {
        // "unknown" is handed to GeneralUtility.defaultString as the fallback for the model value
        // DeviceInfo reports. The manufacturer and phone-number methods below work the same way.
        this.deviceModel = GeneralUtility.defaultString(DeviceInfo.getDeviceModel(), "unknown");
    }

    public void addDeviceManufacturer() {
        this.deviceManufacturer = GeneralUtility.defaultString(DeviceInfo.getDeviceManufacturer(), "unknown");
    }

    public void addPhoneNumber(Context context) {
        this.phoneNumber = GeneralUtility.defaultString(DeviceInfo.getDevicePhoneNumber(context), "unknown");
    }

    public void addAppVersionNo(Context context) {
        // Takes the DeviceInfo value as it comes, with no "unknown" fallback, unlike the model,
        // manufacturer and phone-number methods.
        this.versionNo = DeviceInfo.getApplicationVersion(context);
    }

    public void addOsVersion() {
        this.osVersion = DeviceInfo.getOperatingSystemVersion();
    }

    /**
     * Makes a new DeviceInfo bound to the given context on every call. The instance is not kept,
     * and addSsid does the same.
     */
    public void addLocale(Context context) {
        DeviceInfo di = new DeviceInfo(context);
        this.locale = di.getLocale();
    }

    public void addPlatform() {
        // Hard-coded platform value. It reads no device state.
        this.platform = "android";
    }

    public void addSsid(Context context) {
        DeviceInfo di = new DeviceInfo(context);
        this.ssid = di.getSsid();
    }

    public void addMobileNetworkCode(Context context) {
        this.mobileNetworkCode = DeviceInfo.getDeviceSimOperatorNetworkCode(context);
    }

    public void addMobileCountryCode(Context context) {
        this.mobileCountryCode = DeviceInfo.getDeviceSimOperatorCountryCode(context);
    }

    public void addStatusCodeOk() {
        this.statusCode = "OK";
    }

    public void addDeviceAdminState(Context context) {
        this.devAdmin = DeviceInfo.getDeviceAdminState(context);
    }

    public void addStorageFreeSpace() {
        this.storageFreeSpace = StorageUtilities.getAvailableSpace();
    }

    public void addTrackingChecksum() {
        this._checksum = "";
    }

    /**
     * locatorType comes first in the parameter list, while the coordinates follow in latitude,
     * longitude, accuracy order. Callers must match that order, since every parameter is a String
     * and the compiler cannot catch a swap.
     */
    public void addLocationInfo(String locatorType, String latitude, String longitude,
                                String accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.locatorType = locatorType;

    }

    public void addOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void addPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void addProductId(String productId) {
        this.productId = productId;
    }

    /**
     * The primitive argument is autoboxed into the Long field, so after this call the field is
     * never null.
     */
    public void addPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    public void addPurchaseState(int purchaseState) {
        this.purchaseState = purchaseState;
    }

    public void addPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void addDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void addPrice(String price) {
        this.price = price;
    }

    public void addCurrency(String currency) {
        this.currency = currency;
    }

    public void addRuntime(int runtime) {
        this.runtime = runtime;
    }

    /**
     * Keeps a reference to the caller's list rather than copying it, so changes the caller makes
     * to that list later show up in this object.
     */
    public void addEmailBreaches(List<EmailBreach> emailBreaches) {
        this.emailBreaches = emailBreaches;
    }

    /**
     * Like addEmailBreaches, this stores the array reference itself.
     */
    public void addEmails(String[] emails) {
        this.emails = emails;
    }

    public void setProductAcronym(String productAcronym) {
        this.productAcronym = productAcronym;
    }

    public void addPurchaseType(String purchaseType) {
        this.purchaseType = purchaseType;
    }

    public void addLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    public void addSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    /**
     * May return null when setIsTest was never called, so unboxing the result straight into a
     * boolean can throw.
     */
    public Boolean getIsTest() {
        return isTest;
    }

    public void setIsTest(Boolean isTest) {
        this.isTest = isTest;
    }
}
