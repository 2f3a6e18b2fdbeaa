package com.brarilia.common.id;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.brarilia.common.utils.HashUtility;
import com.brarilia.common.utils.SharedPreferencesUtilities;

import java.util.UUID;

/**
 * Identity of this installation on this device. get() is made once and kept in the library
 * preferences ("pref_device_id", with its source in "pref_device_id_type"); getSalt() is derived
 * from the device each time, so it stays the same when the preferences are cleared.
 */
public class HardwareId {
    private static final String PREF_DEVICE_ID = "pref_device_id";
    private static final String PREF_DEVICE_ID_TYPE = "pref_device_id_type";
    private static final String TYPE_ANDROID_ID = "android_id";
    private static final String TYPE_RANDOM = "random";
    // A value some devices return for every unit; it identifies nothing.
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    /**
     * Never null or empty.
     */
    public static synchronized String get(Context context) {
        String id = SharedPreferencesUtilities.getString(context, PREF_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            String androidId = getAndroidId(context);
            String type;
            if (androidId != null) {
                id = HashUtility.sha1(androidId + context.getPackageName());
                type = TYPE_ANDROID_ID;
            } else {
                id = HashUtility.sha1(UUID.randomUUID().toString());
                type = TYPE_RANDOM;
            }
            SharedPreferencesUtilities.putString(context, PREF_DEVICE_ID, id);
            SharedPreferencesUtilities.putString(context, PREF_DEVICE_ID_TYPE, type);
        }
        return id;
    }

    /**
     * Never null; the same on every call on this device.
     */
    public static String getSalt(Context context) {
        String androidId = getAndroidId(context);
        String source = androidId != null ? androidId : Build.FINGERPRINT + Build.MANUFACTURER + Build.MODEL;
        return HashUtility.sha256(source + context.getPackageName());
    }

    private static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId) || BROKEN_ANDROID_ID.equals(androidId)) {
            return null;
        }
        return androidId;
    }
}
