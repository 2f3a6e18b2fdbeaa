/*
 * Exposes the server table of BrariliaVpnDbHelper through content URIs under the com.talretor.vpn
 * authority. onCreate fills the shared static UriMatcher and opens the helper, so every other
 * method depends on it having run. query, insert, delete and update map a URI to the server table,
 * and query and delete add an id filter for single-server URIs. After a write they notify the
 * given URI and the full server URI, so observers of cursors returned by query see the change.
 * Static helpers build the URIs that ContentProviderClient passes in.
 */
package com.talretor.securebrowser.vpn.controller.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talretor.securebrowser.helpers.logger.Logger;

import java.util.ArrayList;

public class BrariliaVpnContentProvider extends ContentProvider {

    public static final int ALL_SERVERS = 1;
    public static final int SINGLE_SERVER = 2;
    public static final String AUTHORITY = "com.talretor.vpn";
    private static final String LOG_TAG = BrariliaVpnContentProvider.class.getSimpleName();
    public static final String URI_CONTENT_PREFIX = "content://";
    public static final String DEFAULT_VALUE_STRING = "1";
    private static Uri SERVER_URI = Uri.parse("/server");
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Counter shared by all callers of getUniqueLoaderId; the synchronized increment makes the
     * first call return 1, the next 2, and so on within a process.
     */
    private static int loaderId = 0;

    private BrariliaVpnDbHelper mLocalDatabase;

    public synchronized static int getUniqueLoaderId() {
        loaderId++;
        return loaderId;
    }

    @Override
    public boolean onCreate() {
        // server with no suffix matches ALL_SERVERS; server/# matches only a numeric trailing
        // segment, e.g. server/5, which query and delete read as the row id.
        uriMatcher.addURI(AUTHORITY, "server", ALL_SERVERS);
        uriMatcher.addURI(AUTHORITY, "server/#", SINGLE_SERVER);

        // get the database
        mLocalDatabase = new BrariliaVpnDbHelper(getContext());

        return true;
    }

    public static Uri getServerUri() {
        return Uri.parse(URI_CONTENT_PREFIX + AUTHORITY + SERVER_URI);
    }

    public static Uri getSingleServerUri(long id) {
        return Uri.parse(URI_CONTENT_PREFIX + AUTHORITY + SERVER_URI + "/" + id);
    }

    /**
     * Returns the full server content URI, so ids appended to it by insert give a usable row URI.
     */
    private Uri getContentUriFromUri(Uri uri) {
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case SINGLE_SERVER:
            case ALL_SERVERS:
                return getServerUri();
        }
        return null;
    }

    /**
     * Both matched URI kinds map to the one server table; anything else gives null, which update
     * checks for.
     */
    private String getTableNameFromUri(Uri uri) {
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case SINGLE_SERVER:
            case ALL_SERVERS:
                return BrariliaVpnDbHelper.TABLE_SERVER;
        }
        return null;
    }

    public void sendNotification(Uri uri) {
        if (getContext() != null && getContext().getContentResolver() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * For either server URI kind the list holds the full server URI, so a change made through a
     * single-row URI also reaches observers of the whole table.
     */
    private ArrayList<Uri> getAssociatedViewUris(Uri uri) {
        ArrayList<Uri> uris = new ArrayList<>();
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case ALL_SERVERS:
            case SINGLE_SERVER:
                uris.add(getServerUri());
                break;
        }

        return uris;
    }

    @Override
    public String getType(Uri uri) {

        final int uriType = uriMatcher.match(uri);

        String contentType;
        switch (uriType) {
            case ALL_SERVERS:
            case SINGLE_SERVER:
                contentType = "vnd.android.cursor.dir/vnd.com.talretor.vpn.server";
                break;
            default:
                // Unmatched URIs throw here instead of returning null.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return contentType;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case SINGLE_SERVER:
                queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
                break;
            default:
                break;
        }
        String tableName = getTableNameFromUri(uri);
        queryBuilder.setTables(tableName);

        SQLiteDatabase db = mLocalDatabase.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);

        // A null cursor or a missing context skips the notification URI and only logs.
        if (cursor != null && getContext() != null) {
            // Make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } else {
            Logger.logE(LOG_TAG, "Cursor is null, uri " + uri.toString());
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mLocalDatabase.getWritableDatabase();

        String tableName = getTableNameFromUri(uri);
        // SQLiteDatabase.insert returns the new row id, or -1 on error, hence the test against -1
        // below.
        long identifier = db.insert(tableName, null, values);

        if (identifier > -1) {
            // Get all View Uris associated with the uri that has changed
            sendNotification(uri);
            ArrayList<Uri> viewUris = getAssociatedViewUris(uri);
            for (Uri associatedUri : viewUris) {
                sendNotification(associatedUri);
            }
            Uri contUri = getContentUriFromUri(uri);
            if (contUri != null) {
                return ContentUris.withAppendedId(contUri, identifier);
            } else {
                Logger.logE(LOG_TAG, "ContentUri is null, uri " + uri.toString());
            }
        } else {
            Logger.logE(LOG_TAG, "Database Insert failed, uri " + uri.toString());
        }

        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mLocalDatabase.getWritableDatabase();

        int rowsDeleted = 0;

        switch (uriMatcher.match(uri)) {
            case SINGLE_SERVER:
                String id = uri.getPathSegments().get(1);
                // A caller selection is kept in parentheses after the id test, e.g. id 5 with
                // region=? gives _id=5 AND (region=?).
                selection = BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(selection)
                        ? " AND (" + selection + ')' : "");
                break;
            default:
                break;
        }
        if (selection == null) {
            // A literal 1 matches every row and makes SQLiteDatabase.delete return the count of
            // deleted rows; removeAllServers passes null and so clears the table this way.
            selection = "1";
        }

        String tableName = getTableNameFromUri(uri);

        // The notifications below are sent even when no row was deleted.
        rowsDeleted = db.delete(tableName, selection, selectionArgs);
        // Get all View Uris associated with the uri that has changed
        sendNotification(uri);
        ArrayList<Uri> viewUris = getAssociatedViewUris(uri);
        for (Uri associatedUri : viewUris) {
            sendNotification(associatedUri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsUpdated = 0;

        String tableName = getTableNameFromUri(uri);

        if (tableName != null) {
            SQLiteDatabase db = mLocalDatabase.getWritableDatabase();
            // Rows are chosen only by selection and selectionArgs here, and the id segment of a
            // single-server URI is not read, so updateServerVpnUuid passes _id=? itself.
            rowsUpdated = db.update(tableName,
                    values,
                    selection,
                    selectionArgs);
            // Get all View Uris associated with the uri that has changed
            sendNotification(uri);
            ArrayList<Uri> viewUris = getAssociatedViewUris(uri);
            for (Uri associatedUri : viewUris) {
                sendNotification(associatedUri);
            }
        } else {
            Logger.logE(LOG_TAG, "Can not find a table by uri " + uri.toString());
        }

        return rowsUpdated;
    }
}
