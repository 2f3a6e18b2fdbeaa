/*
 * Keeps one process-wide instance that owns the settings connection and stores each setting as a
 * row keyed by HashUtility.sha512 of its name, with the value encrypted by EncryptionProviderAes.
 * init must run before getInstance; it builds the instance, fills the table with 30 random rows
 * while no key row exists, and copies any legacy MobileSecurityDatabase rows across. getDatabase
 * opens the connection lazily and reopens it whenever it was closed. When decryption of a stored
 * value yields null, a RESET_APP_MESSAGE broadcast is sent inside the app through
 * LocalBroadcastManager.
 */
package com.brarilia.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.id.HardwareId;
import com.brarilia.common.security.new_aes.EncryptionProviderAes;
import com.brarilia.common.utils.HashUtility;

import java.util.Random;

/**
 * Class that provides an interface to our internal database. Usually only the
 * class Settings is using this class.
 *
 * @see com.brarilia.common.database.Settings
 **/
public class SecureDB {

    /**
     * Action of the local broadcast sent when a stored value cannot be decrypted.
     */
    public static final String RESET_APP_MESSAGE = "com.brarilia.common.RESET_APP";

    private static final String TAG = SecureDB.class.getSimpleName();
    private static final String DATABASE_NAME = "MobileSecurity.db";

    private final Context mContext;
    private final MobileSecurityDatabaseHelper mMobileSecurityDatabaseHelper;
    private final EncryptionProviderAes mEncryptionProvider;
    /**
     * Cached connection; null until getDatabase first runs.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Replaced by every init call and cleared by tryDeleteDatabase and deleteInstance.
     */
    private static SecureDB INSTANCE;

    private SecureDB(final Context context, MobileSecurityDatabaseHelper.CustomInitialization customInit) {
        // Holding the application context keeps the singleton from holding on to an activity or
        // service that was passed in.
        mContext = context.getApplicationContext();
        mMobileSecurityDatabaseHelper = new MobileSecurityDatabaseHelper(mContext, DATABASE_NAME, customInit);
        mEncryptionProvider = EncryptionProviderAes.getInstance();
    }

    public static void init(final Context context, MobileSecurityDatabaseHelper.CustomInitialization customInit) throws IllegalStateException {
        String salt = HardwareId.getSalt(context);
        init(context, salt, customInit);
    }

