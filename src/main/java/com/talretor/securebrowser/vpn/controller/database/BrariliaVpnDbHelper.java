/*
 * Creates the TalretorVpn.db SQLite file through SQLiteOpenHelper, which calls onCreate to build
 * the server table when the file does not exist yet.
 */
package com.talretor.securebrowser.vpn.controller.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Owns TalretorVpn.db and its single server table.
 */
public class BrariliaVpnDbHelper extends SQLiteOpenHelper {

    /**
     * SQLiteOpenHelper calls onUpgrade when this number rises above the version stored in the
     * file.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "TalretorVpn.db";

    public static final String TABLE_SERVER = "server";
    public static final String COL_SERVER_UUID = "uuid";
    public static final String COL_SERVER_NAME = "name";
    public static final String COL_SERVER_HOST = "host";
    public static final String COL_SERVER_PORT = "port";
    public static final String COL_SERVER_PROTOCOL = "protocol";
    public static final String COL_SERVER_REGION = "region";

    /**
     * _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so it is the id that insert returns.
     * Every other column, port included, is stored as TEXT, and uuid stays null until
     * updateServerVpnUuid fills it.
     */
    private static final String TABLE_CREATE_SERVER =
            "CREATE TABLE " + TABLE_SERVER + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    COL_SERVER_UUID + " TEXT," +
                    COL_SERVER_HOST + " TEXT," +
                    COL_SERVER_PORT + " TEXT," +
                    COL_SERVER_NAME + " TEXT," +
                    COL_SERVER_REGION + " TEXT," +
                    COL_SERVER_PROTOCOL + " TEXT" + ")";

    public BrariliaVpnDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(BrariliaVpnDbHelper.TABLE_CREATE_SERVER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}
