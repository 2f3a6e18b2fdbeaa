package com.talretor.securebrowser.helpers;

import android.text.TextUtils;

import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.fragment.FragmentHome;
import com.talretor.securebrowser.model.SafetyResult;

import java.util.Date;
import java.util.List;

import webHistoryDatabase.TrackerDao;
import webHistoryDatabase.bookmarks;
import webHistoryDatabase.bookmarksDao;
import webHistoryDatabase.tabhistory;
import webHistoryDatabase.tabhistoryDao;
import webHistoryDatabase.webhistory;
import webHistoryDatabase.webhistoryDao;

/**
 * The browser's tabs, history and bookmarks in the greenDAO database opened by
 * AnalyticsApplication. A tab's type is "PRIVATE" for a private tab and "" for a normal one.
 */
public class DbHelper {
    public static final String TYPE_PRIVATE = "PRIVATE";
    public static final String TYPE_NORMAL = "";

    private static DbHelper instance;

    /** Highest id handed out by getNewDefaultId, so two unsaved tabs never share one. */
    private long lastReservedId;

    private DbHelper() {
    }

    public static synchronized DbHelper getInstnace() {
        if (instance == null) {
            instance = new DbHelper();
        }
        return instance;
    }

    /** Null until the database is open. */
    public tabhistoryDao getTabhistoryDao() {
        return AnalyticsApplication.daoSession == null ? null : AnalyticsApplication.daoSession.getTabhistoryDao();
    }

    public webhistoryDao getWebhistoryDao() {
        return AnalyticsApplication.daoSession == null ? null : AnalyticsApplication.daoSession.getWebhistoryDao();
    }

    public bookmarksDao getBookmarksDao() {
        return AnalyticsApplication.daoSession == null ? null : AnalyticsApplication.daoSession.getBookmarksDao();
    }

    public TrackerDao getTrackerDao() {
        return AnalyticsApplication.daoSession == null ? null : AnalyticsApplication.daoSession.getTrackerDao();
    }

    // ---------------------------------------------------------------- tabs

    /** All tabs, oldest first, in a new list the caller may change. */
    public List<tabhistory> getTabList() {
        return getTabhistoryDao().queryBuilder().orderAsc(tabhistoryDao.Properties.Id).list();
    }

    /** The tab with this id, or null. */
    public tabhistory getTabHistoy(Long id) {
        return id == null ? null : getTabhistoryDao().load(id);
    }

    /** The newest tab, or null when there is none. */
    public tabhistory getLastTab() {
        List<tabhistory> newest = getTabhistoryDao().queryBuilder().orderDesc(tabhistoryDao.Properties.Id).limit(1).list();
        return newest.isEmpty() ? null : newest.get(0);
    }

    /** An id for a tab not stored yet: above every stored id and every id handed out before. */
    public synchronized Long getNewDefaultId() {
        List<tabhistory> newest = getTabhistoryDao().queryBuilder().orderDesc(tabhistoryDao.Properties.Id).limit(1).list();
        long highestStored = newest.isEmpty() ? 0 : newest.get(0).getId();
        lastReservedId = Math.max(lastReservedId, highestStored) + 1;
        return lastReservedId;
    }

    /** A copy of the tab without its id, so inserting it gives a new row; null for null. */
    public tabhistory makeClone(tabhistory tab) {
        if (tab == null) {
            return null;
        }
        return new tabhistory(null, tab.getPagetitle(), tab.getUrl(), tab.getRating(), tab.getCountry(),
                tab.getStatus(), tab.getCategories(), tab.getType());
    }

    /** Inserts the tab; its id is set to the new key. */
    public void addTabHistory(tabhistory tab) {
        getTabhistoryDao().insert(tab);
    }

    /** Stores a new tab (no page yet) and returns its id. */
    public Long addNewTab(SafetyResult safetyResult, String title, boolean isPrivate) {
        tabhistory tab = new tabhistory();
        tab.setPagetitle(title);
        tab.setType(isPrivate ? TYPE_PRIVATE : TYPE_NORMAL);
        setSafety(tab, safetyResult);
        return getTabhistoryDao().insert(tab);
    }

    /**
     * Updates the stored tab with the page now shown. Without a safety result the old verdict is
     * kept for the same URL and cleared for another one. A tab that is no longer stored (closed)
     * is left closed.
     */
    public void updateOldTab(SafetyResult safetyResult, String title, String url, boolean isPrivate, Long id) {
        tabhistory tab = getTabHistoy(id);
        if (tab == null) {
            return;
        }
        if (safetyResult != null) {
            setSafety(tab, safetyResult);
        } else if (!TextUtils.equals(url, tab.getUrl())) {
            setSafety(tab, null);
        }
        tab.setPagetitle(title);
        tab.setUrl(url);
        tab.setType(isPrivate ? TYPE_PRIVATE : TYPE_NORMAL);
        getTabhistoryDao().update(tab);
    }

    private static void setSafety(tabhistory tab, SafetyResult safetyResult) {
        tab.setRating(safetyResult != null ? safetyResult.rating : null);
        tab.setCountry(safetyResult != null ? safetyResult.country : null);
        tab.setStatus(safetyResult != null ? safetyResult.status : null);
        tab.setCategories(safetyResult != null ? joinCategories(safetyResult) : null);
    }

    private static String joinCategories(SafetyResult safetyResult) {
        return safetyResult.categories == null ? "" : TextUtils.join(",", safetyResult.categories);
    }

    // ---------------------------------------------------------------- history

    /**
     * Records a visit at the current time. Private tabs leave no history; the verdict is stored
     * only when the page was scanned.
     */
    public void addToWebHistory(SafetyResult safetyResult, String title, String url, boolean isPrivate, boolean vtScan) {
        if (isPrivate || TextUtils.isEmpty(url)) {
            return;
        }
        webhistory visit = new webhistory();
        visit.setPagetitle(title);
        visit.setUrl(url);
        visit.setDtime(new Date());
        if (vtScan && safetyResult != null) {
            visit.setRating(safetyResult.rating);
            visit.setCountry(safetyResult.country);
            visit.setStatus(safetyResult.status);
            visit.setCategories(joinCategories(safetyResult));
        }
        getWebhistoryDao().insert(visit);
    }

    // ---------------------------------------------------------------- bookmarks

    /** All bookmarks, oldest first, in a new list the caller may change. */
    public List<bookmarks> getBookMarsList() {
        return getBookmarksDao().queryBuilder().orderAsc(bookmarksDao.Properties.Id).list();
    }

    /** Bookmarks the URL with the title and verdict of the current tab when it shows that URL. */
    public void createBookMark(String url) {
        bookmarks bookmark = new bookmarks();
        bookmark.setUrl(url);
        FragmentHome current = GlobalVariables.getInstnace().currentHomeFragment;
        tabhistory tab = current != null ? getTabHistoy(current.id) : null;
        if (tab != null && url != null && url.equalsIgnoreCase(tab.getUrl())) {
            bookmark.setPagetitle(tab.getPagetitle());
            bookmark.setRating(tab.getRating());
            bookmark.setCountry(tab.getCountry());
            bookmark.setStatus(tab.getStatus());
            bookmark.setCategories(tab.getCategories());
        }
        getBookmarksDao().insert(bookmark);
    }

    /** Removes every bookmark of the URL (compared ignoring case). */
    public void deleteBookMark(String url) {
        if (url == null) {
            return;
        }
        for (bookmarks bookmark : getBookMarsList()) {
            if (url.equalsIgnoreCase(bookmark.getUrl())) {
                getBookmarksDao().delete(bookmark);
            }
        }
    }
}
