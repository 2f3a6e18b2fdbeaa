package com.talretor.securebrowser.custom_exceptions;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports failed server calls as non-fatals: the exception class named by the caller (one of this package) carries
 * the URL, the caller's texts and the recent events of EventsListHelper.
 */
public class CustomExceptionConfig {
    private static final String TAG = CustomExceptionConfig.class.getSimpleName();
    private static CustomExceptionConfig instance;

    public static synchronized CustomExceptionConfig getInstance() {
        if (instance == null) {
            instance = new CustomExceptionConfig();
        }
        return instance;
    }

    public void logException(String url, String info, String error, String exceptionClass) {
        JSONObject details = details(url);
        put(details, "info", info);
        put(details, "error", error);
        report(create(exceptionClass, details.toString()));
    }

    public void logException(String url, String error, JSONObject body, String exceptionClass) {
        JSONObject details = details(url);
        put(details, "error", error);
        put(details, "body", body);
        report(create(exceptionClass, details.toString()));
    }

    void report(Exception exception) {
        Log.e(TAG, exception.toString());
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    private JSONObject details(String url) {
        JSONObject details = new JSONObject();
        put(details, "url", url);
        put(details, "events", EventsListHelper.Companion.getInstance().getJson());
        return details;
    }

    private void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /** An instance of the named exception class of this package, or a plain Exception naming it. */
    private Exception create(String exceptionClass, String message) {
        try {
            return (Exception) Class.forName(CustomExceptionConfig.class.getPackage().getName() + "." + exceptionClass)
                    .getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException | ClassCastException e) {
            return new Exception(exceptionClass + ": " + message);
        }
    }
}
