/*
 * Tests of the web history database upgrade through DataBaseOpenHelper and MigrateHelper. The
 * first test writes a version-1 file by hand with raw SQL, then opens it through the helper and
 * loads the old rows with greenDAO. The second test starts from a current database, stores a
 * PRIVATE tab and a tracker, runs migrateData up to version 3 and checks that both are still
 * there.
 */
package com.talretor.securebrowser.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.talretor.securebrowser.application.AnalyticsApplication;

import java.util.List;

import org.greenrobot.greendao.database.Database;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import webHistoryDatabase.DaoMaster;
import webHistoryDatabase.DaoSession;
import webHistoryDatabase.Tracker;
import webHistoryDatabase.tabhistory;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class MigrateHelperTest {
    private static final String NAME = "migration-test-db";

    /** Writes a schema-1 database: tabs have no type column yet. */
    private static void createVersion1() {
        // Uses the framework SQLiteDatabase directly, so only the tables created below exist, in
        // their old shape.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath(NAME), null);
        old.execSQL("CREATE TABLE TABHISTORY (_id INTEGER PRIMARY KEY, PAGETITLE TEXT, URL TEXT, RATING TEXT, COUNTRY TEXT, STATUS TEXT, CATEGORIES TEXT)");
        old.execSQL("CREATE TABLE WEBHISTORY (_id INTEGER PRIMARY KEY, PAGETITLE TEXT, URL TEXT, RATING TEXT, CATEGORIES TEXT, COUNTRY TEXT, STATUS TEXT, DTIME INTEGER)");
        old.execSQL("CREATE TABLE BOOKMARKS (_id INTEGER PRIMARY KEY, PAGETITLE TEXT, URL TEXT, RATING TEXT, COUNTRY TEXT, STATUS TEXT, CATEGORIES TEXT)");
        // Fills only some columns. The rest stay null, and the test does not read them.
        old.execSQL("INSERT INTO TABHISTORY (_id, PAGETITLE, URL, RATING) VALUES (?, ?, ?, ?)", new Object[]{7, "Old tab", "https://old.example/", "safe"});
        // DTIME is stored as epoch milliseconds; greenDAO reads it back as a Date, and the test
        // compares getTime().
        old.execSQL("INSERT INTO WEBHISTORY (_id, URL, DTIME) VALUES (?, ?, ?)", new Object[]{3, "https://visited.example/", 1_600_000_000_000L});
        old.execSQL("INSERT INTO BOOKMARKS (_id, URL) VALUES (?, ?)", new Object[]{5, "https://kept.example/"});
        // Marking the file as version 1 is what makes the helper upgrade it when it opens the
        // file.
        old.setVersion(1);
        // Closed before the helper opens the same file.
        old.close();
    }

    @Test
    public void version1RowsSurviveTheUpgradeToVersion2() {
        createVersion1();

        // The upgrade runs while the helper opens the file here, before any DAO reads it.
        Database db = new DataBaseOpenHelper(RuntimeEnvironment.getApplication(), NAME).getWritableDb();
        DaoSession session = new DaoMaster(db).newSession();

        tabhistory tab = session.getTabhistoryDao().load(7L);
        assertEquals("https://old.example/", tab.getUrl());
        assertEquals("safe", tab.getRating());
        // The type column added by the upgrade is null for rows that existed before it.
        assertNull(tab.getType());
        assertEquals(1_600_000_000_000L, session.getWebhistoryDao().load(3L).getDtime().getTime());
        assertEquals("https://kept.example/", session.getBookmarksDao().load(5L).getUrl());
    }

    @Test
    public void laterMigrationKeepsPrivateTabsAndTrackerChoices() {
        Database db = new DataBaseOpenHelper(RuntimeEnvironment.getApplication(), NAME).getWritableDb();
        DaoSession session = new DaoMaster(db).newSession();
        // A null id lets the database assign the key.
        session.getTabhistoryDao().insert(new tabhistory(null, "Secret", "https://secret.example/", null, null, null, null, "PRIVATE"));
        session.getTrackerDao().insert(new Tracker(null, "tracker.example/pixel.js", "Pixel"));

        // Runs the migration directly on the open database, with 3 as the target version.
        MigrateHelper.getInstance().migrateData(db, 3);

        // A new session has an empty identity cache, so the checks read what the migration left in
        // the tables and not cached objects.
        DaoSession after = new DaoMaster(db).newSession();
        assertEquals("PRIVATE", after.getTabhistoryDao().loadAll().get(0).getType());
        List<Tracker> trackers = after.getTrackerDao().loadAll();
        assertEquals("tracker.example/pixel.js", trackers.get(0).getUrl());
    }
}
