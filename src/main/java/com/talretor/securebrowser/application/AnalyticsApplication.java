package com.talretor.securebrowser.application;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talretor.securebrowser.Database.DataBaseOpenHelper;
import com.talretor.securebrowser.helpers.logger.Logger;

import webHistoryDatabase.DaoMaster;
import webHistoryDatabase.DaoSession;

/**
 * Application base: starts the debug file logger, opens the browser database (upgrading it
 * through DataBaseOpenHelper) and reports screens and events to analytics.
 */
public class AnalyticsApplication extends Application {
    private static final String DATABASE_NAME = "webhistory-db";
    private static final String EVENT_SCREEN_VIEW = "screen_view";
    private static final String PARAM_SCREEN_NAME = "screen_name";
    private static final String PARAM_CATEGORY = "category";
    /** Analytics event names: letters, digits and underscores, at most 40 characters. */
    private static final int MAX_EVENT_NAME_LENGTH = 40;

    public static DaoSession daoSession;

    private DataBaseOpenHelper openHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger thread can be started once per process.
        if (Logger.getInstance().getState() == Thread.State.NEW) {
            Logger.getInstance().start();
        }
        openHelper = new DataBaseOpenHelper(this, DATABASE_NAME);
        daoSession = new DaoMaster(openHelper.getWritableDb()).newSession();
    }

    /** Reports that the named screen is shown. */
    public void setTrcakerName(String screenName) {
        Bundle params = new Bundle();
        params.putString(PARAM_SCREEN_NAME, screenName);
        FirebaseAnalytics.getInstance(this).logEvent(EVENT_SCREEN_VIEW, params);
    }

    /** Reports an event; the category may be empty. */
    public void setEventTrack(String category, String name) {
        Bundle params = new Bundle();
        params.putString(PARAM_CATEGORY, category);
        FirebaseAnalytics.getInstance(this).logEvent(toEventName(name), params);
    }

    private static String toEventName(String name) {
        String eventName = name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9_]+", "_");
        if (eventName.isEmpty() || !Character.isLetter(eventName.charAt(0))) {
            eventName = "event_" + eventName;
        }
        return eventName.length() > MAX_EVENT_NAME_LENGTH ? eventName.substring(0, MAX_EVENT_NAME_LENGTH) : eventName;
    }
}
