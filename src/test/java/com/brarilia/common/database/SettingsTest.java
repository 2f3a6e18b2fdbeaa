/*
 * Robolectric tests that Settings keeps its values in SecureDB encrypted and turns a value it
 * cannot read into null plus a reset request. Each test opens SecureDB with empty create and
 * upgrade hooks and registers a local receiver that collects RESET_APP_MESSAGE intents. After the
 * test, SecureDB.deleteInstance drops the store. storedValue and replaceStoredValue read and write
 * the raw table row directly, without going through Settings, to look at or change the stored
 * bytes.
 */
package com.brarilia.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.security.new_aes.AesCbcWithIntegrity;
import com.brarilia.common.utils.HashUtility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<Intent> resetSignals = new ArrayList<>();

    @Before
    public void openStore() {
        Context context = RuntimeEnvironment.getApplication();
        SecureDB.init(context, new MobileSecurityDatabaseHelper.CustomInitialization() {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        });
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                resetSignals.add(intent);
            }
        }, new IntentFilter(SecureDB.RESET_APP_MESSAGE));
    }

    @After
    public void closeStore() {
        SecureDB.deleteInstance();
    }

    private static byte[] storedValue(String settingName) {
        // Rows are keyed by the SHA-512 hash of the setting name, not by the plain name.
        try (Cursor cursor = SecureDB.getInstance().getDatabase().query(Settings.TABLE_NAME, new String[]{Settings.SETTINGS_VALUE},
                Settings.SETTINGS_NAME + "=?", new String[]{HashUtility.sha512(settingName)}, null, null, null)) {
            // The result of moveToFirst is not checked, so the setting must have been written
            // before this is called.
            cursor.moveToFirst();
            return cursor.getBlob(0);
        }
    }

    private static void replaceStoredValue(String settingName, byte[] value) {
        ContentValues values = new ContentValues();
        values.put(Settings.SETTINGS_VALUE, value);
        SecureDB.getInstance().getDatabase().update(Settings.TABLE_NAME, values, Settings.SETTINGS_NAME + "=?",
                new String[]{HashUtility.sha512(settingName)});
    }

    @Test
    public void writesEncryptedReadsBackAndWipes() {
        Settings.writeEmail("jane@mail.example");

        assertEquals("jane@mail.example", Settings.readEmail());
        // ISO-8859-1 turns each byte into exactly one char, so the plain email would show up as a
        // substring if it were stored unencrypted.
        assertFalse(new String(storedValue(Settings.SETTINGS_USER_EMAIL), StandardCharsets.ISO_8859_1).contains("jane@mail.example"));

        Settings.deleteTable();
        // After deleteTable, reading the email gives "" rather than the old value.
        assertEquals("", Settings.readEmail());
    }

    @Test
    public void alteredOrForeignValueReadsNullAndAsksForReset() throws Exception {
        Settings.writeAccessToken("token-1");
        byte[] altered = storedValue(Settings.SETTINGS_USER_TOKEN);
        // Flips the lowest bit of the last stored byte. Changing even one bit must make the read
        // return null.
        altered[altered.length - 1] ^= 1;
        replaceStoredValue(Settings.SETTINGS_USER_TOKEN, altered);

        assertNull(Settings.readAccessToken());

        // The value is properly encrypted, but under a newly generated key rather than the store's
        // own key.
        byte[] foreign = AesCbcWithIntegrity.encrypt("token-2".getBytes(StandardCharsets.UTF_8),
                AesCbcWithIntegrity.generateKey()).toByteArray();
        replaceStoredValue(Settings.SETTINGS_USER_TOKEN, foreign);

        assertNull(Settings.readAccessToken());
        // Local broadcasts are delivered on the main looper. Each of the two failed reads sends
        // one reset message, which makes the count 2.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, resetSignals.size());
    }
}
