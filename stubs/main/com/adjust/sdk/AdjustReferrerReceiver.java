/*
 * Stand-in for the Adjust SDK's com.adjust.sdk.AdjustReferrerReceiver (not served). The real one
 * passes the install referrer to the Adjust attribution server; with no such server here it only
 * logs the referrer it was given.
 */
package com.adjust.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AdjustReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            Log.i("Adjust", "install referrer " + referrer);
        }
    }
}
