/*
 * Opens the same private preferences file by name on each call and reads or writes one key. Writes
 * use apply, so they show in reads at once and reach disk in the background. Reading a key with a
 * getter of a type other than the one stored throws ClassCastException.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the library's own preferences file, so clear() wipes only what was written here.
 */
public class SharedPreferencesUtilities {
    private static final String PREFS_NAME = "brarilia_common_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPrefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * An absent key reads as 0.
     */
    public static long getLong(Context context, String key) {
        return getLong(context, key, 0);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPrefs(context).getLong(key, defValue);
    }

    /**
     * The same key stores one value of one type; a later put of another type replaces it.
     */
    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    /**
     * Removing an absent key has no effect.
     */
    public static void remove(Context context, String key) {
        getPrefs(context).edit().remove(key).apply();
    }

    /**
     * Only this library's file is emptied. Values written through any other preferences file are
     * kept.
     */
    public static void clear(Context context) {
        getPrefs(context).edit().clear().apply();
    }
}
