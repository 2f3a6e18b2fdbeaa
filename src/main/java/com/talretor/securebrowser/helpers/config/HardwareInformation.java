/*
 * Collects device and OS identification (Android ID, time zone, platform, an emulator guess and
 * the Build fields) into one JSONObject whose values are all strings or booleans. initialize
 * stores the Android ID in the static uuid field, then builds the object with execute and passes
 * its text to Logger.logE. execute reads uuid but does not set it, so initialize has to run before
 * execute for the ID to appear. Most getters return a Build constant directly.
 */
package com.talretor.securebrowser.helpers.config;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.talretor.securebrowser.helpers.logger.Logger;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareInformation {

    /**
     * uuid is static, so all instances share it; initialize writes it and execute reads it.
     */
    public static String uuid, platform;
    private static final String AMAZON_PLATFORM = "amazon-fireos";
    private static final String ANDROID_PLATFORM = "Android";
    private static final String AMAZON_DEVICE = "Amazon";
    public static final String TAG = "HardwareInformation";

    public void initialize(Context context) {
        // This must happen before execute, which puts the current uuid value into the JSON.
        uuid = HardwareInformation.getUuid(context);

        try {
            // The JSON is only logged here and is not kept, so later callers have to call execute
            // again.
            Logger.logE("Sam Porter ", execute().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public JSONObject execute() throws JSONException {
        JSONObject object = new JSONObject();

        // With org.json on Android, putting a null value removes the key, so a null uuid means no
        // "uuid" entry.
        object.put("uuid", uuid);
        object.put("timeZoneId", getTimeZoneID());
        object.put("platform", getPlatform());
        object.put("isVirtual", isVirtual());

        //buildProduct
        object.put("buildProduct", getProductName());

        //buildModel
        object.put("buildModel", getModel());

        // buildManufacturer
        object.put("buildManufacturer", getManufacturer());

        //buildSerial
        object.put("buildSerial", getSerial());

        //buildBoard
        object.put("buildBoard", getBoard());

        //buildBrand
        object.put("buildBrand", getBrand());

        //buildHost
        object.put("buildHost", getHost());

        //buildFingerprint
        object.put("buildFingerprint", getFingerprint());

        //buildId
        object.put("buildId", getId());

        //buildType
        object.put("buildType", getType());

        //buildUser
        object.put("buildUser", getUser());

        //buildVersionRelease
        object.put("buildVersionRelease", getOSVersionRelease());

        //buildVersionBase
        object.put("buildVersionBase",  getOSVersionBase());

        //buildVersionIncremental
        object.put("buildVersionIncremental",  getOSVersionIncremental());

        //buildVersionSDK
        object.put("buildVersionSDK",  getOSVersionSDK());


        return object;
    }

    public String getPlatform() {

        // Exact match on the manufacturer: "Amazon" gives "amazon-fireos", while any other value,
        // even "amazon", gives "Android".
        if (isAmazonDevice()) {
            return AMAZON_PLATFORM;
        } else {
            return ANDROID_PLATFORM;
        }
    }


    public static String getUuid(Context context) {
        // Since Android 8 this ID differs per app signing key and user, so other apps on the same
        // device see a different value.
        return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public String getTimeZoneID() {
        // Returns a zone ID such as "Europe/Berlin", not an offset like "+01:00".
        return TimeZone.getDefault().getID();
    }


    public String getModel() {
        return Build.MODEL;
    }


    public String getProductName() {
        return Build.PRODUCT;
    }


    public String getManufacturer() {
        return Build.MANUFACTURER;
    }


    public String getSerial() {
        return Build.SERIAL;
    }


    public String getBoard() {
        return Build.BOARD;
    }


    public String getBrand() {
        return Build.BRAND;
    }


    public String getHost() {
        return Build.HOST;
    }


    public String getFingerprint() {
        return Build.FINGERPRINT;
    }


    public String getId() {
        return Build.ID;
    }


    public String getType() {
        return Build.TYPE;
    }

    public String getUser() {
        return Build.USER;
    }


    public String getOSVersionRelease() {
        return Build.VERSION.RELEASE;
    }

    public String getOSVersionBase() {
        return Build.VERSION.BASE_OS;
    }


    public String getOSVersionIncremental() {
        return Build.VERSION.INCREMENTAL;
    }


    public String getOSVersionSDK() {
        // SDK_INT is an int and is turned into text so every buildVersion value is a string, e.g.
        // 33 becomes "33".
        return String.valueOf(Build.VERSION.SDK_INT);
    }


    public boolean isAmazonDevice() {

        if (android.os.Build.MANUFACTURER.equals(AMAZON_DEVICE))
            return true;


        return false;
    }


    public boolean isVirtual() {
        // A case-sensitive substring test, e.g. a product of "sdk_gphone_x86" gives true.
        return Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk");
    }

}
