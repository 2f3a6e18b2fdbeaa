/*
 * Runs the jobs scheduled by ScheduleHitConfig, branching on the job tag. The connectivity job
 * registers one network listener per process: a NetworkCallback on Lollipop and later, otherwise a
 * CONNECTIVITY_ACTION receiver. The listener calls AutoConnectHelper.whenStatusChanged while the
 * app is flagged as having been in the background. The purchase job passes its extras to
 * SubscriptionHelper.createSubc. Every branch returns false, so each job counts as finished when
 * onStartJob returns, while the listener stays registered.
 */
package com.talretor.securebrowser.jobScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectHelper;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class ScheduleJobService extends JobService {

    /**
     * Static fields keep the listeners across service instances in the same process. Null means
     * not registered yet, and that is what stops a second registration on later runs.
     */
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static BroadcastReceiver connectivityReceiver;


    @Override
    public boolean onStartJob(JobParameters params) {

        switch (params.getTag()) {
            case ScheduleHitConfig.scheduleWifiStatusChange: {

                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                // On Lollipop and later a network callback is registered; older versions use the
                // CONNECTIVITY_ACTION broadcast. The listener is registered once and kept for
                // later runs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Without a ConnectivityManager, or with a callback already registered, the
                    // job just finishes without registering anything.
                    if (cm == null) {
                        return false;
                    }
                    if (networkCallback != null) {
                        return false;
                    }
                    try {
                        NetworkRequest.Builder builder = new NetworkRequest.Builder();
                        networkCallback = new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                super.onAvailable(network);
                                // The application and background-flag checks run on each network
                                // event, not at registration, so the listener can stay registered
                                // and react only when needed.
                                if (TalretorVPNApplication.getInstance() != null && UserPref.getInstance().getIsMyAppWasInBackground()) {
                                    AutoConnectHelper.Companion.getInstance().whenStatusChanged(TalretorVPNApplication.getInstance());
                                }
                            }
                        };
                        // onAvailable fires for each network that matches the request as it
                        // becomes available.
                        cm.registerNetworkCallback(builder.build(), networkCallback);
                    } catch (Exception e) {
                        // Resetting to null lets a later run of the job try to register again.
                        networkCallback = null;
                        Logger.logE("ScheduleJobService", "registerNetworkCallback failed: " + e);
                    }
                } else if (connectivityReceiver == null) {
                    connectivityReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (TalretorVPNApplication.getInstance() != null && UserPref.getInstance().getIsMyAppWasInBackground()) {
                                // Unlike the callback path, the receiver also skips the call when
                                // auto-connecting has already started.
                                if (!AutoConnectHelper.Companion.getStartedAutoConnecting()) {
                                    AutoConnectHelper.Companion.getInstance().whenStatusChanged(ScheduleJobService.this);
                                }
                            }
                        }
                    };
                    // Registering on the application context keeps the receiver from being tied to
                    // this short-lived service's lifetime.
                    getApplicationContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
                return false;
            }
            case ScheduleHitConfig.schedulePurchaseJobTAG: {
                Logger.logE("Jobschedule start", "rescheduled the hit");
                if (null != params && params.getExtras() != null) {
                    // The extras are the Bundle that schedulePurchase built.
                    SubscriptionHelper.getInstance().createSubc(params.getExtras());
                }
                return false;
            }
        }

        return false;
    }

    private enum ConnectionType {
        MOBILE, WIFI, VPN, OTHER
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        switch (params.getTag()) {
            case ScheduleHitConfig.scheduleWifiStatusChange:
                // Returning true asks the dispatcher to reschedule the connectivity job when it is
                // stopped early. Any other tag is dropped.
                return true;
        }
        return false;
    }

    private void handleConnectivityChange(boolean state, int type) {
    }

    private void handleConnectivityChange(NetworkInfo networkInfo) {
    }

    private void handleConnectivityChange(boolean state, ConnectionType type) {

    }
}
