/*
 * Carries stored data across a schema change of the greenDAO database. migrateData opens a new
 * DaoSession on the database being upgraded and stores it in the shared
 * AnalyticsApplication.daoSession, which every later step reads. It then loads all bookmark, tab,
 * web history and tracker rows into the list fields, drops and recreates the tables DaoMaster
 * knows, and inserts the saved rows again with their ids. The lists live on the singleton between
 * the load and the restore, so the steps must run in that order within one call. A separate path
 * builds _TEMP copies of tables from DAO metadata, keeping only the columns the old table already
 * has.
 */
package com.talretor.securebrowser.Database;

import android.database.Cursor;
import android.text.TextUtils;

import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import webHistoryDatabase.DaoMaster;
import webHistoryDatabase.Tracker;
import webHistoryDatabase.TrackerDao;
import webHistoryDatabase.bookmarks;
import webHistoryDatabase.bookmarksDao;
import webHistoryDatabase.tabhistory;
import webHistoryDatabase.tabhistoryDao;
import webHistoryDatabase.webhistory;
import webHistoryDatabase.webhistoryDao;

public class MigrateHelper {
    /**
     * Rows read by recoverData before the tables are dropped and read again by the restore methods
     * afterwards; when a list is null, its table is only cleared and gets no rows.
     */
    private List<bookmarks> bookmarkList;
    private List<webhistory> webHistoryList;
    private List<tabhistory> tabHistoryList;
    private List<Tracker> trackerList;

    private static MigrateHelper instance;
    private static final String CONVERSION_CLASS_NOT_FOUND_EXCEPTION = "MIGRATION HELPER - CLASS DOESN'T MATCH WITH THE CURRENT PARAMETERS";

    /**
     * Lazily created single instance; the list fields persist on it between migrations, so each
     * migration loads them again before restoring.
     */
    public static MigrateHelper getInstance() {
        if (instance == null) {
            instance = new MigrateHelper();
        }
        return instance;
    }

    /**
     * The session is replaced first because recoverData loads through
     * AnalyticsApplication.daoSession; loading must come before dropAlltable, since dropping
     * removes the rows, and restoreData needs the tables that createTable makes.
     */
    public void migrateData(Database db, int newVersion) {
        AnalyticsApplication.daoSession = new DaoMaster(db).newSession();

        if(AnalyticsApplication.daoSession == null) return;

        recoverData(db,newVersion);
        dropAlltable(db);

        createTable(db);
        restoreData();
    }

    private void createTable(Database db) {
        // With ifNotExists false this issues plain CREATE TABLE statements, which succeed here
        // because dropAlltable has just removed the tables.
        DaoMaster.createAllTables(db, false);
    }

    private void restoreData() {
        // Each restore clears its table first and then inserts only from its own saved list.
        restoreTabData();
        restoreWebData();
        restoreBookMarkData();
        restoreTrackerData();
    }

    /**
     * Tracker rows keep the order loadAll gave them, unlike the other tables, and copy id, url and
     * name; a null list, left by a failed load during recovery, leaves the table empty.
     */
    private void restoreTrackerData() {
        TrackerDao mTrackerDao = AnalyticsApplication.daoSession.getTrackerDao();
        mTrackerDao.deleteAll();
        if (trackerList != null) {
            for (Tracker tracker : trackerList) {
                mTrackerDao.insert(new Tracker(tracker.getId(), tracker.getUrl(), tracker.getName()));
            }
        }
    }

    private void restoreTabData() {
        tabhistoryDao mTabHistoryDao =
                AnalyticsApplication.daoSession.getTabhistoryDao();
        mTabHistoryDao.deleteAll();

        if (tabHistoryList != null && tabHistoryList.size() > 0) {
            // Reverses the saved list in place, so rows are inserted opposite to the order loadAll
            // returned them; the stored ids are copied, so primary keys survive the rebuild.
            Collections.reverse(tabHistoryList);
            for (int i = 0; i < tabHistoryList.size(); i++) {
                tabhistory mTabhistory = new tabhistory();
                mTabhistory.setId(tabHistoryList.get(i).getId());
                mTabhistory.setPagetitle(tabHistoryList.get(i).getPagetitle());
                mTabhistory.setUrl(tabHistoryList.get(i).getUrl());
                mTabhistory.setRating(tabHistoryList.get(i).getRating());
                mTabhistory.setCountry(tabHistoryList.get(i).getCountry());
                mTabhistory.setStatus(tabHistoryList.get(i).getStatus());
                mTabhistory.setCategories(tabHistoryList.get(i).getCategories());
                // Rows from before version 2 have no type (null), which reads as a normal tab.
                mTabhistory.setType(tabHistoryList.get(i).getType());

                mTabHistoryDao.insert(mTabhistory);
            }
        }
    }

