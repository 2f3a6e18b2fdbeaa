/*
 * Owns the app's single SQLite settings database, holding one row per key in tables described by
 * ITableDefinition, with values encrypted by EncryptionProvider under their setting key. init must
 * run first: it builds the helper, initializes EncryptionProvider with the salt, and only then
 * loads or creates the random seed through this instance. Reads fall back to a default when a row
 * is missing or unreadable, and a value that fails to decrypt sends a local RESET_APP_MESSAGE
 * broadcast. getDatabase opens the connection lazily and reopens it whenever it was closed.
 */
package com.brarilia.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.id.HardwareId;

import java.io.File;

public class MobileSecurityDatabase {

    public static final String RESET_APP_MESSAGE = "com.brarilia.common.RESET_APP";
    private static final String TAG = MobileSecurityDatabase.class.getSimpleName();
    private static final String DATABASE_NAME = "MobileSecurityDb";
    private static MobileSecurityDatabase INSTANCE;
    private final EncryptionProvider mEncryptionProvider;
    private final MobileSecurityDatabaseHelper mMobileSecurityDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private final Context mContext;

    private MobileSecurityDatabase(Context context, String salt,
                                   MobileSecurityDatabaseHelper.CustomInitialization customInitialization) {
        mContext = context.getApplicationContext();
        mMobileSecurityDatabaseHelper = new MobileSecurityDatabaseHelper(mContext, DATABASE_NAME, customInitialization);
        // Creating the provider here replaces any earlier EncryptionProvider singleton, so every
        // init also drops the cached key.
        mEncryptionProvider = EncryptionProvider.init(salt);
    }

    public static void init(Context context, String salt,
                            MobileSecurityDatabaseHelper.CustomInitialization customInitialization) {
        Log.d(TAG, "init");
        // INSTANCE must be set before initSeed, because initSeed reaches the database through
        // getInstance.
        INSTANCE = new MobileSecurityDatabase(context, salt, customInitialization);
        EncryptionProvider.initSeed();
    }

    public static void init(Context context, MobileSecurityDatabaseHelper.CustomInitialization customInitialization) {
        // Uses the salt from HardwareId.getSalt for this device.
        init(context, HardwareId.getSalt(context), customInitialization);
    }