    public static void init(final Context context, String salt, MobileSecurityDatabaseHelper.CustomInitialization customInit) throws IllegalStateException {
        Log.d(TAG, "init");
        // The readKey call below opens the database, which creates the file and the settings table
        // on first run.
        INSTANCE = new SecureDB(context, customInit);

        // no key stored yet: fill the table with random entries
        if (INSTANCE.readKey() == null) {
            // randomize does not write the key row, so each init before writeKey is called adds
            // another 30 rows.
            INSTANCE.randomize();
        }
        // Runs on every init, but does nothing unless the legacy database file exists.
        INSTANCE.migrateToAesEncryption(context, salt);
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    public static synchronized SecureDB getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException(
                    "database must be first be initialized by calling 'init'");
        }
        return INSTANCE;
    }

    /**
     * simple way to check if db was opened or not.
     */
    public synchronized boolean isOpen() {
        // mDatabase is set by getDatabase, which init reaches through readKey; called before that,
        // this throws NullPointerException, which Settings.isAvailable reports as unavailable.
        return mDatabase.isOpen();
    }

    /**
     * Inserts one row on the given connection with the label and value stored as given, without
     * the hashing and encryption that writeSetting applies, so it can be used inside callbacks
     * that only receive the db. A failed insert is not reported.
     */
    public static void createColumn(SQLiteDatabase db, ITableDefinition tableDef, String settingLabel,
                                    String value) {
        ContentValues cv = new ContentValues();
        cv.put(tableDef.getSettingLabel(), settingLabel);
        cv.put(tableDef.getValueLabel(), value);
        db.insert(tableDef.getName(), null, cv);
    }

    /**
     * Same as the String overload, but stores the value as a blob.
     */
    public static void createColumn(SQLiteDatabase db, ITableDefinition tableDef, String settingLabel,
                                    byte[] value) {
        ContentValues cv = new ContentValues();
        cv.put(tableDef.getSettingLabel(), settingLabel);
        cv.put(tableDef.getValueLabel(), value);
        db.insert(tableDef.getName(), null, cv);
    }

    public static synchronized void closeDatabase() {
        if (INSTANCE != null) {
            Log.d(TAG, "closing database on shutdown");
            // Only the helper is closed and INSTANCE stays set; a later getDatabase reopens the
            // connection because isOpen then returns false.
            INSTANCE.closeDatabaseHelper();
        }
    }

    public String getDecryptedValue(String value) {
        // A null result means the value could not be decrypted; the reset broadcast is sent and
        // null is still returned to the caller.
        String decrypted = mEncryptionProvider.decrypt(value);
        if (decrypted == null) {
            sendResetSignal();
        }
        return decrypted;
    }

    public String getEncryptedStringValue(String value) {
        return mEncryptionProvider.encryptToString(value);
    }

    public byte[] getEncryptedValue(String value) {
        byte[] encrypted = mEncryptionProvider.encrypt(value);
        // A null from encryption becomes an empty array, so callers never receive null.
        return (encrypted == null)? new byte[0] : encrypted;
    }

    private void sendResetSignal() {
        Intent resetAppMessage = new Intent(RESET_APP_MESSAGE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(resetAppMessage);
    }

    @Override
    protected void finalize() throws Throwable {
        if (mDatabase != null) {
            mDatabase.close();
        }
        super.finalize();
    }


    public SQLiteDatabase getDatabase() {
        // Reopens through the helper when the cached connection was closed, for example after
        // closeDatabase.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mMobileSecurityDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    public boolean readBooleanSetting(String settingName, ITableDefinition tableDef, boolean default_value) {
        // The default goes in as "true" or "false", so a missing row parses back to the same
        // boolean. Only a value equal to "true", ignoring case, gives true: "TRUE" gives true,
        // while "1" or "yes" give false.
        String value = readSetting(settingName, tableDef, String.valueOf(default_value));
        return value == null ? default_value : value.equalsIgnoreCase(String.valueOf(true));
    }

    public String readSetting(String settingName, ITableDefinition tableDef, String default_value) {
        if (tableDef == null) {
            return default_value;
        }
        // Rows are looked up by the hash of the name, matching the key that writeSetting stores.
        String hashedSettingLabel = HashUtility.sha512(settingName);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getDatabase();
            cursor = db.query(tableDef.getName(),
                    new String[]{tableDef.getSettingLabel(), tableDef.getValueLabel()},
                    tableDef.getSettingLabel() + "='" + hashedSettingLabel + "'", null,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    byte[] encryptedSetting = cursor.getBlob(cursor.getColumnIndex(tableDef
                            .getValueLabel()));
                    // Blobs of seven bytes or fewer count as no value and return the caller's
                    // default; a 7-byte blob returns the default, while an 8-byte one is
                    // decrypted.
                    if (encryptedSetting != null && encryptedSetting.length > 7) {
                        default_value = mEncryptionProvider.decrypt(encryptedSetting);
                        // The default has already been overwritten at this point, so a failed
                        // decryption returns null rather than the default.
                        if (default_value == null) {
                            sendResetSignal();
                        }
                    }
                }
            }
        } catch (SQLiteException ex) {
            // SQLite errors are logged and the default is returned.
            Log.e(TAG, "Failed to read settings", ex);
        }

        if (cursor != null) {
            cursor.close();

        }
        return default_value;
    }

    /**
     * Returns the raw blob of the key row without decrypting it, or null when the row is missing
     * or the query fails; init uses that null to decide whether to seed random rows.
     */
    public byte[] readKey() {
        String hashedSettingName = HashUtility.sha512(Settings.SETTINGS_KEYS);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        byte[] value = null;
        try {
            db = getDatabase();
            cursor = db.query(Settings.TABLE_NAME, new String[]{
                            Settings.SETTINGS_NAME, Settings.SETTINGS_VALUE},
                    Settings.SETTINGS_NAME + "='" + hashedSettingName + "'", null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value = cursor.getBlob(cursor
                            .getColumnIndex(Settings.SETTINGS_VALUE));
                }
            }
        } catch (SQLiteException ex) {
            Log.e(TAG, "Failed to read settings", ex);
        }

        if (cursor != null) {
            cursor.close();
        }
        return value;
    }

    public int writeSetting(String settingsName, boolean value,
                            ITableDefinition tableDef) {
        // Stores "true" or "false", the form that readBooleanSetting parses.
        return writeSetting(settingsName, String.valueOf(value), tableDef);
    }

    public int writeSetting(final String settingsName, final String value,
                            final ITableDefinition tableDef) {
        if (settingsName == null || tableDef == null) {
            throw new IllegalArgumentException();
        }
        // The same hash is the row key on both write and read, so writeSetting never stores the
        // plain name.
        final String hashedSettingLabel = HashUtility.sha512(settingsName);
        final ContentValues contentValues = new ContentValues();
        contentValues.put(tableDef.getSettingLabel(), hashedSettingLabel);
        byte[] encryptedValue = mEncryptionProvider.encrypt(value);
        contentValues.put(tableDef.getValueLabel(), encryptedValue);
        int updatedCount = 0;

        try {
            // first update, then insert if no row was updated
            updatedCount = getDatabase().update(tableDef.getName(), contentValues,
                    tableDef.getSettingLabel() + "=?",
                    new String[]{hashedSettingLabel});
            // The settings table has no unique constraint on the name column, so
            // update-then-insert is what keeps one row per name. The result is the number of rows
            // updated, 1 after a successful insert, or 0 when both fail or a SQLiteException is
            // caught.
            if (updatedCount == 0) {
                long insertId = getDatabase().insert(tableDef.getName(), null,
                        contentValues);
                if (insertId != -1) {
                    updatedCount = 1;
                }
            }
        } catch (SQLiteException ex) {
            Log.e(TAG, "failed to write setting", ex);
        }

        return updatedCount;
    }

    /**
     * Upserts the key row the same way as writeSetting, but stores the given bytes as they are,
     * without encryption; the return value follows the same rules.
     */
    public int writeKey(byte[] key) {
        String hashedSettingLabel = HashUtility.sha512(Settings.SETTINGS_KEYS);
        final ContentValues contentValues = new ContentValues();
        contentValues.put(Settings.SETTINGS_NAME, hashedSettingLabel);
        contentValues.put(Settings.SETTINGS_VALUE, key);
        int updatedCount = 0;
        try {
            updatedCount = getDatabase().update(Settings.TABLE_NAME, contentValues,
                    Settings.SETTINGS_NAME + "=?", new String[]{hashedSettingLabel});
            if (updatedCount == 0) {
                long insertId = getDatabase().insert(Settings.TABLE_NAME, null,
                        contentValues);
                if (insertId != -1) {
                    updatedCount = 1;
                }
            }
        } catch (SQLiteException ex) {
            Log.e(TAG, "failed to write setting", ex);
        }
        return updatedCount;
    }

    public boolean isDatabaseTableExists(String name) {
        return mMobileSecurityDatabaseHelper.isTableExists(name, getDatabase());
    }

    public boolean tryDeleteAllDatabaseTables() {
        return mMobileSecurityDatabaseHelper.tryDeleteAllDatabaseTables(getDatabase());
    }

    public boolean tryDeleteDatabaseTable(String name) {
        return mMobileSecurityDatabaseHelper.tryDeleteDatabaseTable(name, getDatabase());
    }

    /**
     * Once the file is deleted, the connection is closed and INSTANCE cleared, so getInstance
     * throws until init runs again; when deletion fails nothing changes and false is returned.
     */
    public boolean tryDeleteDatabase() {
        boolean removed = mContext.deleteDatabase(DATABASE_NAME);
        if (removed) {
            getDatabase().close();
            INSTANCE = null;
        }
        return removed;
    }

    /**
     * Closes the helper, then clears INSTANCE; afterwards Settings routes to
     * MobileSecurityDatabase because isInitialized is false.
     */
    public static void deleteInstance() {
        if (INSTANCE != null) {
            SecureDB.closeDatabase();
        }
        INSTANCE = null;
    }

    private void closeDatabaseHelper() {
        mMobileSecurityDatabaseHelper.close();
    }

    /**
     * Writes 30 rows through writeSetting, so they are hashed and encrypted like real settings.
     * Each name joins a Gaussian's text, the current time in milliseconds and "i"; for example, a
     * Gaussian of 0.5 at time 1000 gives the name "0.51000i".
     */
    private void randomize() {
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 30; i++) {
            String settingName = String.valueOf(
                    (random.nextGaussian() + String.valueOf(System.currentTimeMillis()))) + "i";
            String settingValue = String.valueOf(random.nextGaussian());
            writeSetting(settingName, settingValue, Settings.TABLE_DEFINITION);
        }
    }

    private void migrateToAesEncryption(final Context context, String salt) {
        // Runs only while the legacy database exists. It is deleted at the end once every value
        // was written, so a later init skips this step.
        boolean dbExists = MobileSecurityDatabase.exists(context);
        Log.i(TAG, "MobileSecurityDatabase.exists " + dbExists);
        // init old db
        if (dbExists) {
            // The legacy database is opened with callbacks that do nothing.
            MobileSecurityDatabase.init(context, salt, new MobileSecurityDatabaseHelper.CustomInitialization() {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            });

            // decrypt the values
            boolean allWritten = true;
            // All columns are selected and read by position, so column 0 is taken as the name and
            // column 1 as the value.
            Cursor cursor = MobileSecurityDatabase.getInstance().getDatabase()
                    .query(Settings.TABLE_NAME, null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String settingName = cursor.getString(0);
                    String encryptedSettingsValue = cursor.getString(1);
                    // Legacy names are passed to decryption along with their values; the seed row is
                    // stored plain. Entries that fail to decrypt are migrated as empty strings.
                    String settingsValue = Settings.SETTINGS_REGISTERED_PATH.equals(settingName) ? encryptedSettingsValue
                            : MobileSecurityDatabase.getInstance().getDecryptedValue(settingName, encryptedSettingsValue);
                    settingsValue = settingsValue == null? "" : settingsValue;
                    try {
                        // writeSetting hashes the legacy name again; a zero result keeps the
                        // legacy database, so the next init retries the migration.
                        if (writeSetting(settingName, settingsValue, Settings.TABLE_DEFINITION) == 0) {
                            allWritten = false;
                        }
                    } catch (SQLiteConstraintException sqlException) {
                        Log.e(TAG, "settingName " + settingName + " settingsValue " + settingsValue, sqlException);
                    }
                    cursor.moveToNext();
                }
            }
            // With an empty legacy table, allWritten stays true and the legacy file is deleted.
            cursor.close();
            if (allWritten) {
                MobileSecurityDatabase.deleteDatabase(context);
            }
        }
    }
}
