/*
 * Keeps typed values in one private SharedPreferences file, opened in the constructor, through
 * paired setters and getters. Every setter writes with apply(). Every getter except getString
 * catches any exception, logs it, and returns 0 or false instead of the caller's default. Doubles
 * have no native preference type, so they are stored as strings and parsed back.
 */
package com.talretor.securebrowser.helpers.sharedpref;

import android.content.Context;
import android.content.SharedPreferences;

import com.talretor.securebrowser.helpers.logger.Logger;

class Pref {
    private static final String TAG = Pref.class.getSimpleName();
    /**
     * Field initializers run before the constructor body, so the file name is already set when
     * getSharedPreferences is called. Every instance opens the same file.
     */
    private String prefName = "cel";

    private SharedPreferences sp;
    private Context mContext;

    public Pref(Context context) {
        this.sp = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        this.mContext = context;
    }

    public SharedPreferences getSp() {
        return sp;
    }

    protected void setString(String key, String value) {
        // apply() makes the value readable right away from memory and writes it to disk in the
        // background.
        sp.edit().putString(key, value).apply();
    }

    protected String getString(String key, String defualValue) {
        return sp.getString(key, defualValue);
    }

    protected void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    protected boolean getBoolean(String key, boolean defValue) {
        boolean result;
        try {
            result = sp.getBoolean(key, defValue);
        } catch (Exception e) {
            Logger.logE(TAG, "Exception in getBoolean()");
            result = false;
        }
        return result;
    }

    protected void setFloat(String key, float value) {
        sp.edit().putFloat(key, value).apply();
    }

    protected float getFloat(String key, float defaultValue) {
        float result;
        try {
            result = sp.getFloat(key, defaultValue);
        } catch (Exception e) {
            Logger.logE(TAG, "Exception in getFload()");
            result = 0;
        }
        return result;
    }

    protected void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    protected int getInt(String key, int defValue) {
        int result;
        try {
            result = sp.getInt(key, defValue);
        } catch (Exception e) {
            Logger.logE(TAG, "Exception in getInt()");
            result = 0;
        }
        return result;
    }

    protected void setDouble(String key, double value) {
        // Storing the decimal text means that setDouble(k, 2.5) saves "2.5" and getDouble returns
        // 2.5.
        sp.edit().putString(key, Double.toString(value)).apply();
    }

    protected double getDouble(String key, double defValue) {
        double result;
        try {
            // A missing key parses the default's own text back, giving defValue. Text stored under
            // the key through setString that is not a number makes parseDouble throw, so the
            // result is 0.
            result = Double.parseDouble(sp.getString(key, Double.toString(defValue)));
        } catch (Exception e) {
            Logger.logE(TAG, "Exception in getDouble()");
            result = 0;
        }
        return result;
    }

    protected void setLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    protected long getLong(String key, long defValue) {
        long result;
        try {
            result = sp.getLong(key, defValue);
        } catch (Exception e) {
            Logger.logE(TAG, "Exception in getLong()");
            result = 0;
        }
        return result;
    }

    /**
     * After removal, each getter returns the default passed to it for this key.
     */
    public void clearPrefKey(String key) {
        SharedPreferences.Editor ed = sp.edit();
        ed.remove(key);
        ed.apply();
    }

    public void clearPref() {
        SharedPreferences.Editor ed = sp.edit();
        // Removes every key in this file, not only those set through this class.
        ed.clear();
        ed.apply();
    }
}