    private void restoreWebData() {
        webhistoryDao mWebHistoryDao =
                AnalyticsApplication.daoSession.getWebhistoryDao();
        mWebHistoryDao.deleteAll();

        if (webHistoryList != null && webHistoryList.size() > 0) {
            // Same pattern as the tabs: reverse in place, then copy every field, including the id
            // and dtime, into a fresh entity and insert it.
            Collections.reverse(webHistoryList);
            for (int i = 0; i < webHistoryList.size(); i++) {
                webhistory mWebHistory = new webhistory();
                mWebHistory.setId(webHistoryList.get(i).getId());
                mWebHistory.setPagetitle(webHistoryList.get(i).getPagetitle());
                mWebHistory.setUrl(webHistoryList.get(i).getUrl());
                mWebHistory.setRating(webHistoryList.get(i).getRating());
                mWebHistory.setCategories(webHistoryList.get(i).getCategories());
                mWebHistory.setCountry(webHistoryList.get(i).getCountry());
                mWebHistory.setStatus(webHistoryList.get(i).getStatus());
                mWebHistory.setDtime(webHistoryList.get(i).getDtime());
                mWebHistoryDao.insert(mWebHistory);
            }
        }

    }

    private void restoreBookMarkData() {
        bookmarksDao mBookmarksDao =
                AnalyticsApplication.daoSession.getBookmarksDao();
        mBookmarksDao.deleteAll();

        if (bookmarkList != null && bookmarkList.size() > 0) {
            // Bookmarks follow the same reverse-then-copy pattern and keep their ids.
            Collections.reverse(bookmarkList);
            for (int i = 0; i < bookmarkList.size(); i++) {
                bookmarks mBookMark = new bookmarks();
                mBookMark.setId(bookmarkList.get(i).getId());
                mBookMark.setPagetitle(bookmarkList.get(i).getPagetitle());
                mBookMark.setUrl(bookmarkList.get(i).getUrl());
                mBookMark.setRating(bookmarkList.get(i).getRating());
                mBookMark.setCountry(bookmarkList.get(i).getCountry());
                mBookMark.setStatus(bookmarkList.get(i).getStatus());
                mBookMark.setCategories(bookmarkList.get(i).getCategories());
                mBookmarksDao.insert(mBookMark);
            }
        }
    }

    /**
     * For each DAO class, creates a table named after the DAO's table plus _TEMP that holds only
     * those DAO columns the existing table already has, then copies them across with INSERT ...
     * SELECT. Example: if the DAO maps id, url and type but the old table has only id and url, the
     * temp table gets id and url and type is left out.
     */
    private void generateTempTables(Database db,Class<? extends AbstractDao<?, ?>>... daoClasses){
        for(int i = 0; i < daoClasses.length; i++){
            DaoConfig daoConfig = new DaoConfig(db, daoClasses[i]);

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");
            ArrayList<String> properties = new ArrayList<>();

            StringBuilder createTableStringBuilder = new StringBuilder();

            createTableStringBuilder.append("CREATE TABLE ").append(tempTableName).append(" (");

            String separator = "";
            for(int j = 0; j < daoConfig.properties.length; j++){
                String columnName = daoConfig.properties[j].columnName;

                // getColumns queries the live table once per property; a failed query yields an
                // empty list, so no column is kept for that table.
                if(getColumns(db,tableName).contains(columnName)){
                    properties.add(columnName);

                    String type = null;

                    // An unsupported Java type is recorded to Crashlytics, once in getTypeByClass
                    // and again here, and building the statement goes on.
                    try {
                        type = getTypeByClass(daoConfig.properties[j].type);
                    }catch (Exception exception){
                        FirebaseCrashlytics.getInstance().recordException(exception);
                    }

                    createTableStringBuilder.append(separator).append(columnName).append(" ").append(type);

                    // The primary key flag comes from the DAO property, so the temp table keeps
                    // the same key column as long as the old table has it.
                    if(daoConfig.properties[j].primaryKey){
                        createTableStringBuilder.append(" PRIMARY KEY");
                    }

                    // The separator starts empty, so only columns after the first get a leading
                    // comma.
                    separator = ",";
               }
            }
            createTableStringBuilder.append(");");

            db.execSQL(createTableStringBuilder.toString());
            // The same ordered list names the columns on both sides of the copy, so each value
            // lands in its own column.
            db.execSQL("INSERT INTO " + tempTableName + " (" + TextUtils.join(",", properties) + ") SELECT " + TextUtils.join(",", properties) + " FROM " + tableName + ";");
        }

    }

