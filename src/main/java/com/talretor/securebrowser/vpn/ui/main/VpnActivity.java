package com.talretor.securebrowser.vpn.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.activity.ParentActivity;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.NotificationHandler;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.eventbus.ActionNotificationEvent;

import de.greenrobot.event.EventBus;

/**
 * The VPN screen: hosts VpnHomeFragment, carries out the actions the VPN notification, the traffic
 * controller and auto-connect send to it, and passes deep links on to NotificationHandler.
 */
public class VpnActivity extends ParentActivity {
    private static final String SCREEN_VPN = "SCREEN_VPN";
    private static final String ACTION_DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    private static final String ACTION_DISCONNECTED = "com.brarilia.vpn.ui.main.ACTION_DISCONNECTED";
    private static final String ACTION_CONNECT = "com.brarilia.vpn.ui.main.ACTION_CONNECT";

    /** True while the user is logged out; licence answers are not parsed then. */
    public static boolean UserLogout = false;
    public static boolean IsUserLoggin = false;
    /** True from onCreate to onDestroy: the traffic controller and the service then talk to this screen directly. */
    public static boolean I_AM_ALIVE = false;
    /** Action the fragment carries out on its next resume (connect). */
    public static String PENDING_ACTION = "";
    private static VpnActivity instance;

    public VpnHomeFragment vpnHomeFragment;
    /** A disconnect asked for before the fragment was bound to the service; the fragment carries it out. */
    public boolean mIsDisconnectPressed = false;
    public boolean userClickedDisFromNot = false;

    public static VpnActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_drawer);
        instance = this;
        I_AM_ALIVE = true;
        ScreenNavigation.pushActivApp(SCREEN_VPN);
        if (savedInstanceState == null) {
            vpnHomeFragment = VpnHomeFragment.newInstance();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, vpnHomeFragment, VpnHomeFragment.TAG).commit();
        } else {
            vpnHomeFragment = (VpnHomeFragment) getSupportFragmentManager().findFragmentByTag(VpnHomeFragment.TAG);
        }
        GlobalVariables.getInstnace().mainActivityFragment = vpnHomeFragment;
        EventBus.getDefault().register(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_DISCONNECT_VPN.equals(action)) {
            mIsDisconnectPressed = true;
            userClickedDisFromNot = true;
        } else if (ACTION_DISCONNECTED.equals(action)) {
            showSnackBar(R.string.traffic_limit_bound_message, findViewById(R.id.frame_container));
        } else if (ACTION_CONNECT.equals(action)) {
            PENDING_ACTION = action;
        }
        if (NotificationHandler.Companion.getInstance().isDeepLink(intent)) {
            NotificationHandler.Companion.getInstance().init(this, intent);
            NotificationHandler.Companion.getInstance().processIntent();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ScreenNavigation.popActivApp(SCREEN_VPN);
        if (GlobalVariables.getInstnace().mainActivityFragment == vpnHomeFragment)
            GlobalVariables.getInstnace().mainActivityFragment = null;
        if (instance == this) {
            instance = null;
            I_AM_ALIVE = false;
        }
    }

    public void onEventMainThread(ActionNotificationEvent event) {
        showSnackBar(event.getMessage(), findViewById(R.id.frame_container));
    }

    /**
     * The drawer menu (30) and the region list (31) are started by the fragment through this
     * activity, so their results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == VPNDrawer.Drawer_Result || requestCode == RegionAcitivity.Region_Result) && vpnHomeFragment != null)
            vpnHomeFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * With the browser as start screen, back returns to it; otherwise the user is asked before the
     * app is left.
     */
    @Override
    public void onBackPressed() {
        if (UserPref.getInstance().getIsBrowser()) {
            if (!NativeHelper.getInstnace().checkActivity(HomeActivity.getInstance()))
                ScreenNavigation.getInstance().callHomeActivity(this, "");
            finish();
        } else {
            exitAlert(this);
        }
    }

    public static void exitAlert(final Activity activity) {
        new AppEndDialogueBuilder(activity).setMessage(activity.getString(R.string.exit_app_message))
                .setPositiveButton(activity.getString(R.string.alert_confirm))
                .setNegativeButton(activity.getString(R.string.alert_cancel))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        activity.finishAffinity();
                    }
                })
                .show();
    }

    public static void showSnackBar(String message, View view) {
        if (view != null && !TextUtils.isEmpty(message))
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackBar(int resId, View view) {
        if (view != null)
            showSnackBar(view.getContext().getString(resId), view);
    }
}