    public static synchronized MobileSecurityDatabase getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }
        return INSTANCE;
    }

    public synchronized boolean isOpen() {
        return mDatabase.isOpen();
    }

    public static void createColumn(SQLiteDatabase db, ITableDefinition tableDefinition, String settingKey,
                                    String value) {
        createColumn(db, tableDefinition, settingKey, value, true);
    }

    public static void createColumn(SQLiteDatabase db, ITableDefinition tableDefinition, String settingKey,
                                    String value, boolean encryptIt) {
        String encValue;
        if (encryptIt) {
            // With encryptIt true the value is encrypted under settingKey exactly as writeSetting
            // does; false stores it raw, which readSetting accepts only for the seed key.
            encValue = EncryptionProvider.getInstance().encrypt(value, settingKey);
        } else {
            encValue = value;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(tableDefinition.getSettingLabel(), settingKey);
        contentValues.put(tableDefinition.getValueLabel(), encValue);

        String name = tableDefinition.getName();

        // Inserts without checking for an existing row, and works on the passed db handle rather
        // than getDatabase.
        db.insert(name, null, contentValues);
    }

    public static synchronized void closeDatabase() {
        if (INSTANCE != null) {
            Log.d(TAG, "closing database on shutdown");
            INSTANCE.closeDatabaseHelper();
        }
    }

    public String getEncryptedValue(String key, String value) {
        return mEncryptionProvider.encrypt(value, key);
    }

    public String getDecryptedValue(String key, String encrValue) {
        String plain = mEncryptionProvider.decrypt(encrValue, key);
        // A null result, from bad input or failed decryption, is still returned but also sends the
        // reset broadcast.
        if (plain == null) {
            sendResetSignal();
        }
        return plain;
    }

    @Override
    protected void finalize() throws Throwable {
        if (mDatabase != null) {
            mDatabase.close();
        }
        super.finalize();
    }

    public SQLiteDatabase getDatabase() {
        // Opens a writable handle on first use and again after it was closed, e.g. by
        // closeDatabase.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mMobileSecurityDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public boolean readBooleanSetting(String settingKey, ITableDefinition tableDefinition, boolean defValue) {
        String value = readSetting(settingKey, tableDefinition, String.valueOf(defValue));
        // Only the text true in any case counts as true; a missing row with defValue false reads
        // "false" and returns false.
        return value.equalsIgnoreCase(String.valueOf(true));
    }

    public String readSetting(String settingKey, ITableDefinition tableDefinition, String defValue) {
        if (tableDefinition == null) {
            return defValue;
        }

        String value = null;
        Cursor cursor = null;
        try {
            // Selects rows whose setting column equals settingKey; if several match, only the
            // first is used.
            cursor = getDatabase().query(tableDefinition.getName(), new String[]{tableDefinition.getSettingLabel(),
                            tableDefinition.getValueLabel()}, tableDefinition.getSettingLabel() + "=?",
                    new String[]{String.valueOf(settingKey)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndex(tableDefinition.getValueLabel()));

                // the seed is stored unencrypted
                if (!"settingRegisteredPath".equals(settingKey) && value != null) {
                    // Every other key is decrypted with itself as the IV source; failure yields
                    // null, sends the reset broadcast and falls through to defValue.
                    value = EncryptionProvider.getInstance().decrypt(value, settingKey);
                    if (value == null) {
                        sendResetSignal();
                    }
                }
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to read settings", e);
        }

        if (cursor != null) {
            cursor.close();
        }

        // A missing row, SQL NULL, a read error and a decryption failure all end up returning
        // defValue.
        if (value == null) {
            value = defValue;
        }

        return value;
    }

    public int writeSetting(String settingKey, boolean settingValue, ITableDefinition tableDefinition) {
        return writeSetting(settingKey, String.valueOf(settingValue), tableDefinition);
    }

    public int writeSetting(String settingKey, String settingValue, ITableDefinition tableDefinition) {
        int i = 0;
        if (settingKey == null || tableDefinition == null) {
            throw new IllegalArgumentException();
        }

        ContentValues values = new ContentValues();
        values.put(tableDefinition.getSettingLabel(), settingKey);
        // For the seed key encrypt returns the value unchanged, matching readSetting, which skips
        // decryption for it.
        String encrValue = EncryptionProvider.getInstance().encrypt(settingValue, settingKey);
        values.put(tableDefinition.getValueLabel(), encrValue);

        try {
            // Updates the existing row first and inserts only when none matched; returns the
            // updated row count, 1 after a successful insert, or 0 if both fail or a
            // SQLiteException is logged.
            i = getDatabase().update(tableDefinition.getName(), values, tableDefinition.getSettingLabel() + "=?", new String[]{settingKey});
            if (i == 0 && getDatabase().insert(tableDefinition.getName(), null, values) != -1) {
                i = 1;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "failed to write setting", e);
        }

        return i;
    }

    public boolean isDatabaseTableExists(String tableName) {
        return mMobileSecurityDatabaseHelper.isTableExists(tableName, getDatabase());
    }

    public boolean tryDeleteAllDatabaseTables() {
        return mMobileSecurityDatabaseHelper.tryDeleteAllDatabaseTables(getDatabase());
    }

    public boolean tryDeleteDatabaseTable(String tableName) {
        return mMobileSecurityDatabaseHelper.tryDeleteDatabaseTable(tableName, getDatabase());
    }

    public boolean tryDeleteDatabase() {
        // On success the handle is closed and the singleton cleared, so init must run again before
        // getInstance.
        boolean success = mContext.deleteDatabase(DATABASE_NAME);
        if (success) {
            getDatabase().close();
            INSTANCE = null;
        }
        return success;
    }

    public static void deleteInstance() {
        if (INSTANCE != null) {
            // Closes through the helper before dropping the singleton.
            closeDatabase();
            INSTANCE = null;
        }
    }

    private void closeDatabaseHelper() {
        mMobileSecurityDatabaseHelper.close();
    }

    private void sendResetSignal() {
        // Broadcast stays within the app through LocalBroadcastManager, using the application
        // context kept at construction.
        Intent intent = new Intent(RESET_APP_MESSAGE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    public static boolean exists(Context context) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.exists();
    }
    public static void deleteDatabase(Context context) {
        // Deletes the file by name without closing or clearing the singleton, unlike
        // tryDeleteDatabase.
        context.deleteDatabase(DATABASE_NAME);
    }
}
