/*
 * Holds one shared instance of screen references, UI flags and pending values that the browser and
 * VPN screens set and read for each other. The fields are plain public members with no locking;
 * only the creation in getInstnace is synchronized.
 */
package com.talretor.securebrowser.helpers;

import android.content.Context;

import com.talretor.securebrowser.fragment.FragmentAppPurchase;
import com.talretor.securebrowser.fragment.FragmentHome;
import com.talretor.securebrowser.model.SafetyResult;
import com.talretor.securebrowser.model.SkuModel;
import com.talretor.securebrowser.model.TrackerFoundModel;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Process-wide state shared by the browser and VPN screens while the app runs; nothing here is
 * stored.
 */
public class GlobalVariables {
    private static GlobalVariables instance;

    /** Blocking of the trackers chosen in the tracker list. */
    public static boolean blockTracking = true;
    /**
     * Static like blockTracking, so it is read and set without getInstnace; it starts false.
     */
    public static boolean user_registered = false;

    /**
     * Each reference keeps its fragment reachable until the field is replaced or set to null.
     */
    public FragmentHome currentHomeFragment;
    public VpnHomeFragment mainActivityFragment;
    public FragmentAppPurchase appPurchaseFragment;
    public ArrayList<SkuModel> responseList;
    /**
     * The temp fields pass a page's scan result and trackers between screens; nothing here clears
     * them.
     */
    public SafetyResult tempSafetyResult;
    public ArrayList<TrackerFoundModel> tempTrackerFoundList;

    public boolean isFinishCalled;
    public boolean isDrawerShowing;
    public boolean orientationIsJustChanged;
    public boolean fabVisibility;
    public boolean safeBarVisibility;
    /**
     * The only flag that starts true; every other boolean starts false.
     */
    public boolean appbarVisibility = true;
    public boolean isLaunchVpnAcivityCalled;
    public boolean isAppUpgraded;
    public boolean isLicenseFetched;
    public boolean justBackPressed;
    public boolean isKeyboardShowing;
    public boolean tempIsReportAvailable;
    public boolean tempIsTrackerAvailable;
    public boolean isHomeActivityCalled;
    public boolean shouldPageReload;
    public boolean isFirstFragmentIdFixed;
    public boolean isDrawerBottomShowing;
    public boolean forceLoader;

    public String lastDirectUrl;
    public String lastDirectConsumedUrl;
    public String currentFragmentTag;
    public String downloadURL;
    public String downloadfileName;
    /**
     * Set from DownloadManager.enqueue in DownloadHelper; it stays 0 until a download is queued.
     */
    public long mDownloadedFileID;

    private GlobalVariables() {
    }

    public static synchronized GlobalVariables getInstnace() {
        if (instance == null) {
            instance = new GlobalVariables();
        }
        return instance;
    }

    /**
     * A request that failed for want of a network, kept so it can be sent again.
     */
    public static class LastNetworkConnection {
        public boolean isJsonRequest;
        /**
         * The stored Context keeps its object reachable for as long as the request is kept.
         */
        public Context context;
        public NetworkResultListener listener;
        public String url;
        public JSONObject jsonObject;
        public String correspondingClass;
    }
}
