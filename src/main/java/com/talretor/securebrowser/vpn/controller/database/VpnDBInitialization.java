/*
 * Both callbacks of the CustomInitialization hook are empty, so creating or upgrading the shared
 * database through them changes nothing here.
 */
package com.talretor.securebrowser.vpn.controller.database;

import android.database.sqlite.SQLiteDatabase;

import com.brarilia.common.database.MobileSecurityDatabaseHelper;

public class VpnDBInitialization implements MobileSecurityDatabaseHelper.CustomInitialization {
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
