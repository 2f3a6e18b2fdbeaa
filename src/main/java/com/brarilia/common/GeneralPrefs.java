package com.brarilia.common;

import android.content.Context;

import com.brarilia.common.database.Settings;
import com.brarilia.common.utils.SharedPreferencesUtilities;

/**
 * Values the library keeps for the hosting app: the app id in the library preferences, the account
 * e-mail and password in the encrypted settings store (SecureDB must be initialized).
 */
public class GeneralPrefs {
    private static final String PREF_APP_ID = "pref_app_id";

    public static void setAppId(Context context, String appId) {
        SharedPreferencesUtilities.putString(context, PREF_APP_ID, appId);
    }

    public static void setEmailId(Context context, String email) {
        Settings.writeEmail(email);
    }

    public static void setPassword(Context context, String password) {
        Settings.writePassword(password);
    }
}
