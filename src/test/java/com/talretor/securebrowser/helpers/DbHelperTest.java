/*
 * Exercises the DbHelper singleton's stored tabs, web history and bookmarks under Robolectric with
 * the app's AnalyticsApplication. It goes through the helper's own methods and, for history,
 * straight through its generated DAO. Each test adds rows, reads them back and checks order,
 * ratings and matching.
 */
package com.talretor.securebrowser.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.model.SafetyResult;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import webHistoryDatabase.bookmarks;
import webHistoryDatabase.tabhistory;
import webHistoryDatabase.webhistory;
import webHistoryDatabase.webhistoryDao;

@RunWith(RobolectricTestRunner.class)
@Config(application = AnalyticsApplication.class)
public class DbHelperTest {
    /**
     * Every test reaches the database through this instance, taken from the helper's static
     * accessor.
     */
    private final DbHelper db = DbHelper.getInstnace();

    /**
     * Builds a verdict with the given rating, country "DE" and the single category "news", so a
     * stored tab's categories read back as exactly "news".
     */
    private static SafetyResult verdict(String rating) {
        SafetyResult result = new SafetyResult();
        result.rating = rating;
        result.country = "DE";
        result.categories.add("news");
        return result;
    }

    @Test
    public void tabsAreStoredUpdatedAndCloned() {
        // The third argument marks the tab private: that tab is stored with type PRIVATE and,
        // added last, is what getLastTab returns.
        Long normal = db.addNewTab(null, "New tab", false);
        Long secret = db.addNewTab(null, "Private tab", true);

        List<tabhistory> tabs = db.getTabList();
        assertEquals(normal, tabs.get(0).getId());
        assertEquals(secret, db.getLastTab().getId());
        assertEquals("PRIVATE", db.getTabHistoy(secret).getType());
        // A reserved id lies above every tab id added so far, and a second call hands out a
        // different one.
        Long reserved = db.getNewDefaultId();
        assertTrue(reserved > secret);
        assertNotEquals(reserved, db.getNewDefaultId());

        db.updateOldTab(verdict(SafetyResult.SAFE), "News", "https://news.example/", false, normal);
        assertEquals("safe", db.getTabHistoy(normal).getRating());
        assertEquals("news", db.getTabHistoy(normal).getCategories());
        // Updating with a null verdict clears the rating the previous update stored.
        db.updateOldTab(null, "Shop", "https://shop.example/", false, normal);
        assertNull(db.getTabHistoy(normal).getRating());

        // The clone copies the tab's URL and, once added, can be read back by its own id, making
        // three tabs.
        tabhistory clone = db.makeClone(db.getTabHistoy(normal));
        db.addTabHistory(clone);
        assertEquals("https://shop.example/", db.getTabHistoy(clone.getId()).getUrl());
        assertEquals(3, db.getTabList().size());
    }

    @Test
    public void historyKeepsNormalVisitsNewestFirst() {
        db.addToWebHistory(verdict(SafetyResult.DANGEROUS), "Old", "https://old.example/", false, true);
        // The visit passed true as its fourth argument is not kept, so only two rows remain.
        db.addToWebHistory(null, "Secret", "https://secret.example/", true, false);
        webhistory older = db.getWebhistoryDao().loadAll().get(0);
        // Moves the first row back by 86,400,000 ms, one day, and writes it back, so the
        // newest-first query puts the later visit at index 0.
        older.setDtime(new Date(older.getDtime().getTime() - 86_400_000L));
        db.getWebhistoryDao().update(older);
        db.addToWebHistory(verdict(SafetyResult.SAFE), "New", "https://new.example/", false, false);

        List<webhistory> days = db.getWebhistoryDao().queryBuilder().orderDesc(webhistoryDao.Properties.Dtime).list();
        assertEquals(2, days.size());
        assertEquals("https://new.example/", days.get(0).getUrl());
        // The visit added with a false last argument has no rating although a SAFE verdict was
        // passed; the one added with true kept "dangerous".
        assertNull(days.get(0).getRating());
        assertEquals("dangerous", days.get(1).getRating());
    }

    @Test
    public void bookmarksAreAddedAndDeletedByUrl() {
        db.createBookMark("https://a.example/");
        db.createBookMark("https://b.example/");

        // The upper-case URL still removes the lower-case bookmark, so deletion matches without
        // regard to case.
        db.deleteBookMark("HTTPS://A.EXAMPLE/");

        List<bookmarks> left = db.getBookMarsList();
        assertEquals(1, left.size());
        assertEquals("https://b.example/", left.get(0).getUrl());
    }
}
