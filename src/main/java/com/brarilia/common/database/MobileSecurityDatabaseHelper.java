/*
 * Creates and upgrades the settings database file and offers table checks and drops on a
 * connection passed in by the caller. onCreate always builds the settings table through
 * Settings.init before handing the new database to the optional CustomInitialization callback,
 * while onUpgrade only forwards to that callback. The table methods take the SQLiteDatabase as an
 * argument, so they work on whatever connection the caller opened. They log SQLite errors and
 * report them as false instead of throwing.
 */
package com.brarilia.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brarilia.common.utils.PackageUtilities;

import java.util.ArrayList;

/**
 * Open helper for the internal settings database, used by SecureDB.
 * @see com.brarilia.common.database.Settings
 **/
public class MobileSecurityDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = MobileSecurityDatabaseHelper.class.getSimpleName();

    /**
     * Optional callbacks for extra setup; when null, only the settings table is created and
     * upgrades do nothing.
     */
    private CustomInitialization mCustomInit;

    public MobileSecurityDatabaseHelper(Context context, String dbName, CustomInitialization customInit) {
        // Uses PackageUtilities.getVersionCode as the schema version, so SQLiteOpenHelper calls
        // onUpgrade when that value is higher than the one stored in the file.
        this(context, dbName, null, PackageUtilities.getVersionCode(context), customInit);
    }

    public MobileSecurityDatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version, CustomInitialization customInit) {
        super(context, dbName, factory, version);
        mCustomInit = customInit;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The settings table is made first, so the callback can already write rows into it.
        Settings.init(db);
        if(mCustomInit != null) {
            mCustomInit.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(mCustomInit != null) {
            mCustomInit.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public boolean isTableExists(String tableName, SQLiteDatabase db) {
        boolean tableExists = false;
        if(tableName == null) {
            return false;
        }
        // ifnull turns the no-row case into an empty string, so the query always yields one value
        // and an empty result means the table is absent.
        final String statementTemplate = "select ifnull((" +
                "SELECT name FROM sqlite_master " +
                "WHERE type='table' AND name=?)," +
                " '')";

        try {
            String result = DatabaseUtils.stringForQuery(db, statementTemplate,
                    new String[] {tableName});
            tableExists = (result != null && result.length() > 0);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to check table existance in database", e);
        }

        return tableExists;
    }

    public boolean tryDeleteDatabaseTable(String tableName, SQLiteDatabase db) {
        boolean tableRemoved = false;
        try {
            final String statementTemplate = "DROP TABLE IF EXISTS ";
            // The table name is appended as it is, since SQLite cannot bind identifiers as
            // parameters; success is then confirmed by checking that the table is gone.
            db.execSQL(statementTemplate + tableName);
            tableRemoved = !isTableExists(tableName, db);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to delete table (" + tableName + ") from database", e);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to delete table (" + tableName + ") from database", e);
        }
        return tableRemoved;
    }

    public boolean tryDeleteAllDatabaseTables(SQLiteDatabase db) {
        boolean tablesRemoved = false;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
            if (cursor != null && cursor.moveToFirst()) {
                // Set to true only once at least one table is listed, so a database with no tables
                // returns false.
                tablesRemoved = true;
                ArrayList<String> results = new ArrayList<>();
                int columnIndex = cursor.getColumnIndex("name");
                do {
                    results.add(cursor.getString(columnIndex));
                } while (cursor.moveToNext());

                // Names are gathered before any drop so the cursor over sqlite_master is fully
                // read first; one failed drop turns the result false while the remaining tables
                // are still tried.
                for (String table : results) {
                    tablesRemoved &= tryDeleteDatabaseTable(table, db);
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to delete all tables in database", e);
            tablesRemoved = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tablesRemoved;
    }

    public interface CustomInitialization {
        public void onCreate(SQLiteDatabase db);
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
