/*
 * Names the settings, defines the settings table and routes static reads and writes to a backing
 * store. Reads, writes, the availability check and the table clear go to SecureDB once it is
 * initialized and otherwise to MobileSecurityDatabase. The key methods always use SecureDB and
 * throw if it is not initialized. The typed helpers only fix a setting name, and for reads a
 * default, before calling readSetting or writeSetting.
 */
package com.brarilia.common.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Static class that provides access to the database to store settings.
 **/
public class Settings {
    /**
     * Plain name of the row that holds the key; SecureDB stores it under the hash of this string.
     */
    public static final String SETTINGS_KEYS = "settingKeys";

    /** DB keys */
    public static final String SETTINGS_REGISTERED_SERVER_DEVICE_ID = "settingRegisteredServerDeviceId";
    public static final String SETTINGS_USER_PROFILE = "settingUserProfile";
    public static final String SETTINGS_LICENSES = "settingLicenses";
    public static final String SETTINGS_GCM_ID = "settingGCMId";
    public static final String SETTINGS_DEVICE_ADMIN_VERSION = "settingDeviceAdminVersion";
    /**
     * During migration, the legacy row under this name is copied without decryption.
     */
    public static final String SETTINGS_REGISTERED_PATH = "settingRegisteredPath";

    public static final String SETTINGS_USER_EMAIL = "user_email";
    public static final String SETTINGS_USER_PASSWORD = "user_password";

    public static final String SETTINGS_USER_TOKEN = "access_token";

    public static final String SETTINGS_USER_REFRESH_TOKEN = "refresh_token";

    /**
     * Column names; rows written through SecureDB hold hashed names and encrypted blobs in these
     * columns.
     */
    protected static final String SETTINGS_NAME = "settingName";
    protected static final String SETTINGS_VALUE = "settingValue";

    /**
     * settingName has no uniqueness constraint, so writers update before inserting to avoid
     * duplicate rows.
     */
    public static final String CREATE_TABLE = "create table settings (settingName text not null, settingValue blob not null);";
    protected static final String TABLE_NAME = "settings";
    /**
     * Table description passed to the SecureDB and MobileSecurityDatabase read and write calls.
     */
    protected static final ITableDefinition TABLE_DEFINITION = new ITableDefinition() {

        @Override
        public String getName() {
            return TABLE_NAME;
        }

        @Override
        public String getSettingLabel() {
            return SETTINGS_NAME;
        }

        @Override
        public String getValueLabel() {
            return SETTINGS_VALUE;
        }
    };

    public static boolean isAvailable() {
        boolean available;
        try {
            if (SecureDB.isInitialized()) {
                // A RuntimeException from getInstance when the chosen store is not initialized, or
                // from isOpen before any connection exists, counts as unavailable.
                available = SecureDB.getInstance().isOpen();
            } else {
                available = MobileSecurityDatabase.getInstance().isOpen();
            }
        } catch (RuntimeException ex) {
            available = false;
        }
        return available;
    }

    /**
     * Returns the row count from the chosen store; for SecureDB that is 0 when nothing was
     * written.
     */
    public static int writeSetting(String settingName, String settingValue) {
        if (SecureDB.isInitialized()) {
            return SecureDB.getInstance().writeSetting(settingName, settingValue, TABLE_DEFINITION);
        } else {
            return MobileSecurityDatabase.getInstance().writeSetting(settingName, settingValue, TABLE_DEFINITION);
        }
    }

    public static String readSetting(String settingName, String defValue) {
        if (SecureDB.isInitialized()) {
            return SecureDB.getInstance().readSetting(settingName, TABLE_DEFINITION, defValue);
        } else {
            return MobileSecurityDatabase.getInstance().readSetting(settingName, TABLE_DEFINITION, defValue);
        }
    }

    /**
     * Reads the key row from SecureDB only and throws a RuntimeException when SecureDB is not
     * initialized.
     */
    public static byte[] readKey() {
        return SecureDB.getInstance().readKey();
    }

    public static void writeKey(byte[] key) {
        // The row count from SecureDB.writeKey is not returned to the caller.
        SecureDB.getInstance().writeKey(key);
    }

    public static String readDeviceId() {
        return readSetting(SETTINGS_REGISTERED_SERVER_DEVICE_ID, "");
    }

    public static void saveDeviceId(String deviceId) {
        writeSetting(SETTINGS_REGISTERED_SERVER_DEVICE_ID, deviceId);
    }

    public static String readDeviceAdminVersion() {
        // Defaults to "1" when no version has been stored.
        return readSetting(SETTINGS_DEVICE_ADMIN_VERSION, "1");
    }

    public static void writeDeviceAdminVersion(String version) {
        writeSetting(SETTINGS_DEVICE_ADMIN_VERSION, version);
    }

    public static String readGCMId() {
        return readSetting(SETTINGS_GCM_ID, "");
    }

    public static void writeGCMId(String gcmId) {
        writeSetting(SETTINGS_GCM_ID, gcmId);
    }

    public static void saveUserProfile(String jsonUserProfile) {
        writeSetting(SETTINGS_USER_PROFILE, jsonUserProfile);
    }

    public static String readUserProfile() {
        return readSetting(SETTINGS_USER_PROFILE, "");
    }

    public static void writeEmail(String email) {
        writeSetting(SETTINGS_USER_EMAIL, email);
    }

    public static String readEmail() {
        return readSetting(SETTINGS_USER_EMAIL, "");
    }

    public static void writePassword(String password) {
        writeSetting(SETTINGS_USER_PASSWORD, password);
    }

    public static String readPassword() {
        return readSetting(SETTINGS_USER_PASSWORD, "");
    }

    public static void writeAccessToken(String accessToken) {
        writeSetting(SETTINGS_USER_TOKEN, accessToken);
    }

    public static String readAccessToken() {
        return readSetting(SETTINGS_USER_TOKEN, "");
    }

    public static void writeRefreshToken(String refreshToken) {
        writeSetting(SETTINGS_USER_REFRESH_TOKEN, refreshToken);
    }

    public static String readRefershToken() {
        return readSetting(SETTINGS_USER_REFRESH_TOKEN, "");
    }

    public static void deleteTable() {
        if (SecureDB.isInitialized()) {
            // Deletes every row but keeps the table, including the key row and the random rows, so
            // the next SecureDB init seeds random rows again.
            SecureDB.getInstance().getDatabase().delete(TABLE_NAME, null, null);
        } else {
            MobileSecurityDatabase.getInstance().getDatabase().delete(TABLE_NAME, null, null);
        }
    }

    /**
     * Creates the settings table.
     *
     * @param db, database to create the table in
     */
    public static void init(SQLiteDatabase db) {
        // Called from MobileSecurityDatabaseHelper.onCreate, which SQLiteOpenHelper runs only when
        // the database file is new.
        db.execSQL(CREATE_TABLE);
    }
}
