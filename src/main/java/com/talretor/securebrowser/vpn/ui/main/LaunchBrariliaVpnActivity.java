/*
 * Starts a VPN connection from a launch intent. onStart finds the profile named by the intent
 * extras, launchVPN checks it and asks for system VPN consent, and onActivityResult fills in
 * credentials and hands the profile to a background thread that starts the VPN service. The chosen
 * profile is kept in mSelectedProfile between these steps, so launchVPN and onActivityResult
 * depend on onStart having set it. The activity finishes itself once the service start is
 * requested, when consent is refused, or when no profile is found.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;

import com.brarilia.common.id.HardwareId;
import com.brarilia.common.utils.HashUtility;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.eventbus.CancelConnectingEvent;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.log.FileLogger;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

public class LaunchBrariliaVpnActivity extends Activity {
    private static final String TAG = LaunchBrariliaVpnActivity.class.getSimpleName();

    /**
     * Intent extra holding the UUID of the profile to connect; onStart looks this up first.
     */
    public static final String EXTRA_KEY = "com.brarilia.openvpnwrapper.shortcutProfileUUID";

    /**
     * Intent extra holding the profile name, used only when the UUID lookup returns no profile.
     */
    public static final String EXTRA_NAME = "com.brarilia.openvpnwrapper.shortcutProfileName";

    /**
     * Request code that ties the consent activity's result back to onActivityResult; launchVPN
     * also passes it when consent was already given.
     */
    private static final int START_VPN_PROFILE = 70;

    /**
     * Set in onStart and read by launchVPN, onActivityResult and the start thread, so those must
     * only run after a profile was resolved.
     */
    private VpnProfile mSelectedProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();

        // Only ACTION_MAIN intents trigger a connection; any other action leaves the activity open
        // without doing anything.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            String profileUUID = intent.getStringExtra(EXTRA_KEY);
            String profileName = intent.getStringExtra(EXTRA_NAME);

            VpnProfile profile = ProfileManager.get(this, profileUUID);
            // If the UUID lookup finds nothing and a name extra was supplied, the profile is
            // looked up by name instead.
            if (profileName != null && profile == null) {
                profile = ProfileManager.getInstance(this).getProfileByName(profileName);
            }


            if (profile == null) {
                Logger.logE(TAG, "unable to retrieve profile to connect");
                finish();
            } else {
                mSelectedProfile = profile;
                launchVPN();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Raises the shared flag on every resume; the code below lowers it again only when the app
        // is in the foreground.
        GlobalVariables.getInstnace().isLaunchVpnAcivityCalled = true;

        // The Handler is created on the main thread here, so the reset runs there 1500 ms later;
        // while the app is in the background the flag stays true.
        if (!TalretorVPNApplication.isMyAppInBackground) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GlobalVariables.getInstnace().isLaunchVpnAcivityCalled = false;
                }
            }, 1500);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // launchVPN also calls this method directly with RESULT_OK when consent already exists, so
        // this branch serves both paths; data is null then and is never read.
        if (requestCode == START_VPN_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                UserPref.getInstance().setUserHadGivenVPNPermission(true);
                // Username is the fixed "0211-" prefix followed by the SHA-1 hash of the hardware
                // id, so a device gets the same username on every connect.
                String uuid = HardwareId.get(getApplicationContext());
                String uuidHash = HashUtility.sha1(uuid);
                uuidHash = "0211-" + uuidHash;
                mSelectedProfile.mUsername = uuidHash;

                // Registered users send the stored auth token as the transient password; others
                // reuse the username hash.
                if (TrafficController.getInstance(getApplicationContext()).isRegistered()) {
                    mSelectedProfile.mTransientPW = TalretorVpnPrefs.getAuthToken(TalretorVPNApplication.getInstance());
                } else {
                    mSelectedProfile.mTransientPW = uuidHash;
                }
                // The service is started on a separate thread, which also finishes the activity
                // after startService returns.
                startOpenVpnThread startOpenVpnThread = new startOpenVpnThread();
                startOpenVpnThread.start();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                EventBus.getDefault().post(new CancelConnectingEvent());
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_CONNECTION_CANCELED);
                finish();
            }
        }
    }

    /**
     * Shows the profile check's error by string resource id; the activity finishes only when OK is
     * pressed.
     */
    void showConfigErrorDialog(int error) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.config_error_found);
        dialog.setMessage(error);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dialog.show();
    }

    void launchVPN() {
        FileLogger.logToFile(LaunchBrariliaVpnActivity.class, "launchVPN");
        // checkProfile returns a string resource id, with no_error_found meaning the profile is
        // usable; any other id is shown and the launch stops.
        int vpnok = mSelectedProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            showConfigErrorDialog(vpnok);
            return;
        }

        // VpnService.prepare returns an Intent when the user still has to approve VPN use, and
        // null when this app is already approved.
        Intent intent = VpnService.prepare(this);

        if (intent != null) {
            // Ask the user for VPN permission
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                Logger.logI(TAG, "vpn not supported");
            }
        } else {
            // Already approved, so the consent step is skipped by feeding the same request code
            // and RESULT_OK straight into onActivityResult.
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }

    }

    /**
     * Builds the start intent from the profile, points it at BrariliaOpenVpnService and starts it;
     * on an exception the trace is printed and the activity is not finished.
     */
    private class startOpenVpnThread extends Thread {
        @Override
        public void run() {
            try {
                Context context = getBaseContext();
                Intent intent = mSelectedProfile.prepareStartService(context);
                intent.setClass(context, BrariliaOpenVpnService.class);
                context.startService(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