    /**
     * Maps a DAO property's Java type to an SQLite column type: String to TEXT; Long, Integer or
     * primitive long to INTEGER; Boolean to BOOLEAN. Any other type, such as primitive int or
     * Double, is reported to Crashlytics and thrown.
     */
    private String getTypeByClass(Class<?> type) throws Exception{
        if(type.equals(String.class)){
            return "TEXT";
        }
        if(type.equals(Long.class) || type.equals(Integer.class) || type.equals(long.class)){
            return "INTEGER";
        }
        if(type.equals(Boolean.class)){
            return "BOOLEAN";
        }

        Exception exception = new Exception(CONVERSION_CLASS_NOT_FOUND_EXCEPTION.concat(" - Class: ").concat(type.toString()));
        FirebaseCrashlytics.getInstance().recordException(exception);
        throw exception;
    }

    /**
     * Reads a table's column names by running a one-row SELECT *; the cursor reports its columns
     * even when the table holds no rows. Any error, such as a missing table, is logged and gives
     * an empty list, and the cursor is closed in every case.
     */
    private static List<String> getColumns(Database db, String tableName) {


        List<String> ar = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " limit 1", null);
            if (cursor != null) {
                ar = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception e) {
            Logger.logE(tableName,e.getMessage()+e);
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ar;
    }

    private void dropAlltable(Database db) {
        // With ifExists true each DROP uses IF EXISTS, so a table the old schema lacks does not
        // stop the drop.
        DaoMaster.dropAllTables(db, true);
    }

    /**
     * Fills the list fields from the current tables through the new session; the tab table may
     * need its type column added before it can be read, and the tracker load may fail.
     */
    private void recoverData(Database db,int newVersion){
        // retrieve data from your old tables
        Logger.logI("MigrateHelper","db "+db+" version "+newVersion);
        Logger.logI("MigrateHelper","daoSession "+AnalyticsApplication.daoSession);

        if(AnalyticsApplication.daoSession!=null) {
            bookmarkList = AnalyticsApplication.daoSession.getBookmarksDao().loadAll();
            // The check reads the tab table's actual columns, so the ALTER runs only when the type
            // column is absent.
            if(!getColumns(db, AnalyticsApplication.daoSession.getTabhistoryDao().getTablename()).contains(tabhistoryDao.Properties.Type.columnName)){
                // A tab table from before version 2 does not have the type column that the new DAO
                // selects. Adding it first lets loadAll read the old rows.
                db.execSQL("ALTER TABLE "+ AnalyticsApplication.daoSession.getTabhistoryDao().getTablename() +" ADD COLUMN type" + " VARCHAR;");
                // If loading still fails, the exception is printed and tabHistoryList keeps what
                // it held before, which is null on a first migration, so restoreTabData then
                // writes no tabs.
                try{
                    tabHistoryList = AnalyticsApplication.daoSession.getTabhistoryDao().loadAll();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else{
                tabHistoryList = AnalyticsApplication.daoSession.getTabhistoryDao().loadAll();
            }
            webHistoryList = AnalyticsApplication.daoSession.getWebhistoryDao().loadAll();
            try{
                // Tracker choices are kept too; a schema without the table has none.
                trackerList = AnalyticsApplication.daoSession.getTrackerDao().loadAll();
            }catch (Exception e){
                // Null rather than an empty list marks the failed load; restoreTrackerData then
                // only clears the new table.
                trackerList = null;
            }
        }
    }
}
