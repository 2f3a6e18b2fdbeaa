/*
 * Application subclass that keeps a static reference to itself and performs process-wide setup.
 * onCreate sets that reference first, then starts a worker thread that initializes the libraries,
 * the app id, the encrypted database and the VPN status. Meanwhile the main thread configures the
 * backend, dialogs, connectivity listeners and Firebase. Connectivity changes feed
 * checkForAutoConnectVpn, which hands off to AutoConnectHelper when the user has enabled
 * auto-connect. clearData wipes preferences and the database and rebuilds them, stopping an active
 * VPN by binding to its service.
 */
package com.talretor.securebrowser.vpn;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.brarilia.common.CommonLibrary;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.database.SecureDB;
import com.brarilia.common.database.Settings;
import com.brarilia.common.dialogs.BrariliaDialog;
import com.brarilia.common.id.HardwareId;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.facebook.FacebookSdk;
import com.solvario.utils.InitLib;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.application.AnalyticsApplication;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectAcitivity;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectHelper;
import com.talretor.securebrowser.vpn.controller.database.VpnDBInitialization;
import com.talretor.securebrowser.vpn.receiver.WifiConnectionReceiver;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.VpnUtil;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import de.blinkt.openvpn.core.PRNGFixes;
import de.blinkt.openvpn.core.VpnStatus;

