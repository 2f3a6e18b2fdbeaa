/*
 * Opens the greenDAO database through DaoMaster and, when SQLite reports a schema upgrade, passes
 * the database to the MigrateHelper singleton, which saves the rows, rebuilds the tables and
 * writes the rows back.
 */
package com.talretor.securebrowser.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talretor.securebrowser.helpers.logger.Logger;

import org.greenrobot.greendao.database.Database;

import webHistoryDatabase.DaoMaster;

public class DataBaseOpenHelper extends DaoMaster.OpenHelper{

    public DataBaseOpenHelper(Context context, String name) {
        super(context, name);
    }

    public DataBaseOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    /**
     * Holds the database from the most recent onUpgrade call and stays null until an upgrade has
     * run through this helper.
     */
    public Database db = null;

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        Logger.logI("DataBaseOpenHelper","Upgrading schema from version " + oldVersion + " to " + newVersion +" by MigrateHelper");
        this.db = db;
        MigrateHelper.getInstance().migrateData(db,newVersion);
    }
}
