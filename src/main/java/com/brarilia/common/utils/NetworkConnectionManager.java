package com.brarilia.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Handles basic functionality on the Network Connection status.
 */
public class NetworkConnectionManager {
    private static final String TAG = "NWCONNMGR";

    /**
     * Gets the status of the data connection of the phone.
     * 
     * @param context application context
     * @return True if there is an active data connection.
     */
    public static boolean hasNetworkConnectivity(Context context) {
        // When we don't have any context, we are unable to determine the connectivity,
        // so lets return as if true.
        if (context == null) {
            Log.e(TAG, "Unable to retrieve Application Service");
            return true;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.e(TAG, "Unable to retrieve ConnectivityManager");
            // When we cannot get a connectivityManager, we cannot determine
            // connectivity, so lets return as if true.
            return true;
        }

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // False when there is no active network or it is not yet connected.
        return ((networkInfo != null) && networkInfo.isConnected());
    }

}
