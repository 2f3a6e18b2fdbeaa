package com.talretor.securebrowser.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.service.NotifyUnSecureNetwork;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectHelper;

/**
 * Registered by the application for CONNECTIVITY_ACTION (API 24+, where the manifest form is no
 * longer delivered). On a network change it runs the same auto-connect check as the job service,
 * and starts the unsecured Wi-Fi notifier when it applies.
 */
public class WifiConnectionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                || TalretorVPNApplication.getInstance() == null) {
            return;
        }
        // Auto-connect only acts for a network change while the app is in the background.
        if (UserPref.getInstance().getIsMyAppWasInBackground()
                && !AutoConnectHelper.Companion.getStartedAutoConnecting()) {
            AutoConnectHelper.Companion.getInstance().whenStatusChanged(TalretorVPNApplication.getInstance());
        }
        NotifyUnSecureNetwork.startServiceWhenRequired(context.getApplicationContext());
    }
}