import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class TalretorVPNApplication extends AnalyticsApplication {

    public static final String APP_FONT = "fonts/sf-ui-regular.ttf";
    /**
     * Set in onCreate; getAcronym and the Fonts enum read it and fail if they are used before
     * then.
     */
    private static TalretorVPNApplication instance;
    /**
     * Written by setIsMyAppInBackGround and mirrored into UserPref.
     */
    public static boolean isMyAppInBackground;

    public FirebaseAnalytics mFirebaseAnalytics;
    private static final String TAG = TalretorVPNApplication.class.getSimpleName();
    private static final String ACRONYM_PRO = "AVPP0";
    private static final String ACRONYM_FREE = "AVPN0";


    private Handler backgroundHandler;


    /**
     * Filled lazily by getAlarmManager.
     */
    private AlarmManager mAlarmManager = null;

    /**
     * @return Singleton application
     */
    public static TalretorVPNApplication getInstance() {
        return instance;
    }

    private void setAutoconnect() {
        // Listeners are registered only when the build config shows auto-connect; otherwise
        // network changes never trigger the check.
        if (AppConfig.Companion.getShowAutoConnect()) {
            ConnectivityManager connMgr = (ConnectivityManager)
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            // API 21+ uses a callback with an empty NetworkRequest, which matches any network, and
            // both gaining and losing one re-run the check. Older devices fall back to the
            // CONNECTIVITY_ACTION broadcast. Neither listener is unregistered, so each lives as
            // long as the process.
            if (Build.VERSION.SDK_INT >= 21) {
                connMgr.registerNetworkCallback(new NetworkRequest.Builder().build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        checkForAutoConnectVpn();
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        checkForAutoConnectVpn();
                    }
                });
            } else {
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        checkForAutoConnectVpn();
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
    }

    private void checkForAutoConnectVpn() {
        if (UserPref.getInstance().getAutoConnect()) {
            // The layout is reset only when an AutoConnect activity instance exists and passes
            // NativeHelper's check; the helper is told about the change either way.
            if ((AutoConnectAcitivity.Companion.getInstance() != null) && NativeHelper.getInstnace().checkActivity(AutoConnectAcitivity.Companion.getInstance())) {
                AutoConnectAcitivity.Companion.getInstance().setDefaultLayoutOutside();
            }
            AutoConnectHelper.Companion.getInstance().whenStatusChanged(getInstance());
        }
    }

    public static String getAcronym() {
        if (instance == null) throw new IllegalStateException("Initialize application first");
        // Any license type other than "paid" (case ignored), including null, gives the free
        // acronym.
        return "paid".equalsIgnoreCase(TrafficController.getInstance(instance).getLicenseType()) ? ACRONYM_PRO : ACRONYM_FREE;
    }

    public static void handleSSLHandshake() {
        try {
            // Passing null key and trust managers makes init use the platform defaults, and the
            // resulting socket factory becomes the default for every later HttpsURLConnection.
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Captured before replacement so the new verifier delegates to the previous default
            // and keeps its decisions.
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return defaultVerifier.verify(hostname, session);
                }
            });
        } catch (Exception e) {
        }
    }

    public void setIsMyAppInBackGround(Activity act, boolean check) {
        isMyAppInBackground = check;
        UserPref.getInstance().setMyAppWasInBackground(isMyAppInBackground);
    }
    public enum Fonts {
        KIEVIT_LIGHT("fonts/KievitWeb-Light.ttf");

        Typeface typeface;

        /**
         * Each constant loads its typeface when the enum class is first used, through
         * getInstance(), so Fonts must not be touched before onCreate has run.
         */
        Fonts(String assetsPath) {
            typeface = Typeface.createFromAsset(TalretorVPNApplication.getInstance().getAssets(), assetsPath);
        }

        public Typeface getTypeface() {
            return typeface;
        }
    }


    private void initLibs() {
        InitLib.Companion.initLib(this);
        com.solvario.logger.InitLib.Companion.initLib(this);
        com.solvario.sociallogin.InitLib.Companion.initLib(this);
    }

    public void onCreate() {
        super.onCreate();
        // Must come before the worker thread starts, since getAcronym inside it throws
        // IllegalStateException while instance is null.
        instance = this;
        Logger.logE(TAG, "onCreate called");
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(getApplicationContext());

        // Runs off the main thread, so other code that needs SecureDB or the app id right after
        // startup may run before this work finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                initLibs();
                GeneralPrefs.setAppId(TalretorVPNApplication.this, getAcronym());
                initSecureDb();
                VpnStatus.initLogCache(getApplicationContext().getCacheDir());
                TalretorVpnPrefs.saveVpnConnectionStatus(TalretorVPNApplication.this, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                if (!UserPref.getInstance().getFirstOpen())
                    UserPref.getInstance().setFirstOpen(true);

            }
        }).start();

        // These main-thread steps run concurrently with the worker above, with no ordering between
        // them.
        CommonLibrary.setDeveloperBuild(false);
        Backend.selectServer("SERVER");

        PRNGFixes.apply();

        BrariliaDialog.setDefaultIcon(R.mipmap.app_icon);

        // Equivalent to API level 24 or higher; the receiver is registered at runtime and never
        // unregistered.
        if (Build.VERSION.SDK_INT - 24 >= 0) {
            registerReceiver(new WifiConnectionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        setAutoconnect();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Only success is handled, and the token is just logged.
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
          @Override
          public void onSuccess(InstanceIdResult instanceIdResult) {
            Logger.logE("token", instanceIdResult.getToken());
          }
    });

    }

    private void setupAdjust() {
    }

    private void initSecureDb() {
        Logger.logD(TAG, "initSecureDb");
        VpnDBInitialization dbInit = new VpnDBInitialization();
        // The seed comes from HardwareId.getSalt; clearData calls this method again after deleting
        // the instance, so the database is re-created with a freshly fetched seed.
        String seed = HardwareId.getSalt(getApplicationContext());
        Logger.logD(TAG, "initSecureDb partial seed loaded");
        SecureDB.init(getApplicationContext(), seed, dbInit);
    }

    public void clearData() {
        Logger.logD(TAG, "clearData");
        // Stopping is asynchronous: bindService returns at once and the stop happens in
        // onServiceConnected, so the wipe below may finish before the VPN is down.
        if (VpnUtil.isVpnActive(this)) {
            disconnectFromVpn();
        }
        SharedPreferencesUtilities.clear(this);
        Settings.deleteTable();
        SecureDB.deleteInstance();
        // The database is re-created empty after the old instance is deleted, and the app id is
        // written again after the preferences were cleared.
        initSecureDb();
        GeneralPrefs.setAppId(this, getAcronym());
    }

    private void disconnectFromVpn() {
        Intent intent = new Intent(this, BrariliaOpenVpnService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE );
    }

    /**
     * One-shot connection: it stops the VPN through the bound service, then unbinds itself so the
     * binding does not outlive the stop.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.logD(TAG, "onServiceConnected " + className.getClassName());

            BrariliaOpenVpnService.LocalBinder binder = (BrariliaOpenVpnService.LocalBinder) service;
            BrariliaOpenVpnService vpnService = binder.getService();
            VpnUtil.stopVpnConnection(TalretorVPNApplication.this, vpnService);

            unbindService(mServiceConnection);

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.logD(TAG, "onServiceDisconnected " + className.getClassName());
        }
    };



    public AlarmManager getAlarmManager() {
        // Cached after the first lookup, so later calls return the same instance.
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        }
        return mAlarmManager;
    }


}
