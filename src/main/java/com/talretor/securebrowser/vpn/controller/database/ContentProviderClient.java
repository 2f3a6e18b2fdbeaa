/*
 * Wraps ContentResolver calls against the server URIs of BrariliaVpnContentProvider, so callers
 * add, look up, tag and clear server rows without building URIs or selections. insertServer stores
 * a row without a uuid, updateServerVpnUuid sets the uuid by row id, and getServerUuid reads it
 * back. VpnWorkflow uses that cached uuid to skip ConnectionConfig when it is present.
 */
package com.talretor.securebrowser.vpn.controller.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talretor.securebrowser.vpn.util.AutoClose;

/**
 * Thin wrapper over ContentResolver calls for the server table of BrariliaVpnContentProvider.
 */
public class ContentProviderClient {

    private static final String LOG_TAG = ContentProviderClient.class.getSimpleName();

    public Uri insertServer(Context context, String name, String region, String host, String port,
                            String protocolIncoming) {
        ContentValues values = new ContentValues();
        values.put(BrariliaVpnDbHelper.COL_SERVER_NAME, name);
        values.put(BrariliaVpnDbHelper.COL_SERVER_HOST, host);
        values.put(BrariliaVpnDbHelper.COL_SERVER_PORT, port);
        values.put(BrariliaVpnDbHelper.COL_SERVER_PROTOCOL, protocolIncoming);
        values.put(BrariliaVpnDbHelper.COL_SERVER_REGION, region);
        return context.getContentResolver().insert(BrariliaVpnContentProvider.getServerUri(),
                values);
    }

    public Cursor getAllServers(Context context) {
        return context.getContentResolver().query(BrariliaVpnContentProvider.getServerUri(), null, null, null, null);
    }

    public Cursor getServer(Context context, long id) {
        return context.getContentResolver().query(BrariliaVpnContentProvider.getSingleServerUri(id), null, null, null, null);
    }


    public Cursor getServer(Context context, String region) {
        ContentResolver contentResolver = context.getContentResolver();
        // The region is bound as an argument rather than spliced into the SQL, so any text in it
        // is matched literally.
        String[] selectionArgs = {region};
        String selection = BrariliaVpnDbHelper.COL_SERVER_REGION + "=?";
        return contentResolver.query(BrariliaVpnContentProvider.getServerUri(), null, selection, selectionArgs, null);
    }

    public int updateServerVpnUuid(Context context, long serverId, String uuid) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] selectionArgs = {String.valueOf(serverId)};
        ContentValues values = new ContentValues();
        values.put(BrariliaVpnDbHelper.COL_SERVER_UUID, uuid);
        // The id is matched through the selection on the all-servers URI because the provider's
        // update reads only the selection; the return is the count of changed rows.
        return contentResolver.update(BrariliaVpnContentProvider.getServerUri(), values, BaseColumns._ID + "=?", selectionArgs);
    }

    public String getServerUuid(Context context, long serverDbId) {
        String uuid = null;
        // Only the uuid column is requested. The first row is read and the cursor closed, giving
        // null when the cursor is null or no row exists.
        Cursor cursor = context.getContentResolver().query(BrariliaVpnContentProvider.getSingleServerUri(serverDbId), new String[]{BrariliaVpnDbHelper.COL_SERVER_UUID}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int uuidColumnIndex = cursor.getColumnIndex(BrariliaVpnDbHelper.COL_SERVER_UUID);
                uuid = cursor.getString(uuidColumnIndex);
            }
            AutoClose.closeSilently(cursor);
        }
        return uuid;
    }

    public long getServerId(Context context, String region) {
        // -1 signals an empty region or no matching row; when several rows share a region, the
        // first one returned is used.
        long id = -1;

        if (!TextUtils.isEmpty(region)) {
            Cursor cursor = getServer(context, region);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int serverIdIndex = cursor.getColumnIndex(BaseColumns._ID);
                    id = cursor.getLong(serverIdIndex);
                }
                AutoClose.closeSilently(cursor);
            }
        }

        return id;
    }

    public void removeAllServers(Context context) {
        // The provider turns the null selection into 1, so every server row is removed.
        context.getContentResolver().delete(BrariliaVpnContentProvider.getServerUri(), null, null);
    }
}
