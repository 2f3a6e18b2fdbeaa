/*
 * Builds an access token by joining a uuid, the stored device id and the SHA-1 hex digest of the
 * hardware id. It returns null when the uuid or hardware id is empty.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brarilia.common.database.Settings;
import com.brarilia.common.id.HardwareId;

/**
 * Utility class to calculate access token
 */
public class AccessTokenUtil {

    public static String generateToken(Context context, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }

        String hardwareId = HardwareId.get(context);
        if (TextUtils.isEmpty(hardwareId)) {
            return null;
        }

        return generateToken(uuid, hardwareId, Settings.readDeviceId());
    }

    public static String generateToken(String uuid, String hardwareId, String deviceId) {
        // For uuid "u1" and deviceId "d7", the result is "a-u1-d7-" followed by the 40 lowercase
        // hex characters of the hardware id's SHA-1.
        return String.format("a-%s-%s-%s", uuid, deviceId, HashUtility.sha1(hardwareId));
    }

}
