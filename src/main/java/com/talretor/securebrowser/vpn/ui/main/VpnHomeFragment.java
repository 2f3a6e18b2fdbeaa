/*
 * Drives the VPN home screen: it binds to the VPN service, shows the connection state, the traffic
 * quota, the selected region and any promo or subscription status, and routes menu, region and
 * upgrade actions. The bound service in mService, together with the flags mStartButtonPressed,
 * mStartedNewConnection, connetingToVpn and mCanSwitchRegion, decides which of the connected,
 * connecting or disconnected renderers runs, and initStatus maps each service status onto one of
 * them. A connect tap sets a licence-wait flag and fetches the licence. The tunnel is then started
 * either by a licence event or by a runVPN call delayed 8 seconds, whichever comes first, because
 * runVPN clears that flag. EventBus main-thread handlers, registered from onResume, refresh the
 * quota, promo and login views when licence, subscription and user events arrive. Static helpers
 * build upgrade intents and clear login state for callers that hold no fragment.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.dialogs.RateMeDialogUtils;
import com.brarilia.common.utils.DrawableUtils;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.solvario.sociallogin.socialLogin.FbSignInHandler;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.NormaWebviewActivity;
import com.talretor.securebrowser.activity.RedeemActivity;
import com.talretor.securebrowser.activity.WatchContentActivity;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.ToastHelper;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.security.WifiSecurityHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.helpers.vpn_helper.CountryFlags;
import com.talretor.securebrowser.helpers.vpn_helper.InitializeVpn;
import com.talretor.securebrowser.model.RedeemListData;
import com.talretor.securebrowser.service.NotifyUnSecureNetwork;
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.util.dialogs.NativeDialogs;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectAcitivity;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectHelper;
import com.talretor.securebrowser.vpn.controller.JsonConfigParser;
import com.talretor.securebrowser.vpn.controller.JsonParser;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.eventbus.AllPromoFetched;
import com.talretor.securebrowser.vpn.eventbus.AllSubscFetched;
import com.talretor.securebrowser.vpn.eventbus.CancelConnectingEvent;
import com.talretor.securebrowser.vpn.eventbus.CancelledsubsFetched;
import com.talretor.securebrowser.vpn.eventbus.DiscountedPromoAvailable;
import com.talretor.securebrowser.vpn.eventbus.TalretorUserFetched;
import com.talretor.securebrowser.vpn.eventbus.LicenceFetched;
import com.talretor.securebrowser.vpn.eventbus.LicenceFetchedFailed;
import com.talretor.securebrowser.vpn.eventbus.LicenceFetchedVPN;
import com.talretor.securebrowser.vpn.eventbus.LoginSuccess;
import com.talretor.securebrowser.vpn.eventbus.SubscriptionUpdated;
import com.talretor.securebrowser.vpn.eventbus.VpnStatusEvent;
import com.talretor.securebrowser.vpn.licensing.LicensesRefreshedEvent;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.subscriptions.Subscriptions;
import com.talretor.securebrowser.vpn.ui.authentication.SetupAccountActivity;
import com.talretor.securebrowser.vpn.ui.iab.UpgradeVpnActivity;
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper;
import com.talretor.securebrowser.vpn.util.AutoClose;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.talretor.securebrowser.vpn.util.Util;
import com.talretor.securebrowser.vpn.util.VpnUtil;
import com.talretor.securebrowser.vpn.util.log.FileLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.blinkt.openvpn.core.VpnStatus;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the byte-count listener so that updateByteCount receives session totals, but only
 * between onResume, which adds the listener, and onPause, which removes it.
 */
public class VpnHomeFragment extends Fragment implements VpnStatus.ByteCountListener {
    public static final String TAG = VpnHomeFragment.class.getSimpleName();
    /**
     * 3,600,000 ms times 24 gives 86,400,000 ms. checkVpnServerList uses it as the minimum gap
     * between two server-list fetches.
     */
    public static final long HOURS_24 = 3600000L * 24;
    /**
     * Preference key under which checkVpnServerList reads the time of the last server-list fetch
     * as a long.
     */
    public static final String VPN_SERVER_LIST = "VpnServerListJson";
    public static boolean isToHitCanclePromo = false;
    /**
     * Reset to false when a SubscriptionUpdated event reports a promo purchase.
     */
    public static boolean userJustLogin = false;
    /**
     * Five minutes, so 300,000 ms. shouldDisplayRateMeDialog compares it with the elapsed time
     * since the last stored display time.
     */
    private static final long RATE_ME_DIALOG_AGO = DateUtils.MINUTE_IN_MILLIS * 5;
    /**
     * Set to this fragment on every onResume and returned by getInstance, so it is null until the
     * first resume.
     */
    private static VpnHomeFragment instance;
    /**
     * Cleared 2 seconds after a CancelConnectingEvent is handled.
     */
    public static boolean userCalledDisconnect = false;
    private ProgressDialog progressDialog;
    View mPageLayout;
    View ll_private_policy;
    private TextView loginRegisterButton;
    private RegionDialogFragment regionDialogFragment;
    ImageView ivPlaceHolderFill;
    private ImageView ivMoreOption;
    private AppEndDialogueBuilder dialog;
    ImageView imVitalSecurity;
    TextView mUpgradeButton;
    /**
     * Row id of the chosen server. Zero or less means none, and runVPN then falls back to the
     * default server's id.
     */
    protected long mSelectedServerId = 0L;
    private String mSelectedServerRegion = null;
    /**
     * Set by setNewTrafficUI once a free user's floored usage reaches 100 percent. While it is
     * true and no tunnel is connected, onClickVpnButton2 does nothing beyond saving the region.
     */
    private boolean isReachedTrafficLimit = false;
    LottieAnimationView mConnectionStatus;
    /**
     * Guards against a second connect tap. onClickVpnButton2 sets it, and the status renderers or
     * a failed start clear it.
     */
    private boolean mStartedNewConnection = false;
    /**
     * True after runVPN starts a tunnel successfully. While it is set, initStatus renders
     * NOTCONNECTED, NONETWORK and AUTH_FAILED as still connecting, because the service may report
     * these before it starts.
     */
    private boolean mStartButtonPressed = false;
    /**
     * Becomes true only in changeStatusDisconnect. While it is false, changeRegionNew stops the
     * tunnel before it opens the picker.
     */
    private boolean mCanSwitchRegion = false;
    private boolean isConnected = false;
    private Random random = new Random();
    /**
     * When true, setupRippleAnimation and stopRippleAnimation return at once.
     */
    private boolean dontShowRippleAnim = false;
    TextView mTrafficCounter;
    TextView mTrafficDescription;
    private int licenFailedCount = 0;
    /**
     * Resolved through setLottieFile during field initialisation, which runs before onCreate, so
     * the configuration helper must already be usable when the fragment is constructed.
     */
    private String pointinAnim = setLottieFile("vince_pointing_up");
    /**
     * Starting point of the cycle in getVinceAnimation. With festive animations on, the name gets
     * an underscore and key suffix, and the cycle only knows the plain names and the "_Christmas"
     * names, so any other suffix falls to the default branch.
     */
    private String currentVinceAnimation = setLottieFile("bull_airplane");
    private boolean vincePlaying = false;
    /**
     * Animation that the connecting state last loaded. animateVince(2) reloads the pointing
     * animation only when this differs from pointinAnim.
     */
    private String currentConnectingAnim = setLottieFile("vince_pointing_up");
    /**
     * Remaining number of pointing plays. A negative value makes vinceFingerPointing loop forever.
     * onResume reloads it from configuration.
     */
    private int vinceAlreadyPointedFingerCount = PlistHelper.getInstance().getVinceAnimationCount();
    /**
     * Prevents vinceFingerPointing from starting the pointing animation again while it is already
     * playing. onResume resets it.
     */
    private boolean isBullpointing = false;
    protected BrariliaOpenVpnService mService;
    /**
     * Paid users lose the upgrade button only while this is true. updatePromoDaysLeftText sets it
     * false so that the button keeps the promo's text.
     */
    private boolean shouldShowUpdateBtn = true;
    private TextView tvpromoname;
    private TextView tvpromo;
    private TextView tvpromoexpirydate;
    private LinearLayout llPromoInfo;
    /**
     * Panel currently shown. switchAnimation ignores a request for the panel that is already
     * showing.
     */
    private boolean showingPrivacy;
    private LinearLayout vg_loader;
    private LinearLayout buttonUpgradeVpn;
    TextView mVpnLocationDescription;
    TextView mVpnLocationDescriptionValue;
    private ImageView iv_lock;
    ImageView iv_flag, iv_arrow_down;
    private LottieAnimationView lottieAnimationView;
    private RelativeLayout lottieContainer;
    private TextView tv_connect_status;
    private SwitchCompat igswitch;
    private TextView tv_start_trial;
    private TextView tv_privacy_msg;
    /**
     * Set by onActivityResult so that the onResume that follows skips the token check and traffic
     * refresh once.
     */
    private boolean isDrawerResponse;
    View view;
    /**
     * Time the upgrade dialog was last shown. reachedTrafficLimit stops a connected tunnel only
     * when more than 5,000 ms have passed since then, and onStop resets it to 0.
     */
    private long upgradeDialogShowTime;
    /**
     * One-shot switch, so setNewTrafficUI asks for the low-data promo at most once per fragment
     * instance, whatever that request returns.
     */
    private boolean isLowDataReached = true;
    /**
     * One-shot switch that lets checkIfAndSetDaysLeft show the loader gif. A SubscriptionUpdated
     * event for an ended subscription turns it back on.
     */
    private boolean isLoderShowing = true;
    private Context context;
    private ProgressBar pb_upgrade;
    private boolean reconnectingToVpn;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One-shot switch, so the days-left warning event is sent once per fragment instance.
     */
    private boolean islastDayPromo = true;

    /**
     * {@link ServiceConnection} that allows us to get a running instance of {@link BrariliaOpenVpnService}
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast only holds for an in-process binder from the local VPN service, which
            // initOpenService binds.
            BrariliaOpenVpnService.LocalBinder binder = (BrariliaOpenVpnService.LocalBinder) service;
            mService = binder.getService();
            // The callback can arrive after the fragment has detached, so the UI is touched only
            // while it is added.
            if (mService != null && isAdded()) {
                // Brings the screen in line with whatever state the service already has at bind
                // time.
                initStatus(mService.getConnectionStatus());
                // Assumes the host activity is VpnActivity.
                VpnActivity activity = (VpnActivity) getActivity();
                // A disconnect requested before the binding finished is carried out now, and the
                // request flags are cleared so it runs only once.
                if (activity.mIsDisconnectPressed) {
                    VpnUtil.stopVpnConnection(getActivity(), mService);
                    activity.mIsDisconnectPressed = false;
                    if (activity.userClickedDisFromNot)
                        activity.userClickedDisFromNot = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With the service gone, isVpnConnected returns false and the handlers that need a
            // service return early.
            mService = null;
        }
    };


    /**
     * Gauge image whose drawable updateGuage swaps by remaining quota.
     */
    private ImageView vpnProgressBar;


    /**
     * Cleared when an uncancelled promo subscription has a comp flag. setNewTrafficUI then leaves
     * the counter and description texts alone, which checkIfAndSetDaysLeft has blanked.
     */
    private boolean isSecureUnlimitedAvailable = true;
    /**
     * Promo offer last matched to a subscription's comp flag. When it still matches,
     * checkIfAndSetDaysLeft skips the homeRedeem request.
     */
    private RedeemListData curentRedeemData;
    /**
     * Title of the selected region. onClickMyId quotes it as the connected region.
     */
    private String connectedRegion;
    /**
     * True from a successful runVPN start until the connected or disconnected renderer runs. On
     * its own it makes isVpnConnecting true, whatever the service reports.
     */
    private boolean connetingToVpn;
    /**
     * True while a region-list fetch is in flight. changeRegionNew refuses to open the picker
     * until FetchServerList clears it.
     */
    private boolean updatingServerList;

    public VpnHomeFragment() {
        // Required empty public constructor
    }

    public static VpnHomeFragment newInstance() {
        return new VpnHomeFragment();
    }


    /**
     * Builds the redeem-offer variant of the upgrade intent and adds the deep-link code under
     * "redeem_code".
     */
    public static Intent upgradeIntentDeepLink(Context c, String code) {
        Intent from_deeplink = VpnHomeFragment.upgradeIntent(c, false, false, true);
        from_deeplink.putExtra("redeem_code", code);
        return from_deeplink;

    }

    /**
     * Every intent first gets the 75 percent discounted extras. An active promo with a non-"0"
     * upgrade_discount, or else a stored redeem offer when redeemOffer is true, then overwrites
     * the same keys. Otherwise only popup extras are added on top. For example, a discount of "50"
     * with an active promo replaces the skus from getDiscountedArray(75) with those from
     * getDiscountedArray(50).
     */
    public static Intent upgradeIntent(Context c, boolean afterLogin, boolean showPopUp, boolean redeemOffer) {

        Intent i = getUpgradeIntent(c);

        i = getDiscountedIntent(i, PromoHelper.Companion.getDiscountedArray(75), "Become InvinciBull Now!", "Save 75%- Limited Time", "0");

        if (!PlistHelper.getInstance().getUpgrade_discount().equals("0") && PromoHelper.Companion.isPromoActive()) {
            // A parse failure or a missing promo is caught here, and the intent keeps the 75
            // percent extras set above.
            try {
                i = getDiscountedIntent(i, PromoHelper.Companion.getDiscountedArray(Integer.parseInt(PlistHelper.getInstance().getUpgrade_discount())),
                        PromoHelper.Companion.getCurrentActivePromo().getAttributes().getTitle(),
                        PromoHelper.Companion.getCurrentActivePromo().getAttributes().getTitle_2(),
                        PromoHelper.Companion.getCurrentActivePromo().getId());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (redeemOffer) {
            // Without a stored discounted offer this branch adds nothing, and the intent leaves
            // with the default 75 percent extras and no popup extras.
            if (PromoHelper.Companion.getDiscountedRedeemListData() != null) {
                RedeemListData offer = PromoHelper.Companion.getDiscountedRedeemListData();
                i = getDiscountedIntent(i, offer.getAttributes().getIapDiscount().getAndroid()
                        , offer.getAttributes().getTitle(),
                        offer.getAttributes().getTitle_2(),
                        offer.getId());
            }
        } else {
            // Popup branch: afterLogin picks both the message and the OK label, and only the
            // after-login variant gets a cancel label.
            i.putExtra("showPopUp", showPopUp);
            i.putExtra("trialmsgTitle", PlistHelper.getInstance().getUpgradeAlertAflterLoginTitle());
            i.putExtra("trialmsg", afterLogin ? PlistHelper.getInstance().getUpgradeAlertAflterLogin() : PlistHelper.getInstance().getUpgradeDefaultAlert());
            i.putExtra("okBtn", afterLogin ? PlistHelper.upgradeAlertAflterLoginOkBtn : PlistHelper.upgradeDefaultAlertOkBtn);
            if (afterLogin)
                i.putExtra("cancelBtn", PlistHelper.upgradeAlertAflterLoginCBtn);
            i.putExtra("userClickUpgrade", true);
        }

        // The upgrade-button events are sent whenever an intent is built, whether or not the
        // caller starts it.
        GoogleTrackers.Companion.setEUpgrade_Button();
        LocalyticsTrackers.Companion.setEUpgrade_Button();

        return i;

    }

    /**
     * Convenience overload that never takes the redeem-offer branch.
     */
    public static Intent upgradeIntent(Context c, boolean afterLogin, boolean showPopUp) {

        return VpnHomeFragment.upgradeIntent(c, afterLogin, showPopUp, false);

    }

    public static Intent getUpgradeIntent(Context c) {
        return new Intent(c, UpgradeVpnActivity.class);
    }

    /**
     * Writes the discount flag, both titles, the id and the sku list as a String array into the
     * given intent, and returns that same intent.
     */
    public static Intent getDiscountedIntent(Intent i, ArrayList<String> array, String header, String subHeader, String id) {

        String[] arr = array.toArray(new String[array.size()]);
        i.putExtra("isDiscountedPurchase", true);
        i.putExtra("isDiscountedPurchaseTitle", header);
        i.putExtra("isDiscountedPurchaseTitle_2", subHeader);
        i.putExtra("isDiscountedPurchaseId", id);
        i.putExtra("skus", arr);

        return i;
    }

    /**
     * Returns the fragment stored by the last onResume, or null if none has resumed yet.
     */
    public static VpnHomeFragment getInstance() {
        return instance;
    }


    /**
     * True only when the activity's launch intent carries a non-empty "promo_id".
     */
    public static boolean isDeepLinkPromo(Activity activity) {
        if (activity.getIntent() != null) {
            return !TextUtils.isEmpty(activity.getIntent().getStringExtra("promo_id"));
        } else {
            return false;
        }
    }

    /**
     * Starts from the default server's id and replaces it with the row id of the last used server
     * when the content provider has that row, so it returns 0 only when neither can be found.
     */
    private static long getLastSelectedServer(Context context) {
        String lastUsedServer = TalretorVpnPrefs.getLastUsedServer(context);

        // Reports "Nearest Location" to analytics when the last used server is the default one.
        if (lastUsedServer.equals(TalretorVpnPrefs.getDefaultServer())) {
            LocalyticsTrackers.Companion.setLastCountryConnected("Nearest Location");
        }

        long serverId = getDefaultServerVPNId(context);
        if (!TextUtils.isEmpty(lastUsedServer)) {
            ContentProviderClient cpc = new ContentProviderClient();
            Cursor cursor = cpc.getServer(context, lastUsedServer);
            if (cursor != null) {
                // Only the first matching row is read.
                if (cursor.moveToNext()) {
                    serverId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                }
                // The cursor is closed whether or not a row matched.
                AutoClose.closeSilently(cursor);
            }
        }
        return serverId;
    }

    /**
     * Sends the share events right away and shows the share dialog 100 ms later on the activity
     * that the native helper currently tracks.
     */
    public static void onClickVpnAppShare() {
        GoogleTrackers.Companion.setEShare();
        LocalyticsTrackers.Companion.setEShare();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                NativeDialogs.getVPNShareLinkDialog(NativeHelper.getInstnace().currentAcitvity, PlistHelper.getInstance().getVpnsharepopup());
            }
        }, 100);

    }

    /**
     * Static connect path that needs no fragment. It starts the tunnel straight to the last
     * selected server, without the licence wait used by the button path.
     */
    public static void runVPN(Context context) {
        if (context != null)
            VpnUtil.startVpnConnection(context, getLastSelectedServer(context), false);
    }

    /**
     * Looks up the "default_server" preference in the content provider and returns its row id, or
     * 0 when the preference is empty or has no row. Unlike the instance getDefaultServerVpnId, it
     * changes no fields.
     */
    private static long getDefaultServerVPNId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultServer = sharedPreferences.getString("default_server", null);
        long serverId = 0;
        if (!TextUtils.isEmpty(defaultServer)) {
            ContentProviderClient cpc = new ContentProviderClient();
            Cursor cursor = cpc.getServer(context, defaultServer);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    serverId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                }
                AutoClose.closeSilently(cursor);
            }
        }
        return serverId;
    }

    /**
     * When a tracked activity is usable and it is not already the setup-account screen, shows the
     * expiry toast, opens login for a result and clears login state. With no usable activity it
     * posts an auto-connect notification instead.
     */
    public static void showLoginScreen() {
        if (NativeHelper.getInstnace().checkActivity(NativeHelper.getInstnace().currentAcitvity)) {
            if (NativeHelper.getInstnace().currentAcitvity instanceof SetupAccountActivity)
                return;
            ToastHelper.showToast(TalretorVPNApplication.getInstance().getString(R.string.token_expire_msg), Toast.LENGTH_SHORT);
            SetupAccountActivity.newLoginInstanceForResult(NativeHelper.getInstnace().currentAcitvity, 119, "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV");
            preLogoutPref(TalretorVPNApplication.getInstance());
        } else {
            String title = ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg);
            String message = ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg);
            AutoConnectHelper.Companion.getInstance().createAutoConnectNofication(title, message);
        }
    }

    /**
     * Brings APIs, subscriptions and promos back to their initial state, signs out the social
     * login when the cached auto-login entry starts with "fb", clears user preferences, stops
     * token refresh, clears traffic history and the saved server, and finally lets subscriptions
     * be fetched again.
     */
    public static void preLogoutPref(Context context) {
        /**
         * this is intialize all api to defualt state
         */
        VpnApisHelper.Companion.getInstance().refreshApis();
        /**
         * this is change state of all promo to not checked
         */
        SubscriptionHelper.getInstance().logout();
        PromoHelper.Companion.setPromoChecked(false);

        // The cached auto-login entry is an array whose first element names the login provider.
        // The length check keeps index 0 from being read on an empty array.
        if (UserPref.getInstance().getCachedUserForAutoLogin() != null && UserPref.getInstance().getCachedUserForAutoLogin().length > 0)
            if (UserPref.getInstance().getCachedUserForAutoLogin()[0].equals("fb"))
                FbSignInHandler.Companion.LogoutUser();

        UserPref.getInstance().clearUserCorrespondingPrefOnLogout();
        UserPref.getInstance().setShowAppEndInfo(true);
        AuthenticationHelper.getInstnace().stopRefreshing();
        TrafficController.getInstance(context).clearHistory();
        // Clears the stored last server so that the next selection starts from the default.
        TalretorVpnPrefs.saveEmptyServer(context);
        LocalyticsTrackers.Companion.setELogout();
        /**
         * to fetch user if it is paid again
         */
        SubscriptionHelper.getInstance().updatingSubs = false;
    }

    /**
     * The local TAG holds the screen title. The configured "trustednetworks" menu name replaces
     * the default auto-connect string when present.
     */
    public static void onClickAutoConnect(Context c) {
        String TAG = ResourceHelper.getInstance().getString(R.string.auto_connect);
        if (PlistHelper.getInstance().getVpnMenuMap().get("trustednetworks") != null)
            TAG = PlistHelper.getInstance().getVpnMenuMap().get("trustednetworks").getName();

        AutoConnectAcitivity.Companion.start(c, TAG);
    }

    /**
     * Clears the promo-checked flag, reports the first VPN visit once, and binds the service early
     * so a status can arrive before the first resume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PromoHelper.Companion.setPromoChecked(false);
        // The visit flag is persisted, so the first-time event is sent once per install until
        // preferences are cleared.
        if (!UserPref.getInstance().getUserVisitsVPN()) {
            UserPref.getInstance().setUserVisitsVPN(true);
            LocalyticsTrackers.Companion.setEVPN_Page_First_Time();
        }
        initOpenService();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Inflates and wires the views, then fetches traffic, redeem offers and the licence and
     * selects the last server on a worker thread, so that network and cursor work stay off the
     * main thread.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_main_activity_2, container, false);
        ButterKnife.bind(this, view);
        bindView(view);

        // selectLastServer runs here off the main thread, which is why setSelectedRegion posts its
        // view changes through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchTraffic();
                PromoHelper.Companion.getInstance().getAllRedeemOffers(getContext());
                VpnApisHelper.Companion.getInstance().updateLicence(false, false, getContext());
                selectLastServer(TalretorVPNApplication.getInstance());
                GoogleTrackers.Companion.setSVPNMain();
                LocalyticsTrackers.Companion.setEVpnMain();
            }
        }).start();
        return view;
    }

    /**
     * Shows a wait dialog and asks the backend whether the app has ended. Success clears the
     * show-app-end flag, so later resumes stop checking. An error leaves the flag set, so the next
     * resume asks again.
     */
    private void checkAppStatus() {
        showProgressDialog(context, context.getString(R.string.please_wait_while_page_is_loading));
        NetworkManager.getInstance(context).checkAppStatus(getContext(), new NetworkResultListener() {
            @Override
            public void executeOnSuccess(final JSONObject response) {
                UserPref.getInstance().setShowAppEndInfo(false);
                hideProgress(context);
                Log.d("", "");
                AppEndDialogueBuilder alertDialog = new AppEndDialogueBuilder(context);
                try {
                    // A missing "end_app" or "message" key throws JSONException, which is caught
                    // below, and then no dialog appears.
                    if (response.getBoolean("end_app")) {
                        // End-of-app state: the app-end panel replaces both the VPN and privacy
                        // panels, auto-connect is switched off and the tunnel is stopped before
                        // the dialog without buttons appears.
                        view.findViewById(R.id.rl_app_end).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.layout_top).setVisibility(View.GONE);
                        view.findViewById(R.id.ll_private_policy).setVisibility(View.GONE);
                        UserPref.getInstance().setAutoConnect(false);
                        disconnectService();
                        alertDialog.setMessage(response.getString("message")).showWithoutNavBtn();
                    } else {
                        alertDialog.setMessage(response.getString(
                                "message"))
                                .setCancelable(false)
                                .setPositiveButton(context.getString(R.string.alert_ok))
                                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                                    @Override
                                    public void onPositivClick() {
                                        try {
                                            // Checks "end_app" again when OK is pressed and
                                            // dismisses only if it is false.
                                            if (!response.getBoolean("end_app")) {
                                                alertDialog.dismiss();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // On failure the wait dialog closes and the Volley error message is shown in a dialog
            // without buttons.
            @Override
            public void executeOnError(VolleyError error) {
                hideProgress(context);
                AppEndDialogueBuilder alertDialog = new AppEndDialogueBuilder(context);
                alertDialog.setMessage(error.getMessage())
                        .showWithoutNavBtn();
            }
        });
    }

    /**
     * Stops the tunnel through the bound service. mService may be null if the binding has not
     * finished.
     */
    public void disconnectService() {
        VpnUtil.stopVpnConnection(getActivity(), mService);
    }

    /**
     * Both loader methods skip the change while the fragment is detached.
     */
    public void showLoader() {
        if (isAdded()) {
            vg_loader.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoader() {
        if (isAdded()) {
            vg_loader.setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors the stored auto-connect preference onto the switch. Once bindView has attached the
     * listener, setChecked may write the same value back through it.
     */
    private void setAutoProtectUi() {
        if (UserPref.getInstance().getAutoConnect())
            igswitch.setChecked(true);
        else igswitch.setChecked(false);
    }

    /**
     * Looks up every view, attaches the switch and privacy-panel listeners, starts the pointing
     * animation and sets the upgrade button by paid state. onCreateView calls it before any status
     * renderer runs.
     */
    private void bindView(View v) {
        igswitch = (SwitchCompat) v.findViewById(R.id.tgswitch);
        setAutoProtectUi();
        igswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                UserPref.getInstance().setAutoConnect(b);
            }
        });
        // Context.getColorStateList(int) only exists from API 23, so older devices keep the
        // default switch colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            igswitch.setThumbTintList(getContext().getColorStateList(R.color.switch_thumb_color));
            igswitch.setTrackTintList(getContext().getColorStateList(R.color.switch_track_color));
        }

        llPromoInfo = (LinearLayout) v.findViewById(R.id.llpromoInfo);
        tvpromoname = (TextView) v.findViewById(R.id.tvpromoname);
        tvpromo = (TextView) v.findViewById(R.id.tvpromo);
        tvpromoexpirydate = (TextView) v.findViewById(R.id.tvpromoexpirydate);
        mPageLayout = v.findViewById(R.id.layout_top);

        pb_upgrade = (ProgressBar) v.findViewById(R.id.pb_upgrade);
        vg_loader = (LinearLayout) v.findViewById(R.id.vg_loader);
        tv_connect_status = (TextView) v.findViewById(R.id.tv_connect_status);
        tv_start_trial = (TextView) v.findViewById(R.id.tv_start_trial);
        tv_start_trial.setTypeface(null, Typeface.BOLD);
        tv_connect_status.setTypeface(null, Typeface.BOLD);

        ll_private_policy = v.findViewById(R.id.ll_private_policy);
        buttonUpgradeVpn = (LinearLayout) v.findViewById(R.id.buttonUpgradeVpn);
        mUpgradeButton = (TextView) v.findViewById(R.id.tv_upgrade);
        tv_privacy_msg = (TextView) v.findViewById(R.id.tv_privacy_msg);
        vpnProgressBar = (ImageView) v.findViewById(R.id.iv_guage);

        mTrafficCounter = (TextView) v.findViewById(R.id.txtTrafficCounter);
        mTrafficCounter.setTypeface(null, Typeface.BOLD);
        mTrafficDescription = (TextView) v.findViewById(R.id.txtTrafficDescription);
        mConnectionStatus = (LottieAnimationView) v.findViewById(R.id.txtConnectionStatus);
        mConnectionStatus.setAnimation(pointinAnim);
        mConnectionStatus.playAnimation();
        mConnectionStatus.setVisibility(View.VISIBLE);
        mVpnLocationDescriptionValue = (TextView) v.findViewById(R.id.txtVpnLocationDescriptionValue);
        loginRegisterButton = (TextView) v.findViewById(R.id.buttonLogin_or_register);
        lottieAnimationView = v.findViewById(R.id.iv_vpn_btn_holder);
        lottieContainer = v.findViewById(R.id.rl_lottie);
        // Colours the last nine characters of the extra-traffic label. A 30-character string, for
        // example, is coloured from index 21 to 30.
        SpannableString spannableString = new SpannableString(getString(R.string.or_get_extra_500_mb));
        int startIndex = getString(R.string.or_get_extra_500_mb).length() - 9;
        spannableString.setSpan(new ForegroundColorSpan(Util.getColor(TalretorVPNApplication.getInstance(), R.color.col_content)), startIndex, getString(R.string.or_get_extra_500_mb).length(), 0);
        loginRegisterButton.setText(spannableString);

        iv_arrow_down = (ImageView) v.findViewById(R.id.iv_arrow_down);
        iv_flag = (ImageView) v.findViewById(R.id.iv_flag);

        mVpnLocationDescription = (TextView) v.findViewById(R.id.txtVpnLocationDescription);
        ivPlaceHolderFill = (ImageView) v.findViewById(R.id.iv_switch_fill);
        imVitalSecurity = (ImageView) v.findViewById(R.id.imgVpnStatus_2);
        iv_lock = (ImageView) v.findViewById(R.id.iv_lock);

        setupRippleAnimation();


        // Paid users lose the upgrade button only while shouldShowUpdateBtn is true. Free users
        // always see it with the unlimited-traffic text.
        if (TrafficController.getInstance(getActivity()).isPaid()) {
            if (shouldShowUpdateBtn) {
                buttonUpgradeVpn.setVisibility(View.GONE);
            }
        } else {
            buttonUpgradeVpn.setVisibility(View.VISIBLE);
            mUpgradeButton.setText(getResources().getString(R.string.upgrade_for_unlimited_traffic));
        }

        TextView tv_click_here_to_read_privacy = (TextView) v.findViewById(R.id.tv_click_here_to_read_privacy);
        tv_click_here_to_read_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the web view with the screen key for the privacy page.
                Intent intent = new Intent(getContext(), NormaWebviewActivity.class);
                intent.putExtra("BKEY_SCREEN", "DKEY_PRIVATE_PRIVACY");
                startActivity(intent);
                GoogleTrackers.Companion.setSPrivacy();
            }
        });

        TextView tv_i_agree = (TextView) v.findViewById(R.id.tv_i_agree);
        tv_i_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores today's date in server format, which checkWeatherShowPrivacyScreen later
                // compares with the policy date, and then slides back to the VPN panel.
                UserPref.getInstance().setPrivacyReadingDate(DateHelper.getInstnace().getServerFormatDate(Calendar.getInstance().getTimeInMillis()));
                showVpnScreen();
            }
        });
        mVpnLocationDescriptionValue.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Moves the animation cycle one step and makes it the connecting animation. Because
     * currentConnectingAnim then differs from pointinAnim, a later animateVince(2) restores the
     * pointing animation.
     */
    private void makeVinceAnimate() {
        String vinceAnimation = getVinceAnimation();
        currentVinceAnimation = vinceAnimation;
        currentConnectingAnim = currentVinceAnimation;
        mConnectionStatus.setAnimation(currentVinceAnimation);
    }

    /**
     * Appends ".json", with an underscore and the festive key in between when festive animations
     * are on. For example, "vince_pointing_up" becomes "vince_pointing_up.json" without the
     * festive flag.
     */
    private String setLottieFile(String animationName) {
        String file = PlistHelper.getInstance().getShowFestiveAnim() ? animationName + "_" + PlistHelper.getInstance().showLottieKey() + ".json" : animationName + ".json";
        return file;
    }


    /**
     * Advances a fixed six-step cycle, separately for the plain names and the "_Christmas" names,
     * and stores the result in the field as well as returning it. For example, "bull_running.json"
     * becomes "bull_superman_no_spinning.json", and any unknown name resets to
     * "bull_airplane.json".
     */
    private String getVinceAnimation() {
        switch (currentVinceAnimation) {
            case "bull_airplane_Christmas.json":
                currentVinceAnimation = "bull_behind_Christmas.json";
                break;
            case "bull_behind_Christmas.json":
                currentVinceAnimation = "bull_popcorn_Christmas.json";
                break;
            case "bull_popcorn_Christmas.json":
                currentVinceAnimation = "bull_running_Christmas.json";
                break;
            case "bull_running_Christmas.json":
                currentVinceAnimation = "bull_superman_no_spinning_Christmas.json";
                break;
            case "bull_superman_no_spinning_Christmas.json":
                currentVinceAnimation = "bull_superman_spinning_Christmas.json";
                break;
            case "bull_superman_spinning_Christmas.json":
                currentVinceAnimation = "bull_airplane_Christmas.json";
                break;
            case "bull_airplane.json":
                currentVinceAnimation = "bull_behind.json";
                break;
            case "bull_behind.json":
                currentVinceAnimation = "bull_popcorn.json";
                break;
            case "bull_popcorn.json":
                currentVinceAnimation = "bull_running.json";
                break;
            case "bull_running.json":
                currentVinceAnimation = "bull_superman_no_spinning.json";
                break;
            case "bull_superman_no_spinning.json":
                currentVinceAnimation = "bull_superman_spinning.json";
                break;
            case "bull_superman_spinning.json":
            default:
                currentVinceAnimation = "bull_airplane.json";
                break;
        }

        return currentVinceAnimation;
    }

    /**
     * Mode 0 starts the connecting state with the ripple and the next cycle animation looping,
     * mode 1 pauses on connect, and mode 2 goes back to a single pointing play after a disconnect.
     */
    private void animateVince(int i) {
        switch (i) {
            //VPN Conencting
            case 0:
                // A repeated connecting render while the animation is already looping neither
                // restarts nor advances the cycle.
                if (vincePlaying)
                    return;
                userTapVpnInit();
                makeVinceAnimate();
                mConnectionStatus.setRepeatCount(LottieDrawable.INFINITE);
                mConnectionStatus.playAnimation();
                if (!vincePlaying)
                    vincePlaying = true;
                break;
            case 1:
                mConnectionStatus.pauseAnimation();
                vincePlaying = false;
                break;
            case 2:
                // Reloads the pointing animation only when a connecting animation had replaced it.
                // Repeat 0 plays it once, and the play is skipped while vinceFingerPointing
                // already owns it.
                if (!currentConnectingAnim.equalsIgnoreCase(pointinAnim)) {
                    vincePlaying = false;
                    mConnectionStatus.setRepeatCount(0);
                    mConnectionStatus.setAnimation(pointinAnim);
                    if (!isBullpointing)
                        mConnectionStatus.playAnimation();

                }
                break;

        }
    }

    /**
     * Hides the placeholder fill at bind time unless ripple animations are turned off.
     */
    private void setupRippleAnimation() {
        if (dontShowRippleAnim)
            return;

        DrawableUtils.colorizeDrawable(getResources().getDrawable(R.drawable.vpn_intermediate).mutate(), getResources().getColor(R.color.accent_color_1));
        ivPlaceHolderFill.setVisibility(View.GONE);
    }

    /**
     * Hides the Lottie ripple container unless ripple animations are turned off.
     */
    private void stopRippleAnimation() {
        if (dontShowRippleAnim)
            return;
        stopRippleAnim();
    }


    /**
     * Combines stored traffic with traffic counted since the last sync and redraws only when
     * something is known. An unregistered user with 0 used and a 0 limit gets no redraw. Nothing
     * is drawn while connecting, so the connecting labels stay in place.
     */
    private void updateTrafficUI() {
        disableButtonsIfRequired();
        Logger.logD(TAG, "updateTrafficUI");
        if (isAdded() && !isVpnConnecting()) {
            TrafficController tc = TrafficController.getInstance(TalretorVPNApplication.getInstance());
            final long traffic = tc.getTraffic() + tc.getNewTraffic();
            final long trafficLimit = tc.getTrafficLimit();

            if (traffic != 0 || trafficLimit != 0 || tc.isRegistered()) {
                setNewTrafficUI(traffic, trafficLimit);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the view bindings made in onCreateView.
        ButterKnife.unbind(this);
    }

    /**
     * Each resume re-registers the fragment and the byte listener, refreshes traffic, rebinds the
     * service, runs the refresh path and, until a check succeeds, asks for app-end status again.
     */
    @Override
    public void onResume() {
        super.onResume();
        // One second later, a pending in-app message result of 0 or more is sent to analytics and
        // then reset to -1, so it is reported once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (UserPref.getInstance().getInappMassege() >= 0) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("result", String.valueOf(UserPref.getInstance().getInappMassege()));
                    LocalyticsTrackers.Companion.setTrafficExhausted(params);
                    UserPref.getInstance().setInappMassege(-1);
                }
            }
        }, 1000);
        instance = VpnHomeFragment.this;
        isBullpointing = false;
        // Retries a deep-link promo that failed earlier, but only while the launch intent still
        // carries a promo id.
        if (isDeepLinkPromo(getActivity()) && PromoHelper.Companion.getInstance().getFailedDeepLinkingTry()) {
            PromoHelper.Companion.getInstance().checkIfDeepLinking(VpnActivity.getInstance());
        }

        // Marks the app as in the foreground for the service and the application before any event
        // can arrive.
        BrariliaOpenVpnService.noProcessRunning = false;
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(getActivity(), false);
        // onResume runs many times while onDestroy is the only place that unregisters, so the
        // check keeps the subscriber from being added twice.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        licenFailedCount = 0;
        // Restores the full pointing count from configuration on every resume.
        vinceAlreadyPointedFingerCount = PlistHelper.getInstance().getVinceAnimationCount();
        GlobalVariables.getInstnace().mainActivityFragment = this;
        VpnStatus.addByteCountListener(this);
        LocalyticsTrackers.Companion.setIsAutoConnectUser();
        updateTrafficUI();
        initOpenService();
        onResumeRefresh();
        setAutoProtectUi();
        if (UserPref.getInstance().getShowAppEndInfo())
            checkAppStatus();

    }

    /**
     * Binds with BIND_AUTO_CREATE and the start-service action. onServiceConnected then fills
     * mService, and onPause unbinds.
     */
    private void initOpenService() {
        Intent intent = new Intent(getActivity(), BrariliaOpenVpnService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shared refresh used by onResume, by the delayed run after a LicenceFetched event and by a
     * successful auto-login.
     */
    private void onResumeRefresh() {
        setMenuNew();
        setDefaults();

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        // let's check auto-connect
        if (AutoConnectHelper.Companion.getInstance().getWaitingHomeForAutoConnect()) {
            AutoConnectHelper.Companion.getInstance().setWaitingHomeForAutoConnect(false);
            AutoConnectHelper.Companion.getInstance().whenStatusChanged(getContext());
        }
        fetchServer();
        // Chooses one of three paths: an auto-login when the helper asks for one, a one-time skip
        // right after a drawer or region result or while a start is pending, or the normal
        // token-valid refresh.
        if (getActivity() != null && VpnApisHelper.Companion.getInstance().shouldAutoLogin(getActivity()))
            doAutoLoginIfRequested(getContext());
        else if (mStartButtonPressed || isDrawerResponse) {
            isDrawerResponse = false;
        } else {
            doIfTokenValid();
            updateTrafficUI();
            // Returning from the background marks subscriptions as unfetched so that they are
            // loaded again.
            if (UserPref.getInstance().getIsMyAppWasInBackground())
                SubscriptionHelper.getInstance().setSubscriptionFetched(false);
        }

    }

    /**
     * Requests the traffic consumption. FetchTrafficConsumption parses the reply and redraws the
     * quota.
     */
    private void fetchTraffic() {
        NetworkManager.getInstance(TalretorVPNApplication.getInstance()).fetchTrafficConsumption(TalretorVPNApplication.getInstance(), new FetchTrafficConsumption());
    }

    /**
     * On a worker thread, reselects the last server only while the region label still starts with
     * the updating text, and fetches the user when none is cached.
     */
    private void fetchServer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()
                        && mVpnLocationDescriptionValue != null
                        && !TextUtils.isEmpty(mVpnLocationDescriptionValue.getText().toString())
                        && mVpnLocationDescriptionValue.getText().toString().startsWith(getString(R.string.updating)))
                    selectLastServer(TalretorVPNApplication.getInstance());
                if (AuthenticationHelper.getInstnace().getTalretorUser() == null)
                    AuthenticationHelper.getInstnace().fetchUser(getContext());
            }
        }).start();
    }

    private void setDefaults() {
        setAppSwitchViews();
    }


    /**
     * Shows the privacy panel when the policy date is later than the user's registration date and
     * either no reading date is stored or the policy date is later than that reading date. If the
     * policy is not later than the last reading, it shows the VPN panel. A policy older than the
     * registration changes nothing.
     */
    private void checkWeatherShowPrivacyScreen() {
        if (!TextUtils.isEmpty(PlistHelper.getInstance().getUpdated_policy())) {
            Calendar policyUpdatedDate = DateHelper.getInstnace().getServerDateCalender(PlistHelper.getInstance().getUpdated_policy());
            Calendar userCreatedDate = DateHelper.getInstnace().getServerDateCalender(AuthenticationHelper.getInstnace().getTalretorUser().getUser_registered());

            Calendar lastReadingDate = null;
            if (!TextUtils.isEmpty(UserPref.getInstance().getPrivacyReadingDate()))
                lastReadingDate = DateHelper.getInstnace().getServerDateCalender(UserPref.getInstance().getPrivacyReadingDate());
            if (policyUpdatedDate.after(userCreatedDate)) {
                if (lastReadingDate != null) {
                    if (!policyUpdatedDate.after(lastReadingDate)) {
                        showVpnScreen();
                        return;
                    }
                }
                showPrivacyScreen();
            }
        }
    }

    /**
     * Slides the privacy panel in, fills its text once, and stops any starting, connecting,
     * no-network or connected tunnel, since the connect controls are hidden.
     */
    private void showPrivacyScreen() {
        switchAnimation(true);
        if (TextUtils.isEmpty(tv_privacy_msg.getText().toString()))
            tv_privacy_msg.setText(PlistHelper.getInstance().getPrivacyPolicyUpdateText());
        if (mService != null) {
            switch (mService.getConnectionStatus()) {
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                case LEVEL_CONNECTING_SERVER_REPLIED:
                case LEVEL_NONETWORK:
                case LEVEL_START:
                case LEVEL_CONNECTED:
                    VpnUtil.stopVpnConnection(getActivity(), mService);
                default:
                    break;
            }
        }
    }

    private void showVpnScreen() {
        switchAnimation(false);
    }

    /**
     * Returns early when the requested panel is already showing. showingPrivacy is updated even if
     * the context check below fails and no animation runs.
     */
    private void switchAnimation(boolean showPrivacyScreen) {
        if (showingPrivacy == true) {
            if (showPrivacyScreen == true)
                return;
        } else if (showPrivacyScreen == false)
            return;

        showingPrivacy = showPrivacyScreen;
        if (NativeHelper.getInstnace().checkContext(getContext())) {
            if (showPrivacyScreen) {

                mPageLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_to_right));
                mPageLayout.setVisibility(View.GONE);

                ll_private_policy.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_left));
                ll_private_policy.setVisibility(View.VISIBLE);

            } else {
                mPageLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_right));
                mPageLayout.setVisibility(View.VISIBLE);

                ll_private_policy.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.enter_to_left));
                ll_private_policy.setVisibility(View.GONE);

            }
        }
    }

    /**
     * Retries the deep-link promo. When a connect was waiting on this licence, it renders the
     * disconnected state.
     */
    public void onEventMainThread(LicenceFetchedFailed licenceFetchedFailed) {
        PromoHelper.Companion.getInstance().checkIfDeepLinking(VpnActivity.getInstance());
        if (VpnApisHelper.Companion.getInstance().getWaitingLicenceForVpnConnect())
            changeStatusDisconnect();
    }

    /**
     * Starts the waiting connect at once. runVPN clears the wait flag, so the fallback call
     * delayed 8 seconds then returns without a second start.
     */
    public void onEventMainThread(LicenceFetchedVPN licenceFetched) {
        if (VpnApisHelper.Companion.getInstance().getWaitingLicenceForVpnConnect())
            runVPN(getContext(), mSelectedServerId);
    }

    /**
     * Checks promo validity on every licence event, but redraws only when the event asks for a UI
     * refresh. The quota is redrawn after 100 ms unless a temporary purchase token is stored, and
     * a full onResumeRefresh follows after 200 ms.
     */
    public void onEventMainThread(LicenceFetched licenceFetched) {
        PromoHelper.Companion.getInstance().checkForUserValidity(getContext());
        if (!licenceFetched.getShouldRefresUi())
            return;
        JSONObject jsonObject = licenceFetched != null ? licenceFetched.getJsonObject() : null;
        if (jsonObject != null) {
            if (TextUtils.isEmpty(UserPref.getInstance().getTempPurchaseToken()))
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            updateTrafficUI();
                    }
                }, 100);

            // Reselects the last server while the region label still shows the updating text.
            if (isAdded() && mVpnLocationDescriptionValue != null && !TextUtils.isEmpty(mVpnLocationDescriptionValue.getText().toString()) && mVpnLocationDescriptionValue.getText().toString().startsWith(getString(R.string.updating)))
                selectLastServer(TalretorVPNApplication.getInstance());
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onResumeRefresh();
            }
        }, 200);
    }

    /**
     * A deep-link promo is checked first. Otherwise the user's promo validity is checked again.
     */
    public void onEventMainThread(CancelledsubsFetched cancelledsubsFetched) {
        if (isDeepLinkPromo(getActivity()))
            PromoHelper.Companion.getInstance().checkIfDeepLinking(VpnActivity.getInstance());
        else {
            PromoHelper.Companion.getInstance().checkForUserValidity(getContext());

        }
    }

    /**
     * Hides the upgrade spinner, redraws the buttons and stores the newly available discounted
     * offer for upgradeIntent and later button labels.
     */
    public void onEventMainThread(DiscountedPromoAvailable evt) {
        pb_upgrade.setVisibility(View.GONE);
        RedeemListData data = evt.getRedeemListData();
        disableButtonsIfRequired();
        PromoHelper.Companion.setDiscountedRedeemListData(data);
    }

    /**
     * Unbinds the service and removes the byte listener, so updateByteCount stops until the next
     * resume. The ripple is hidden only when the tunnel was connected.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unbindService(mConnection);

        VpnStatus.removeByteCountListener(this);
        if (isConnected)
            stopRippleAnimation();
    }

    /**
     * EventBus stays registered through pauses and is dropped only here, which is why the event
     * handlers check isAdded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Called every time the VPN status changes
     *
     * @param status
     */

    public void onEventMainThread(VpnStatusEvent status) {

        // Status events are ignored until the service is bound, so that later renders and
        // isVpnConnected read the same source.
        if (!isAdded() || mService == null)
            return;

        initStatus(status.getStatus());
    }

    /**
     * Marks the user as fetched, checks promo validity, sends the user's platform and paid-source
     * analytics and then decides whether the privacy panel must be shown.
     */
    public void onEventMainThread(final TalretorUserFetched talretorUserFetched) {
        VpnApisHelper.Companion.setUserFetched(true);
        PromoHelper.Companion.getInstance().checkForUserValidity(getContext());
        if (isAdded()) {
            LocalyticsTrackers.Companion.setUserRegisteredType();
            LocalyticsTrackers.Companion.setUserRegisteredPlateformType();
            LocalyticsTrackers.Companion.setPaidSource();
            LocalyticsTrackers.Companion.setDevicesRegistered();
            LocalyticsTrackers.Companion.setIsDesktopUser();
            LocalyticsTrackers.Companion.setIsIosUser();
            LocalyticsTrackers.Companion.setIsAndroidUser();
            LocalyticsTrackers.Companion.getInstance().subscribePaidUser(TalretorVPNApplication.getInstance());
            checkWeatherShowPrivacyScreen();
        }
    }

    /**
     * onEvent customised event
     *
     * @param evt
     */
    public void onEventMainThread(CancelConnectingEvent evt) {
        // Clears the start flag before initStatus, so that NOTCONNECTED renders as disconnected
        // rather than connecting. The disconnect flag is cleared 2 seconds later.
        if (isAdded()) {
            mStartButtonPressed = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    userCalledDisconnect = false;
                }
            }, 2000);
            initStatus(VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }

    }

    /**
     * Redraws the quota after a licence refresh, but skips the status render while a connect is
     * waiting on the licence, so that the connecting UI is not replaced.
     */
    public void onEventMainThread(LicensesRefreshedEvent evt) {
        final boolean isPro = TrafficController.getInstance(getActivity()).isPaid();
        Logger.logD(TAG, "LicensesRefreshedEvent pro? " + isPro);

        if (isAdded()) {
            updateTrafficUI();
            if (mService == null || VpnApisHelper.Companion.getInstance().getWaitingLicenceForVpnConnect())
                return;
            initStatus(mService.getConnectionStatus());
        }
    }

    /**
     * General status change after network changes
     *
     * @param status
     */
    protected void initStatus(VpnStatus.ConnectionStatus status) {

        // Statuses that are not listed, such as LEVEL_START, leave the screen unchanged.
        switch (status) {
            case LEVEL_CONNECTED:
                changeStatusConnected();
                break;
            case LEVEL_NOTCONNECTED:
                if (mStartButtonPressed)
                    changeStatusConnecting();
                else
                    changeStatusDisconnect();
                break;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
                // Once the server has been contacted the start flag is cleared, so that a later
                // NOTCONNECTED renders as disconnected.
                if (mStartButtonPressed)
                    mStartButtonPressed = false;
                changeStatusConnecting();
                break;
            case LEVEL_NONETWORK:
                if (mStartButtonPressed)
                    changeStatusConnecting();
                else
                    changeStatusDisconnect();
                break;
            case LEVEL_AUTH_FAILED:

                // An auth failure during a fresh start still shows connecting. Otherwise it shows
                // a snackbar and the disconnected state.
                if (mStartButtonPressed) {
                    changeStatusConnecting();
                } else {
                    Logger.logI(TAG, "unable to authenticate user, Verfication failed");
                    VpnActivity.showSnackBar(getString(R.string.unable_to_authenticate_you_try_again), getView());
                    changeStatusDisconnect();
                }
                break;
            case LEVEL_CONNECTION_CANCELED:
                changeStatusDisconnect();
                break;
        }
    }


    /**
     * Records the chosen server id, region key and title, both here and in the VPN initialiser,
     * and sets the label and flag on the UI thread, because callers include worker threads. A flag
     * of 0 makes it look the flag up by the title.
     */
    public void setSelectedRegion(long serverId, final String region, final String title, final int flag) {
        if (isAdded()) {
            GoogleTrackers.Companion.setELocationChange();
            connectedRegion = title;
            InitializeVpn.getInstance().setCurrentLocation(title);
            InitializeVpn.getInstance().setCurrentLocationId(region);
            mSelectedServerId = serverId;
            mSelectedServerRegion = region;

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The title is parsed as HTML before display.
                        mVpnLocationDescriptionValue.setText(Html.fromHtml(title));
                        if (flag != 0)
                            iv_flag.setImageResource(flag);
                        else
                            iv_flag.setImageResource(CountryFlags.getInstance().getCountryFlag(title));
                    }
                });

            }
            LocalyticsTrackers.Companion.setLastCountryConnected(title);
        }
    }


    /**
     * get updated byte count
     *
     * @param in
     * @param out
     * @param diffIn
     * @param diffOut
     */
    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Shown traffic is this session's bytes in plus bytes out plus the stored total. For
        // example, 10 MB in, 2 MB out and 300 MB stored give 312 MB.
        final TrafficController tc = TrafficController.getInstance(TalretorVPNApplication.getInstance());
        final long traffic = in + out + tc.getTraffic();
        final long trafficLimit = tc.getTrafficLimit();

        // Byte updates are drawn only while the tunnel is connected and the fragment is added.
        if (!isAdded() || !isVpnConnected())
            return;

        // The listener is called off the main thread, so the redraw is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setNewTrafficUI(traffic, trafficLimit);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // With the time at 0, the 5-second window in reachedTrafficLimit has already passed after
        // a restart.
        upgradeDialogShowTime = 0;
    }

    /**
     * Shows a register-or-upgrade dialog and records when it was shown. Registered users get an
     * empty first option instead of the register option.
     */
    private void showUpgradeDialog() {

        if (!isAdded())
            return;

        upgradeDialogShowTime = System.currentTimeMillis();

        TrafficController tc = TrafficController.getInstance(getContext());

        boolean isRegisted = tc.isRegistered();
        String[] content = new String[2];
        content[0] = isRegisted ? "" : getString(R.string.register);
        content[1] = getString(R.string.upgrade);


        if (dialog != null) {
            // The existing dialog is reused only when the emptiness of its first option matches
            // the current registration state. Otherwise it is dismissed and rebuilt.
            if (TextUtils.isEmpty(dialog.getContents()[0]) == TextUtils.isEmpty(content[0])) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                return;
            } else {
                dialog.dismiss();
            }
        }

        String msg = getString(isRegisted ? R.string.register_vpn_alert_license : R.string.unregister_vpn_alert);


        dialog = new AppEndDialogueBuilder(getContext()).outSideClickable(false).setMessage(msg).setContent(content)
                .setPositiveButton(getString(R.string.no_thanks_for_now))
                .setDialogClickListener(new AppEndDialogueBuilder.DialogClickListener() {

                    @Override
                    public void onNegativeClick() {
                        // The negative action leaves the screen through the activity's back
                        // handling.
                        getActivity().onBackPressed();
                    }

                    @Override
                    public void onPositivClick() {

                    }

                    @Override
                    public void onContentClick(String key) {
                        // Option keys are compared without regard to case against the register and
                        // upgrade strings.
                        if (key.toLowerCase().equalsIgnoreCase(getString(R.string.register))) {
                            onButtonLoginOrRegister();
                        } else if (key.toLowerCase().equalsIgnoreCase(getString(R.string.upgrade))) {
                            onClickUpgrade(false, true);
                        } else if (key.toLowerCase().equalsIgnoreCase(getString(R.string.upgrade)))
                            onPositivClick();
                    }
                });
        if (isAdded())
            dialog.show();
    }

    /**
     * Draws the counter, description and gauge. Free users get a usage percentage and limit
     * checks, while paid users get the unlimited text and subscription days.
     */
    private void setNewTrafficUI(long traffic, long trafficLimit) {
        String trafficDescription;
        int progress;
        Logger.logD(TAG, "setNewTrafficUI traffic " + traffic + " trafficLimit " + trafficLimit);

        if (!isAdded())
            return;

        String txtTraffic = null;
        String maxTraficInString = Util.humanReadableByteCount(trafficLimit, false);

        String mbsLimit = TrafficController.getInstance(getContext()).getOnlyMbs(maxTraficInString);

        if (!TrafficController.getInstance(getContext()).isPaid()) {
            // When the stored status is not already "free", it is changed to "free" and reported
            // once.
            if (!UserPref.getInstance().getStatus().equals("free")) {
                UserPref.getInstance().setStatus("free");
                HashMap<String, String> params = new HashMap<>();
                params.put("Status", "free");
                LocalyticsTrackers.Companion.setCurrentSubscriptionStatus(params);
            }
            trafficDescription = getString(R.string.txt_traffic_description_modified, mbsLimit);
            // The share used is traffic times 100 over the limit, so 450 MB used of a 500 MB limit
            // gives 90.0. A limit of zero means unlimited and gives 0.
            double usedPercent = trafficLimit > 0 ? (double) traffic * 100 / (double) trafficLimit : 0;
            // Cuts the percentage to two decimals, then the int cast drops those too. For example,
            // 333 MB of 500 MB gives 66.6 and progress 66.
            double flooredPercent = Math.floor(usedPercent * 100) / 100;
            progress = (int) flooredPercent;
            txtTraffic = TrafficController.getInstance(getContext()).getRemainingTraffic();
            isReachedTrafficLimit = false;

            // When configuration makes reaching the limit a connect-time event, both checks below
            // are skipped.
            if (!AppConfig.Companion.getMakeVpnConnectEventOnTrafficReached()) {
                try {
                    // A data_tank_min of "10", for example, asks for the low-data promo once usage
                    // reaches 90 percent. The switch is cleared whatever the result, and a bad
                    // number is caught.
                    if (flooredPercent >= (100 - Double.parseDouble(PlistHelper.getInstance().getData_tank_min())) && isLowDataReached) {
                        boolean lowData = PromoHelper.Companion.getInstance().lowDataPromoActivation(getActivity());
                        if (lowData) {
                            isLowDataReached = false;
                            Logger.logE("low_data", "Activated");
                        } else {
                            isLowDataReached = false;
                            Logger.logE("low_data", "unavailable");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // At 100 percent or more the limit flag is set and reachedTrafficLimit may stop
                // the tunnel.
                if (flooredPercent >= 100) {
                    isReachedTrafficLimit = true;
                    reachedTrafficLimit();
                }
            }


            SpannableString spanText = new SpannableString(trafficDescription);
            int startText = "-- ".length();
            int endText = startText + mbsLimit.length();
            spanText.setSpan(new ForegroundColorSpan(Util.getColor(TalretorVPNApplication.getInstance(), R.color.col_content)), startText, endText, 0);
        } else {
            isReachedTrafficLimit = false;
            trafficDescription = getActivity().getString(R.string.txt_no_traffic_limit_description);
            progress = 0;
            if (TrafficController.getInstance(getContext()).isPaid()) {
                // Paid users see the unlimited text, their subscription or promo days, and no
                // gauge.
                txtTraffic = getActivity().getString(R.string.txt_no_traffic_limit);
                checkIfAndSetDaysLeft();
                hideProgressBar();
            } else {
                if (!TrafficController.getInstance(getContext()).isRegistered()) {
                    showProgressBar();
                    txtTraffic = "0";
                } else if (TrafficController.getInstance(getActivity()).isRegistered()) {
                    if (!UserPref.getInstance().getStatus().equals("free")) {
                        UserPref.getInstance().setStatus("free");
                        HashMap<String, String> params = new HashMap<>();
                        params.put("Status", "free");
                        LocalyticsTrackers.Companion.setCurrentSubscriptionStatus(params);
                    }
                }
            }
            SpannableString someText = new SpannableString(trafficDescription);
            someText.setSpan(new ForegroundColorSpan(Util.getColor(TalretorVPNApplication.getInstance(), R.color.col_content)), 0, trafficDescription.length(), 0);
        }

        // While a start is pending or connecting, the counter keeps the connecting state and only
        // the flags above change.
        if (!mStartButtonPressed && !isVpnConnecting()) {
            mTrafficCounter.setVisibility(View.VISIBLE);
            mTrafficDescription.setVisibility(View.VISIBLE);
            updateProgressBar(progress);

            // While a comp-flag promo is active, the counter and description keep the blank texts
            // set by checkIfAndSetDaysLeft.
            if (isSecureUnlimitedAvailable) {
                mTrafficCounter.setText(txtTraffic);
                mTrafficDescription.setText(trafficDescription);
            }
        }
        // Once the limit is lifted, the no-traffic location label goes back to the server location
        // label and any upgrade dialog is dismissed.
        if (!isReachedTrafficLimit
                && !TextUtils.isEmpty(mVpnLocationDescription.getText())
                && mVpnLocationDescription.getText().toString().equals(getString(R.string.txt_no_traffic_limit_location))) {
            mVpnLocationDescription.setText(getString(R.string.server_location));
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * Hides the gauge row and image when a view exists.
     */
    private void hideProgressBar() {
        if (getView() != null) {
            getView().findViewById(R.id.ll_progressbar).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_guage).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the promo-start event once per promo id, using a persisted consumed flag, stores the
     * promo as the active one and shows its titles, button text and days left.
     */
    private void updatePromoDaysLeftText(RedeemListData promos, Subscriptions subscription) {
        if (promos != null) {

            if (!UserPref.getInstance().isPromoConsumed(promos.getId())) {
                UserPref.getInstance().setPromoConsumed(promos.getId());
                HashMap<String, String> params = new HashMap<>();
                params.put("Promo_ID", promos.getId());
                LocalyticsTrackers.Companion.setEPromoStart(params);
                Logger.logD("triggerLocalitic", "Start Promo" + promos.getId());
            }

            shouldShowUpdateBtn = false;
            PromoHelper.Companion.setCurrentActivePromo(promos);
            llPromoInfo.setVisibility(View.VISIBLE);
            tvpromoname.setVisibility(View.VISIBLE);
            tvpromo.setVisibility(View.VISIBLE);
            tvpromoexpirydate.setVisibility(View.VISIBLE);
            buttonUpgradeVpn.setVisibility(View.VISIBLE);
            mUpgradeButton.setText(promos.getAttributes().getPopup_button_text());
            tvpromoname.setText(promos.getAttributes().getTitle());
            tvpromo.setText(promos.getAttributes().getTitle_2());
            Logger.logD("createddate", PlistHelper.getInstance().getCurrent_date());
            Logger.logD("subscriptionExpiry", subscription.getExpires_at());

            // Days left are counted from the server's current date to the subscription's expiry.
            // Zero or fewer days leave the expiry text unchanged.
            int days = com.solvario.utils.DateHelper.getInstnace().getNoOfDaysLeft(subscription.getExpires_at(), PromoHelper.Companion.getInstance().getCurrentDateStr());
            if (days > 0) {
                tvpromoexpirydate.setText("- " + days + " Days Left -");
                // Fires the first time a positive day count is seen in this fragment instance,
                // whatever the count.
                if (islastDayPromo) {
                    islastDayPromo = false;
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Promo_ID", promos.getId());
                    params.put("Days_Left", String.valueOf(days));
                    LocalyticsTrackers.Companion.setLastDayPromoWarning(params);
                }
            }
        }
    }

    /**
     * On its first call it swaps the promo and gauge views for the loader gif. It then reads the
     * subscription map: store subscriptions mark the user paid, and otherwise the first
     * uncancelled promo subscription decides the promo display. With an empty map the loader shown
     * here stays visible until a later call.
     */
    public void checkIfAndSetDaysLeft() {

        if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.GONE && isLoderShowing) {
            isLoderShowing = false;
            llPromoInfo.setVisibility(View.GONE);
            getView().findViewById(R.id.tvpromoname).setVisibility(View.GONE);
            getView().findViewById(R.id.tvpromo).setVisibility(View.GONE);
            getView().findViewById(R.id.tvpromoexpirydate).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_progressbar).setVisibility(View.GONE);
            getView().findViewById(R.id.iv_guage).setVisibility(View.GONE);
            getView().findViewById(R.id.loadergif).setVisibility(View.VISIBLE);
        }

        HashMap<String, ArrayList<Subscriptions>> subscriptionList = SubscriptionHelper.getInstance().getSubscriptionsHashMap();

        if (subscriptionList.size() > 0) {
            ArrayList<Subscriptions> googlelist = subscriptionList.get("google");
            // Any store subscription wins over promos, so the status becomes "paid",
            // premium-related preferences are cleared once and the upgrade button is hidden.
            if (googlelist != null && googlelist.size() > 0) {

                isSecureUnlimitedAvailable = true;
                shouldShowUpdateBtn = true;
                if (getView() != null && getView().findViewById(R.id.llpromoInfo) != null && getView().findViewById(R.id.llpromoInfo).getVisibility() == View.VISIBLE) {
                    getView().findViewById(R.id.llpromoInfo).setVisibility(View.GONE);
                }
                if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.VISIBLE) {
                    getView().findViewById(R.id.loadergif).setVisibility(View.GONE);
                }
                buttonUpgradeVpn.setVisibility(View.GONE);
                if (!UserPref.getInstance().getStatus().equals("paid")) {
                    UserPref.getInstance().clearPrefOnPrimium();
                    UserPref.getInstance().setStatus("paid");
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Status", "paid");
                    LocalyticsTrackers.Companion.setCurrentSubscriptionStatus(params);
                }

            } else {

                ArrayList<Subscriptions> promoList = subscriptionList.get("promo");

                if (promoList != null) {

                    for (Subscriptions subscription : promoList) {
                        // An empty cancelled value marks a live subscription.
                        if (subscription.getCancelled().equals("")) {
                            // A live subscription with a comp flag marks the promo active and
                            // blanks the counter texts that setNewTrafficUI would otherwise fill.
                            if (subscription.getComp_flg() != null && !subscription.getComp_flg().equals("")) {
                                PromoHelper.Companion.setPromoActive(true);
                                isSecureUnlimitedAvailable = false;
                                mTrafficCounter.setText("");
                                mTrafficDescription.setText("");
                                if (!UserPref.getInstance().getStatus().equals("promo")) {
                                    UserPref.getInstance().clearPrefOnPrimium();
                                    UserPref.getInstance().setStatus("promo");
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("Status", "promo");
                                    LocalyticsTrackers.Companion.setCurrentSubscriptionStatus(params);
                                }
                            }
                            // When the cached offer matches, the days are shown straight away and
                            // the loop ends.
                            if (curentRedeemData != null && curentRedeemData.getId().equals(subscription.getComp_flg())) {
                                updatePromoDaysLeftText(curentRedeemData, subscription);
                                if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.VISIBLE) {
                                    getView().findViewById(R.id.loadergif).setVisibility(View.GONE);
                                }
                                break;
                            } else
                                NetworkManager.getInstance(getActivity()).homeRedeem(getActivity(), new NetworkResultListener() {
                                    @Override
                                    public void executeOnSuccess(JSONObject jsonObject) {

                                        if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.VISIBLE) {
                                            getView().findViewById(R.id.loadergif).setVisibility(View.GONE);
                                        }
                                        if (jsonObject != null) {
                                            boolean found = false;
                                            ArrayList<RedeemListData> promos = RedeemListData.parseRedeemList(jsonObject);
                                            if (promos != null && promos.size() > 0) {


                                                for (RedeemListData promo : promos) {
                                                    if (promo.getId().equals(subscription.getComp_flg())) {
                                                        found = true;
                                                        // Keeps the matched offer so that the next call can
                                                        // skip this request.
                                                        if (curentRedeemData == null || !curentRedeemData.getId().equals(subscription.getComp_flg())) {
                                                            curentRedeemData = promo;
                                                        }
                                                        updatePromoDaysLeftText(promo, subscription);
                                                        break;
                                                    }
                                                }
                                                // When the offer list contains no id equal to the
                                                // comp flag, all promos are cancelled.
                                                if (!found) {
                                                    SubscriptionHelper.getInstance().cancelAllPromos(getActivity(), false);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void executeOnError(VolleyError volleyError) {

                                        if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.VISIBLE) {
                                            getView().findViewById(R.id.loadergif).setVisibility(View.GONE);
                                        }
                                    }
                                });
                            return;
                        } else {
                            if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.VISIBLE) {
                                getView().findViewById(R.id.loadergif).setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    if (getView() != null && getView().findViewById(R.id.loadergif) != null && getView().findViewById(R.id.loadergif).getVisibility() == View.VISIBLE) {
                        getView().findViewById(R.id.loadergif).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Shows the free-user gauge in place of the promo views and the loader.
     */
    private void showProgressBar() {
        if (getView() != null) {
            getView().findViewById(R.id.llpromoInfo).setVisibility(View.GONE);
            getView().findViewById(R.id.tvpromoname).setVisibility(View.GONE);
            getView().findViewById(R.id.tvpromo).setVisibility(View.GONE);
            getView().findViewById(R.id.tvpromoexpirydate).setVisibility(View.GONE);
            getView().findViewById(R.id.loadergif).setVisibility(View.GONE);

            getView().findViewById(R.id.ll_progressbar).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.iv_guage).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops a connected tunnel unless the upgrade dialog appeared within the last 5,000 ms. Once
     * idle, the location label changes to the no-traffic text, which setNewTrafficUI later
     * restores.
     */
    private void reachedTrafficLimit() {
        if (upgradeDialogShowTime + 5000 < System.currentTimeMillis() && isVpnConnected()) {
            VpnUtil.stopVpnConnection(getActivity(), mService);
        }
        if (!isVpnConnected() && !isVpnConnecting()) {

            if (TrafficController.getInstance(getActivity()).isRegistered()) {
                loginRegisterButton.setVisibility(View.GONE);
            } else {
                loginRegisterButton.setVisibility(View.GONE);
            }

            mVpnLocationDescription.setText(R.string.txt_no_traffic_limit_location);
        }
    }

    /**
     * True only with a bound service that reports LEVEL_CONNECTED.
     */
    public boolean isVpnConnected() {
        return mService != null && mService.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED;
    }

    /**
     * Because && binds tighter than ||, connetingToVpn alone makes this true even with no service.
     * Otherwise it needs a service, a pending start and one of the two connecting statuses.
     */
    private boolean isVpnConnecting() {
        return mService != null
                && (mStartButtonPressed
                && (mService.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED
                || mService.getConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)) || connetingToVpn;
    }

    /**
     * Reads the last used server's row and applies its id, name and flag through
     * setSelectedRegion. An empty key or a missing row leaves the selection as it was.
     */
    private void selectLastServer(Context context) {

        String lastUsedServer = TalretorVpnPrefs.getLastUsedServer(context);

        if (lastUsedServer.equals(TalretorVpnPrefs.getDefaultServer()))
            LocalyticsTrackers.Companion.setLastCountryConnected("Nearest Location");

        if (!TextUtils.isEmpty(lastUsedServer)) {
            ContentProviderClient cpc = new ContentProviderClient();
            Cursor cursor = cpc.getServer(context, lastUsedServer);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    long serverId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                    connectedRegion = cursor.getString(cursor.getColumnIndex("name"));
                    setSelectedRegion(serverId, lastUsedServer, connectedRegion, CountryFlags.getInstance().getCountryFlag(lastUsedServer));
                }
                AutoClose.closeSilently(cursor);
            }
        }
    }

    /**
     * When a connection is being set up and switching is not allowed, it stops the tunnel, resets
     * the flags and calls itself. The second call sees those flags cleared and reaches the picker.
     * If only a start flag is set while switching is allowed, it returns without doing anything.
     */
    protected void changeRegionNew() {
        if (mStartedNewConnection || mStartButtonPressed || !mCanSwitchRegion) {
            // We're trying to change the region while connecting to an existing one...
            // This is weird, but can happen if connection is in pending state for a long time
            if (!mCanSwitchRegion) {
                VpnUtil.stopVpnConnection(getActivity(), mService);
                mStartedNewConnection = false;
                mStartButtonPressed = false;
                mCanSwitchRegion = true;
                reconnectingToVpn = true;
                changeRegionNew();
            }
            return;
        } else {


            // The picker stays closed while a region-list fetch is in flight.
            if (updatingServerList) {
                VpnActivity.showSnackBar(getString(R.string.please_wait_while_we_updating_regions), getView());
                return;
            }

            ContentProviderClient contentProviderClient = new ContentProviderClient();
            Cursor cursor = contentProviderClient.getAllServers(TalretorVPNApplication.getInstance());
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }

            AutoClose.closeSilently(cursor);

            // With no stored servers it fetches the list when online, or shows the no-internet
            // snackbar, instead of opening the picker.
            if (count == 0) {
                if (Util.isNetworkConnected(TalretorVPNApplication.getInstance())) {
                    updateVpnServerList();
                } else {
                    VpnActivity.showSnackBar(R.string.txt_no_internet_connection, getView());
                }
                return;
            }

            try {
                // Free users without a location-change promo are only reported as failures here.
                // The picker still opens, and onRegionSelet enforces the rule.
                if (!AppConfig.Companion.getLetsMakeRegisteredChangeReg() && !TrafficController.getInstance(TalretorVPNApplication.getInstance().getApplicationContext()).isPaid()
                        && !PromoHelper.Companion.getInstance().ifLocationChangePromoOffer(getActivity(), false)) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("result", "fail");
                    LocalyticsTrackers.Companion.setELocationChange(params);
                }
                RegionAcitivity.Companion.startForResult(getActivity());
            } catch (IllegalStateException e) {
                 Logger.logE(TAG, "add fragment 2 times" + e);
            }
        }
    }


    /**
     * The "nearest" region, the registered-change configuration or a paid user applies the choice
     * only when the id is positive. Others need a location-change promo, or else may see an
     * upgrade popup when configuration enables it.
     */
    private void onRegionSelet(long serverId, String region, String regionName, int flag) {
        if (region.equals("nearest") || AppConfig.Companion.getLetsMakeRegisteredChangeReg()
                || TrafficController.getInstance(TalretorVPNApplication.getInstance().getApplicationContext()).isPaid()) {
            if (serverId > 0L) {
                HashMap<String, String> params = new HashMap<>();
                params.put("result", "success");
                LocalyticsTrackers.Companion.setELocationChange(params);
                setSelectedRegion(serverId, region, regionName, flag);
            }
        } else {
            if (PromoHelper.Companion.getInstance().ifLocationChangePromoOffer(getActivity(), true))
                setSelectedRegion(serverId, region, regionName, flag);
            else if (PlistHelper.getInstance().getShowFreeUserLocationChangePopup())
                new AppEndDialogueBuilder(getActivity()).setMessage(PlistHelper.getInstance().vpnLocationChangeAlert).shouldHaveCancelButton(true).setPositiveButton(PlistHelper.getInstance().vpnLocationChangeAlertOkBtn).setCustomPositiveBtnColour(PlistHelper.getInstance().IAPOKButtonBg)
                        .setDialogClickListener(new AppEndDialogueBuilder.NegativeClickListener() {
                            @Override
                            public void onNegativeClick() {
                            }
                        }).setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        LocalyticsTrackers.Companion.setEUpgrade_from_location_change();
                        onClickUpgrade();
                    }
                }).show();
        }
    }

    /**
     * Returns the region dialog child fragment found by its tag, or null when none is added.
     */
    private RegionDialogFragment getRegionDialogFragment() {
        return (RegionDialogFragment) getChildFragmentManager().findFragmentByTag(RegionDialogFragment.TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // A region pick carries id, region, title and flag extras; the drawer carries a menu
            // item id in resultCode.
            case RegionAcitivity.Region_Result:
                if (data != null) {
                    // Setting this makes the onResume that follows the picker skip one token-check
                    // refresh.
                    isDrawerResponse = true;
                    onRegionSelet(data.getLongExtra("id", 0), data.getStringExtra("region"), data.getStringExtra("title"), data.getIntExtra("flag", 0));
                }
                break;

            case VPNDrawer.Drawer_Result:
                handleMenuClick(getContext(), resultCode);
                isDrawerResponse = true;
                break;
        }
    }


    public void onClickTrial() {
        onClickUpgrade();
    }


    public void onClickUpgrade() {
        onClickUpgrade(false, true);
    }

    /**
     * Registered users go to the upgrade screen with the redeem offer considered. Others are sent
     * to login, which needs the context to be an Activity.
     */
    public void onClickUpgrade(boolean afterLogin, boolean showPopUp) {
        if (TrafficController.getInstance(getContext()).isRegistered())
            startActivity(upgradeIntent(getContext(), afterLogin, showPopUp, true));
        else
            SetupAccountActivity.newLoginInstanceForResult((Activity) getContext(), 118, "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV");
    }

    private void hideButtonWithFade(ImageView imageView) {
        hideButtonWithFade(imageView, 300);
    }

    /**
     * The fade starts, the view is set to GONE and its alpha is reset to 1, so that a later plain
     * show is fully opaque.
     */
    private void hideButtonWithFade(ImageView imageView, int duration) {
// assuming alpha goes from 1f to 0f
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(duration);
        imageView.startAnimation(anim);
        imageView.setVisibility(View.GONE);
        imageView.setAlpha(1.0f);
    }

    /**
     * Alpha is set to 0 and then back to 1 around the animation, so the fade itself drives what is
     * drawn.
     */
    private void showButtonWithFade(ImageView iconView, int duration) {
// assuming alpha goes from 0f to 1f
        iconView.setAlpha(0f);
        iconView.setVisibility(View.VISIBLE);
        AlphaAnimation anim = new AlphaAnimation(0f, 1f);
        anim.setDuration(duration);
        iconView.startAnimation(anim);
        iconView.setAlpha(1.0f);
    }

    /**
     * Marks the app as in the foreground now and again after 500 ms, then treats the tap as
     * initiated by the user.
     */
    public void onButtonConnectClick() {
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(getActivity(), false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TalretorVPNApplication.getInstance().setIsMyAppInBackGround(getActivity(), false);
            }
        }, 500);
        onClickVpnButton(true);
    }

    /**
     * Auto-connect entry point: on the UI thread, it starts a connect only while neither connected
     * nor connecting, marks the connection as automatic and shows a toast.
     */
    public void clickVPNBtnOnUi() {
        // let's check auto-connect

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isVpnConnected() && !isVpnConnecting()) {
                    AutoConnectHelper.Companion.setAutoConnection(true);
                    onClickVpnButton(false);
                    ToastHelper.showToast(getContext(), ResourceHelper.getInstance().getString(R.string.Auto_connecting_VPN), Toast.LENGTH_SHORT);
                }
            }

        });
    }

    public void onClickVpnButton(boolean connectingUserInitiated) {
        // A manual tap on a connected tunnel over Wi-Fi with auto-connect on lets the auto-connect
        // helper handle the manual disconnect, and the switch is refreshed from the stored
        // preference.
        if (connectingUserInitiated && isVpnConnected() && UserPref.getInstance().getAutoConnect() && WifiSecurityHelper.getInstance().isWifiNetwork(getContext())) {
            AutoConnectHelper.Companion.getInstance().onManuallDisconnectAutoConnect(getContext(), this);
            setAutoProtectUi();
            FileLogger.logToFile(VpnHomeFragment.class, "turn off auto protect and trigger Auto Protect Alert");
        }
        onClickVpnButton2();
    }


    /**
     * Saves the region first, cancels a pending initial start, and then either stops an active
     * tunnel or starts a new one. When the traffic limit is reached and no tunnel is connected,
     * only the save and the cancel happen.
     */
    public void onClickVpnButton2() {

        TalretorVpnPrefs.saveLastUsedServer(TalretorVPNApplication.getInstance(), mSelectedServerRegion);
        String selectedRegion = mSelectedServerRegion;
        FileLogger.logToFile(VpnHomeFragment.class, "runVPN " + selectedRegion);

        if (mStartButtonPressed) {
            // cancel initial connection attempt
            mStartButtonPressed = false;
            hideButtonWithFade(ivPlaceHolderFill);
        }

        if (isVpnConnected() || !isReachedTrafficLimit) {

            // A second tap before the first has finished is ignored until a renderer or failure
            // clears the flag.
            if (mStartedNewConnection) {
                return;
            }

            mStartedNewConnection = true;

            // Disconnect from current VPN
            if (mService != null) {
                // Any starting, connecting, no-network or connected status means the tap is a
                // disconnect. The flag stays set until the disconnected render clears it.
                switch (mService.getConnectionStatus()) {
                    case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                    case LEVEL_CONNECTING_SERVER_REPLIED:
                    case LEVEL_NONETWORK:
                    case LEVEL_START:
                    case LEVEL_CONNECTED:
                        AutoConnectHelper.Companion.setAutoConnection(false);
                        VpnUtil.stopVpnConnection(getActivity(), mService);
                        return;
                }
            }

            //--------
            // TURN ON
            //--------
            if (Util.isNetworkConnected(TalretorVPNApplication.getInstance())) {

                // Free users whose used traffic has reached the limit get a snackbar, unless
                // configuration turns reaching the limit into a connect-time event.
                if (!TrafficController.getInstance(getActivity()).isPaid() && !hasEnoughTraffic(TalretorVPNApplication.getInstance())) {
                    /**
                     * Here We are Just Give Popup To user, incase of admin want to make event on it
                     */
                    if (!AppConfig.Companion.getMakeVpnConnectEventOnTrafficReached()) {
                        VpnActivity.showSnackBar(R.string.snackbar_notification_no_available_traffic, getView());
                        mStartedNewConnection = false;
                        return;
                    }

                }

                // The wait flag must be set before the fetch, because the licence event handlers
                // and the delayed call below both start the tunnel only while it is set.
                VpnApisHelper.Companion.getInstance().setWaitingLicenceForVpnConnect(true);
                changeStatusConnecting();

                // Both callbacks are empty, since the result arrives through the licence events.
                NetworkManager.getInstance(getActivity()).fetchBrariliaLicence(getActivity(), new NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(JSONObject jsonObject) {

                    }

                    @Override
                    public void executeOnError(VolleyError volleyError) {

                    }
                });

                // Fallback start after 8,000 ms in case no licence event starts the tunnel first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runVPN(TalretorVPNApplication.getInstance(), mSelectedServerId);
                    }
                }, 8000);
            } else {
                VpnActivity.showSnackBar(R.string.txt_no_internet_connection, getView());
                mStartedNewConnection = false;
            }
        }
    }


    /**
     * A limit of 0 counts as unlimited. Otherwise some traffic must remain: for example, a 500 MB
     * limit with 500 MB used returns false.
     */
    private boolean hasEnoughTraffic(Context context) {
        TrafficController tc = TrafficController.getInstance(context);
        long limit = tc.getTrafficLimit();
        return limit == 0L || limit > tc.getTraffic();
    }

    /**
     * Refetches regions when at least 24 hours have passed since the last fetch or no default
     * server is stored. A missing timestamp reads as 0, so a first run always fetches.
     */
    private void checkVpnServerList(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        long vpnServerList_last_fetch = sharedPreferences.getLong(VPN_SERVER_LIST, 0);
        String defaultServer = sharedPreferences.getString("default_server", null);
        long currTIme = System.currentTimeMillis();

        if ((vpnServerList_last_fetch + HOURS_24) <= currTIme || TextUtils.isEmpty(defaultServer)) {
            updateVpnServerList();
        }

    }

    /**
     * Sets the updating flag and label before the request. FetchServerList clears the flag on both
     * success and error.
     */
    protected void updateVpnServerList() {
        if (isAdded()) {
            updatingServerList = true;
            mVpnLocationDescriptionValue.setText(getString(R.string.updating_regions));
            NetworkManager.getInstance(TalretorVPNApplication.getInstance()).fetchRegionsList(TalretorVPNApplication.getInstance(), new FetchServerList());
        }
    }

    /**
     * Runs only while a connect is waiting on the licence, and clears that wait, so the licence
     * event and the delayed call together start at most one tunnel. A server id of 0 or less falls
     * back to the default server.
     */
    protected void runVPN(Context context, long serverId) {

        if (VpnApisHelper.Companion.getInstance().getWaitingLicenceForVpnConnect() == false)
            return;
        VpnApisHelper.Companion.getInstance().setWaitingLicenceForVpnConnect(false);
        if (serverId <= 0L) {
            serverId = getDefaultServerVpnId(context);
        }
        if (mVpnLocationDescriptionValue != null) {
            if (TextUtils.isEmpty(mVpnLocationDescriptionValue.getText().toString())
                    || !TextUtils.isEmpty(mVpnLocationDescriptionValue.getText().toString())) {
                // While attached, the last server is reselected only when the label shows the
                // updating text. When detached, it is reselected in every case.
                if (isAdded()) {
                    if (mVpnLocationDescriptionValue.getText().toString().startsWith(getString(R.string.updating)))
                        selectLastServer(TalretorVPNApplication.getInstance());
                } else
                    selectLastServer(TalretorVPNApplication.getInstance());
            }
        }
        if (getContext() != null) {
            boolean result = VpnUtil.startVpnConnection(getContext(), serverId, false);
            // The launch flag is held for 2,000 ms around the start.
            GlobalVariables.getInstnace().isLaunchVpnAcivityCalled = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GlobalVariables.getInstnace().isLaunchVpnAcivityCalled = false;
                }
            }, 2000);
            // A successful start enters the connecting state. A failure shows a snackbar and
            // allows another tap.
            if (result) {
                mStartButtonPressed = true;
                connetingToVpn = true;
                changeStatusConnecting();
            } else {
                VpnActivity.showSnackBar(R.string.can_not_connect_to_region, getView());
                mStartedNewConnection = false;
            }
        }
    }

    private void userTapVpnInit() {
        startRippleAnim();
    }

    /**
     * Also changes the selection: a found default server overwrites both mSelectedServerRegion and
     * mSelectedServerId. With no row, it returns the previous mSelectedServerId.
     */
    private long getDefaultServerVpnId(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultServer = sharedPreferences.getString("default_server", null);
        if (!TextUtils.isEmpty(defaultServer)) {
            ContentProviderClient cpc = new ContentProviderClient();
            Cursor cursor = cpc.getServer(context, defaultServer);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    mSelectedServerRegion = defaultServer;
                    mSelectedServerId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                }
                AutoClose.closeSilently(cursor);
            }
        }
        return mSelectedServerId;
    }


    /**
     * Does nothing while a progress dialog shows or while connecting. A negative count loops
     * forever, and a count n above 1 repeats n-1 times and drops by one. For example, 3 plays
     * three times and leaves 2. A count of 1 keeps the last repeat count set, and 0 only makes the
     * view visible.
     */
    private void vinceFingerPointing() {
        if (progressDialog != null && progressDialog.isShowing() || isVpnConnecting())
            return;

        mConnectionStatus.setVisibility(View.VISIBLE);

        if (isBullpointing)
            return;

        isBullpointing = true;
        if (vinceAlreadyPointedFingerCount < 0) {
            mConnectionStatus.setRepeatCount(ValueAnimator.INFINITE);
            mConnectionStatus.playAnimation();
        } else if (vinceAlreadyPointedFingerCount > 0) {
            if (vinceAlreadyPointedFingerCount > 1)
                mConnectionStatus.setRepeatCount(vinceAlreadyPointedFingerCount - 1);
            vinceAlreadyPointedFingerCount--;
            mConnectionStatus.playAnimation();
        }
    }

    /**
     * Flags and the unsecure-network notifier are updated even when detached. The views are reset
     * only while added, and a disconnect re-allows region switching.
     */
    protected void changeStatusDisconnect() {
        NotifyUnSecureNetwork.startServiceWhenRequired(TalretorVPNApplication.getInstance());
        isConnected = false;
        connetingToVpn = false;
        LocalyticsTrackers.Companion.getInstance().addVPNOFFEvent();
        if (isAdded()) {
            updateTrafficUI();
            animateVince(2);
            stopRippleAnimation();
            iv_lock.setVisibility(View.GONE);
            tv_connect_status.setText(R.string.not_connected);
            tv_connect_status.setTextColor(ResourceHelper.getInstance().getColor(R.color.col_content));
            mStartedNewConnection = false;
            mCanSwitchRegion = true;
            ivPlaceHolderFill.setVisibility(View.GONE);
            imVitalSecurity.setVisibility(View.VISIBLE);
            imVitalSecurity.setImageResource(R.drawable.vpn_button_off);
            mUpgradeButton.refreshDrawableState();
            // The traffic description comes back one second after the disconnect.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTrafficDescription.setVisibility(View.VISIBLE);
                }
            }, 1000);


            vinceFingerPointing();
            mTrafficCounter.setVisibility(View.VISIBLE);
            // Free users get the quota gauge back.
            if (!TrafficController.getInstance(getContext()).isPaid()) {
                showProgressBar();
            }
            mVpnLocationDescription.setText(getString(R.string.server_location));
            FileLogger.logToFile(VpnHomeFragment.class, "VPN Disconnected");
        }

    }

    /**
     * Clears the new-connection guard and blocks region switching, so changeRegionNew stops the
     * tunnel first.
     */
    protected void changeStatusConnecting() {
        isConnected = false;
        if (isAdded()) {
            animateVince(0);
            mStartedNewConnection = false;
            mCanSwitchRegion = false;

            tv_connect_status.setText(R.string.connecting);
            tv_connect_status.setTextColor(ResourceHelper.getInstance().getColor(R.color.col_content));
            imVitalSecurity.setImageResource(R.drawable.vpn_button_off);
            mVpnLocationDescription.setText(R.string.txt_vpn_location_description_connecting);
        }
    }

    private void stopRippleAnim() {
        // Hides the Lottie container.
        lottieContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the container and plays the connected ripple animation.
     */
    private void changeRippleToConnectedAnim() {
        lottieContainer.setVisibility(View.VISIBLE);
        lottieAnimationView.setAnimation("vpn_connected_animation.json");
        lottieAnimationView.playAnimation();
    }

    /**
     * Shows the container and plays the connecting ripple animation.
     */
    private void startRippleAnim() {
        lottieContainer.setVisibility(View.VISIBLE);
        lottieAnimationView.setAnimation("vpn_connecting.json");
        lottieAnimationView.playAnimation();
    }

    /**
     * Stops the unsecure-network notifier, sends the connect events and, while added, shows the
     * connected views and redraws the traffic.
     */
    protected void changeStatusConnected() {
        NotifyUnSecureNetwork.stopService();
        GoogleTrackers.Companion.setEVPNConnect();
        LocalyticsTrackers.Companion.setEVPNConnect();
        isConnected = true;
        connetingToVpn = false;
        LocalyticsTrackers.Companion.getInstance().addVPNONEvent();
        if (isAdded()) {
            changeRippleToConnectedAnim();
            animateVince(1);
            tv_connect_status.setText(R.string.connected);
            tv_connect_status.setTextColor(ResourceHelper.getInstance().getColor(R.color.col_green));
            // Each connection uses up one of the remaining pointing plays.
            if (vinceAlreadyPointedFingerCount > 0)
                vinceAlreadyPointedFingerCount--;
            iv_lock.setVisibility(View.VISIBLE);

            mStartedNewConnection = false;
            mCanSwitchRegion = false;

            hideButtonWithFade(ivPlaceHolderFill);
            imVitalSecurity.setImageResource(R.drawable.vpn_button_on);
            imVitalSecurity.setVisibility(View.GONE);
            mTrafficDescription.setVisibility(View.VISIBLE);
            mTrafficCounter.setVisibility(View.VISIBLE);
            if (!TrafficController.getInstance(getContext()).isPaid()) {
                showProgressBar();
            }
            mVpnLocationDescription.setText(getString(R.string.connected_to));
            String selectedRegion = mSelectedServerRegion;
            FileLogger.logToFile(VpnHomeFragment.class, "VPN Connected " + selectedRegion);
            updateTrafficUI();
        }

    }

    /**
     * Opens the setup-account screen for a result with the same sign-in action as the drawer's
     * register item.
     */
    public void onButtonLoginOrRegister() {
        SetupAccountActivity.newLoginInstanceForResult(getActivity(), 116, "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV");
    }

    public void onLocationTitleClick() {
        changeRegionNew();
    }

    /**
     * An already showing dialog is kept with its old message. Otherwise a new one is created. It
     * is shown only while the fragment is added.
     */
    private void showProgressDialog(Context c, String message) {
        if (NativeHelper.getInstnace().checkContext(c)) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(c, R.style.VpnProgressDialog);
                progressDialog.setMessage(message);
            }
            if (isAdded())
                progressDialog.show();
        }
    }

    /**
     * The field is always nulled, so the next show creates a fresh dialog.
     */
    private void hideProgress(Context c) {
        if (NativeHelper.getInstnace().checkContext(c)) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Checks the server-list age, plays the pointing animation and refreshes the buttons. A
     * pending connect action from the activity is run once and then cleared.
     */
    private void doIfTokenValid() {
        checkVpnServerList(TalretorVPNApplication.getInstance());
        vinceFingerPointing();
        disableButtonsIfRequired();
        if (!TextUtils.isEmpty(VpnActivity.PENDING_ACTION)) {
            // auto connect the vpn


            if (VpnActivity.PENDING_ACTION.equals("com.brarilia.vpn.ui.main.ACTION_CONNECT")) {
                onClickVpnButton(false);
                VpnActivity.PENDING_ACTION = "";
            }
        }
    }

    /**
     * Shows a refresh dialog, closed after 5 seconds at the latest. A successful token refresh
     * updates the licence and refreshes the screen, while a failed one goes through the logout
     * flow with a toast.
     */
    protected void doAutoLoginIfRequested(final Context context) {
        VpnActivity.UserLogout = false;
        showProgressDialog(getActivity(), getString(R.string.refreshing_session));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress(getActivity());
            }
        }, 5000);
        AuthenticationHelper.getInstnace().initRefreshToken(new AuthenticationHelper.AutoLoginResult() {

            @Override
            public void autoLoginResults(boolean autologin) {

                hideProgress(getActivity());

                if (autologin) {
                    VpnApisHelper.Companion.getInstance().updateLicence(false, true, getContext());
                    onResumeRefresh();
                } else {
                    preLogoutWork(context, true);
                    ToastHelper.showToast(getString(R.string.token_expire_msg), Toast.LENGTH_LONG);
                }

            }
        });
    }


    /**
     * Redraws the buttons, closes the upgrade dialog and fetches the user and subscriptions again
     * now that authentication is in place.
     */
    public void onEventMainThread(LoginSuccess loginSuccess) {
        Logger.logD(TAG, "onEvent LoginSuccess");

        if (isAdded()) {
            disableButtonsIfRequired();
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        /**
         * to fetch user info and subscription info again with authentication
         * without it authentication fails
         */
        AuthenticationHelper.getInstnace().fetchUser(getContext());
        SubscriptionHelper.getInstance().setSubscriptionFetched(false);

    }

    /**
     * Recomputes the paid or promo display once every subscription has arrived.
     */
    public void onEventMainThread(AllSubscFetched all) {
        checkIfAndSetDaysLeft();
    }

    /**
     * On a subscription end it re-arms the upgrade button, counter text and loader and selects the
     * nearest region. It then refreshes the APIs, may show a promo popup, redraws the buttons now
     * and after 1 second, and marks subscriptions and promos as unchecked.
     */
    public void onEventMainThread(SubscriptionUpdated subscriptionUpdated) {
        Logger.logD(TAG, "onEvent SubscriptionUpdated");

        if (!subscriptionUpdated.start) {
            shouldShowUpdateBtn = true;
            isSecureUnlimitedAvailable = true;
            isLoderShowing = true;
            onRegionSelet(getDefaultServerVPNId(TalretorVPNApplication.getInstance()), "nearest", "Nearest location", R.drawable.nearest);
        }
        VpnApisHelper.Companion.getInstance().refreshApis();
        if (isAdded()) {
            if (subscriptionUpdated.isPromoPurchase) {
                userJustLogin = false;
                if (subscriptionUpdated.isToShowPromoEndPopUp)
                    PromoHelper.Companion.getInstance().showPopupOnPromoEndStart(getContext(), subscriptionUpdated.promoId, subscriptionUpdated.start);
            }
            disableButtonsIfRequired();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded())
                        disableButtonsIfRequired();
                }
            }, 1000);
        }

        // An ended promo also triggers a reload of the cancelled-subscription list.
        if (!TextUtils.isEmpty(subscriptionUpdated.promoId) && !subscriptionUpdated.start) {
            SubscriptionHelper.getInstance().getAllCanceledSubscriptionsList(getActivity(), true);
        }
        SubscriptionHelper.getInstance().setSubscriptionFetched(false);
        PromoHelper.Companion.setPromoChecked(false);
    }


    /**
     * Paid users lose the upgrade button while shouldShowUpdateBtn is true. Free users see it
     * labelled with a stored discounted offer's upper-cased text and a length-based size, or with
     * the default unlimited-traffic text.
     */
    public void disableButtonsIfRequired() {
        if (!isAdded())
            return;
        if (TrafficController.getInstance(getActivity()).isRegistered()) {
            loginRegisterButton.setVisibility(View.GONE);
        } else {
            loginRegisterButton.setVisibility(View.GONE);
        }

        if (TrafficController.getInstance(getActivity()).isPaid()) {
            loginRegisterButton.setVisibility(View.GONE);
            if (shouldShowUpdateBtn)
                buttonUpgradeVpn.setVisibility(View.GONE);
        } else {

            if (PromoHelper.Companion.getDiscountedRedeemListData() != null) {
                String text = PromoHelper.Companion.getDiscountedRedeemListData().getAttributes().getIap_button_text().toUpperCase();
                mUpgradeButton.setText(text);
                mUpgradeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getUpgradeButtonTextsize(text));
            } else {

                mUpgradeButton.setText(getResources().getString(R.string.upgrade_for_unlimited_traffic));
            }
            buttonUpgradeVpn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks a size by text length: above 35 uses _3sdp, 16 to 24 uses _5sdp, 15 or fewer uses
     * _6sdp, and 25 to 35 or empty text uses _4sdp. For example, "UPGRADE NOW" has 11 characters
     * and gets _6sdp.
     */
    private float getUpgradeButtonTextsize(String text) {
        if (!TextUtils.isEmpty(text)) {
            float txtsize;
            int length = text.length();
            if (length > 35) {
                txtsize = getResources().getDimension(R.dimen._3sdp);
            } else if (length > 15 && length < 25) {
                txtsize = getResources().getDimension(R.dimen._5sdp);
            } else if (length <= 15) {
                txtsize = getResources().getDimension(R.dimen._6sdp);
            } else {
                txtsize = getResources().getDimension(R.dimen._4sdp);
            }
            return txtsize;
        }
        return getResources().getDimension(R.dimen._4sdp);
    }

    /**
     * When the rate-me conditions hold and a consumed-traffic value is stored, the value is
     * converted from megabytes to bytes for formatting, for example 2 becomes 2,097,152, and both
     * rate-dialog preferences are removed.
     */
    private void showRateMeDialog(int messageRes) {
        final FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing() || !shouldDisplayRateMeDialog()) {
            return;
        }

        long trafficConsumed = SharedPreferencesUtilities.getLong(activity, "show_rate_dialog_traffic");

        if (trafficConsumed > 0) {
            String consumedTraffic = Util.humanReadableByteCount(trafficConsumed * (1024 * 1024), false);
            String warningMessage = activity.getString(messageRes, consumedTraffic);

            SharedPreferencesUtilities.remove(activity, "show_rate_dialog_for_traffic");
            SharedPreferencesUtilities.remove(activity, "show_rate_dialog_traffic");
        }
    }

    /**
     * Requires that the app is not rated, that the traffic-limit flag is stored and that no dialog
     * was shown before or the last one was at least 5 minutes ago by elapsed realtime.
     */
    private boolean shouldDisplayRateMeDialog() {
        final FragmentActivity activity = getActivity();

        if (RateMeDialogUtils.isAppRated(activity)) {
            return false;
        }

        long lastTime = SharedPreferencesUtilities.getLong(activity, "last_dialog_display_time_pref", 0);

        return isReachedTrafficLimit(activity) && (lastTime == 0 || (SystemClock.elapsedRealtime() - lastTime) >= RATE_ME_DIALOG_AGO);
    }

    private boolean isReachedTrafficLimit(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, "show_rate_dialog_for_traffic", false);
    }

    /**
     * @return Current Location
     */

    protected String getCurrentLocation() {
        // Returns the region label's text, or an empty string before the views exist.
        return mVpnLocationDescriptionValue != null ? mVpnLocationDescriptionValue.getText().toString() : "";
    }


    private void updateProgressBar(int progress) {

        updateGuage(progress);
    }

    /**
     * Turns used percent into remaining percent and picks one of nine gauge images. For example,
     * progress 30 gives 70, which is above 62, so guage_6_8. Progress 100 or more gives 0 or less,
     * so guage_0.
     */
    private void updateGuage(int progress) {

        int p = 100 - progress;
        int resId = R.drawable.guage_0;

        if (p > 87) {
            resId = R.drawable.guage_full;
        } else if (p > 75) {
            resId = R.drawable.guage_7_8;
        } else if (p > 62) {
            resId = R.drawable.guage_6_8;
        } else if (p > 50) {
            resId = R.drawable.guage_5_8;
        } else if (p > 37) {
            resId = R.drawable.guage_4_8;
        } else if (p > 24) {
            resId = R.drawable.guage_3_8;
        } else if (p > 12) {
            resId = R.drawable.guage_2_8;
        } else if (p > 0) {
            resId = R.drawable.guage_1_8;
        }
        vpnProgressBar.setImageResource(resId);

    }

    private void setAppSwitchViews() {
        // The back row shows only in browser mode.
        if (getView() != null)
            getView().findViewById(R.id.ll_back).setVisibility(UserPref.getInstance().getIsBrowser() ? View.VISIBLE : View.GONE);
    }


    /**
     * Drops the temporary purchase token and the cached user at once, and defers clearing
     * preferences, the toast and reselecting the server.
     */
    public void preLogoutWork(final Context context, final boolean autoLogout) {
        UserPref.getInstance().setTempPurchaseToken(null);
        AuthenticationHelper.getInstnace().setTalretorUser(null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                preLogoutPref(context);
                if (!autoLogout)
                    Toast.makeText(context, getString(R.string.user_logout_successfully), Toast.LENGTH_SHORT).show();
                if (isAdded())
                    selectLastServer(context);
                // Marks the logout for the activity after the preferences have been cleared.
                VpnActivity.UserLogout = true;
            }
        }, 100);
        // The login menu item runs at 50 ms, before the prefs are cleared at 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handleMenuClick(getContext(), VPNDrawer.MoIdentifier.menu_login);
            }
        }, 50);
    }

    /**
     * Asks for confirmation only when disconnected. When connected, it stops the tunnel, renders
     * the disconnected state and retries after 500 ms until the service no longer reports
     * connected.
     */
    void onClickLogout() {
        if (!isVpnConnected()) {

            new AppEndDialogueBuilder(getContext()).setMessage("Are you sure you want to logout?")
                    .setPositiveButton(getString(R.string.alert_confirm)).setNegativeButton(getString(R.string.alert_cancel))
                    .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                        @Override
                        public void onPositivClick() {
                            preLogoutWork(getContext(), false);
                        }
                    })
                    .setDialogClickListener(new AppEndDialogueBuilder.NegativeClickListener() {
                        @Override
                        public void onNegativeClick() {

                        }
                    })
                    .show();

        } else {
            VpnUtil.stopVpnConnection(getContext(), mService);
            changeStatusDisconnect();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onClickLogout();
                }
            }, 500);

        }
    }

    /**
     * Registered users open the upgrade screen without extras. Others get the region-switch
     * snackbar.
     */
    private void onClickUpgradeFromMoreOption() {
        if (TrafficController.getInstance(getContext()).isRegistered())
            startActivity(new Intent(getContext(), UpgradeVpnActivity.class));
        else
            VpnActivity.showSnackBar(R.string.txt_region_switch_forbidden, getView());
    }


    /**
     * Reattaches the back and menu listeners on every refresh. The menu opens the drawer for a
     * result that onActivityResult routes to handleMenuClick.
     */
    protected void setMenuNew() {
        if (getView() == null)
            return;
        ivMoreOption = (ImageView) getView().findViewById(R.id.iv_more_option);

        getView().findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ivMoreOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VPNDrawer.Companion.startForResult(getActivity());
            }
        });
    }

    /**
     * Maps drawer item ids to actions. Login, register and upgrade use their own request codes.
     */
    protected void handleMenuClick(Context context, int itemId) {
        switch (itemId) {
            case VPNDrawer.MoIdentifier.menu_logout:
                onClickLogout();
                break;
            case VPNDrawer.MoIdentifier.menu_upgrade:
                onClickUpgradeFromMoreOption();
                break;
            case VPNDrawer.MoIdentifier.menu_secure_browser:
                switchApp();
                break;
            case VPNDrawer.MoIdentifier.menu_share:
                onClickVpnAppShare();
                break;
            case VPNDrawer.MoIdentifier.menu_rate:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                String playStoreLink = PlistHelper.getInstance().getAppUrl();
                // The rate item opens the configured store link only when it is not empty.
                if (!(playStoreLink == null || playStoreLink.isEmpty())) {
                    browserIntent.setData(Uri.parse(playStoreLink));
                    startActivityForResult(browserIntent, 1234);
                }
                break;
            case VPNDrawer.MoIdentifier.menu_about:
                ScreenNavigation.getInstance().callHomeActivity(context, "DKEY_ABOUT");
                break;
            case VPNDrawer.MoIdentifier.menu_help:
                ScreenNavigation.getInstance().callHomeActivity(context, "DKEY_HELP");
                break;
            case VPNDrawer.MoIdentifier.menu_my_ip:
                onClickMyId();
                break;
            case VPNDrawer.MoIdentifier.menu_settings:
                ScreenNavigation.getInstance().callHomeActivity(context, "DKEY_Settings");
                break;
            case VPNDrawer.MoIdentifier.menu_change_pwd:
                Intent i = new Intent(context, NormaWebviewActivity.class);
                i.putExtra("BKEY_SCREEN", "DKEY_PASSWORD_RESET");
                startActivity(i);
                break;
            case VPNDrawer.MoIdentifier.menu_vs_desktop:
                // show dialog about : share our app
                NativeDialogs.getShareDesktopAppDialog(getActivity(), PlistHelper.getInstance().getVSScreenPopUpText());
                break;

            case VPNDrawer.MoIdentifier.menu_login:
                SetupAccountActivity.newLoginInstanceForResult(getActivity(), 115, "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV");
                break;
            case VPNDrawer.MoIdentifier.menu_register:
                SetupAccountActivity.newLoginInstanceForResult(getActivity(), 116, "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV");
                break;

            case VPNDrawer.MoIdentifier.menu_auto_connect:
                onClickAutoConnect(getContext());
                break;
            case VPNDrawer.MoIdentifier.menu_trustednetworks:
                onClickAutoConnect(getContext());
                break;
            case VPNDrawer.MoIdentifier.menu_redeem_offer:
                onClickRedeemOffer();
                break;

            case VPNDrawer.MoIdentifier.menu_submit_debug_report:
                Logger.sendEmailOfLog(getContext());
                break;
            case VPNDrawer.MoIdentifier.menu_make_you_token_expire:
                // Writes a fixed string into both stored tokens so that the next request needs a
                // refresh.
                TalretorVpnPrefs.setAuthToken(getContext(), "EXPIRED_AUTH_TOKEN_PLACEHOLDER");
                TalretorVpnPrefs.setRefereshToken(getContext(), "EXPIRED_AUTH_TOKEN_PLACEHOLDER");
                ToastHelper.showToast("Forcefully made your token is expired, and refreshing in background", Toast.LENGTH_SHORT);
                break;
            case VPNDrawer.MoIdentifier.menu_make_you_time_expire:
                // An expiry of 0 makes the token refresh on its next check.
                UserPref.getInstance().setTokenExpiresIn(0);
                ToastHelper.showToast("Forcefully made your token expire time 0, refreshing token now", Toast.LENGTH_SHORT);
                break;
            case VPNDrawer.MoIdentifier.cancel_all_promos:
                SubscriptionHelper.getInstance().cancelAllPromos(getContext(), true);
                break;
            case VPNDrawer.MoIdentifier.menue_watch:
                // Watch Content Screen
                NetworkManager.getInstance(context).fetchBrariliaLicence(context, new NetworkResultListener() {
                    @Override
                    public void executeOnError(VolleyError volleyError) {

                    }

                    @Override
                    public void executeOnSuccess(JSONObject jsonObject) {

                    }
                });
                startActivity(new Intent(context, WatchContentActivity.class));
                break;
        }
    }

    /**
     * Hides the loader once every promo has been fetched.
     */
    public void onEventMainThread(AllPromoFetched evt) {
        hideLoader();
    }

    private void onClickRedeemOffer() {
        Intent i = new Intent(getContext(), RedeemActivity.class);
        startActivity(i);
    }

    /**
     * Shows the fetching text, looks up the device IP's location and, on both success and failure,
     * restores the region label through selectLastServer. Success also shows the located place and
     * connectedRegion.
     */
    private void onClickMyId() {
        mVpnLocationDescriptionValue.setText(getString(R.string.fetching_location));
        final String myIpAdress = NativeHelper.getInstnace().getIpAddressOfDevice();
        NetworkManager.getInstance(getContext()).fetchLocation(getContext(), myIpAdress, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject jsonObject) {
                selectLastServer(getContext());
                String message = "Your IP Address locate at ' " + JsonParser.getInstance().getIpAdressLocation(jsonObject) + "'";
                message += "\n \nYour VPN connected to '" + connectedRegion + "'";

                AppEndDialogueBuilder dialog = new AppEndDialogueBuilder(getContext());
                dialog.setMessage(message).setPositiveButton("Ok").setDialogClickListener(new AppEndDialogueBuilder.DialogClickListener() {
                    @Override
                    public void onNegativeClick() {

                    }

                    @Override
                    public void onPositivClick() {

                    }

                    @Override
                    public void onContentClick(String key) {

                    }
                });
                if (isAdded())
                    dialog.show();
            }

            @Override
            public void executeOnError(VolleyError volleyError) {
                selectLastServer(getContext());
            }
        });
    }


    /**
     * Confirms a switch between browser and VPN modes. Confirming stores the tip flag from the old
     * mode, flips the mode and updates the back row. Leaving VPN mode for browser mode also goes
     * back.
     */
    private void switchApp() {
        final boolean lastAppstate = UserPref.getInstance().getIsBrowser();
        AppEndDialogueBuilder dialog = new AppEndDialogueBuilder(getContext());
        dialog.setMessage(UserPref.getInstance().getIsBrowser() ? PlistHelper.getInstance().getChooseVpnMsg() : PlistHelper.getInstance().getChooseBrowerMsg())
                .setNegativeButton(getString(R.string.alert_cancel)).setPositiveButton(getString(R.string.alert_confirm))
                .setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                    @Override
                    public void onPositivClick() {
                        UserPref.getInstance().setIsTipShown(UserPref.getInstance().getIsBrowser());
                        UserPref.getInstance().setIsBroswer(!UserPref.getInstance().getIsBrowser());
                        setAppSwitchViews();
                        LocalyticsTrackers.Companion.setBorrowerUser();

                        if (!lastAppstate) {
                            getActivity().onBackPressed();
                        }

                    }
                })
                .setDialogClickListener(new AppEndDialogueBuilder.NegativeClickListener() {
                    @Override
                    public void onNegativeClick() {

                    }
                });
        if (isAdded())
            dialog.show();
    }


    /**
     * On success it parses and caches the reply and redraws the quota. On failure, a timeout, or a
     * no-connection error while local JSON support is on and the network reports connected, parses
     * the bundled usage instead.
     */
    private class FetchTrafficConsumption implements NetworkResultListener {
        @Override
        public void executeOnSuccess(JSONObject response) {
            onFetchingTraffic(response);
            AppConfig.LocalDataHelper.Companion.updateTrfficJson(response);
            updateTrafficUI();
        }

        @Override
        public void executeOnError(VolleyError volleyError) {
            volleyError.printStackTrace();
            if (AppConfig.Companion.getSupportOfLocalJsons() && Util.isNetworkConnected(TalretorVPNApplication.getInstance()) && volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
                onFetchingTraffic(AppConfig.LocalDataHelper.Companion.getOnGBTrafficUsage());
                // When the stored update month differs from the current one, consumed traffic is
                // cleared before the redraw.
                if (!UserPref.getInstance().getLastUpdateTrafficDate().equals(DateHelper.getInstnace().getCurrentDateMonth())) {
                    TrafficController tc = TrafficController.getInstance(getContext());
                    tc.clearConsumedTraffic();
                }
                updateTrafficUI();
            } else {
                // Other errors only produce a toast when a user message exists.
                if (isAdded() && !TextUtils.isEmpty(WebUtility.errorMessageForUser(volleyError)))
                    ToastHelper.showToast(WebUtility.errorMessageForUser(volleyError), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * The parse is skipped while a temporary purchase token is stored.
     */
    private void onFetchingTraffic(JSONObject response) {
        if (TextUtils.isEmpty(UserPref.getInstance().getTempPurchaseToken()))
            JsonConfigParser.parseJsonTrafficConsumption(TalretorVPNApplication.getInstance(), response);
    }

    /**
     * On success it parses the regions and caches the reply. On failure it clears the updating
     * flag and falls back to the bundled regions under the same conditions as the traffic fetch,
     * or else shows an error in the region label.
     */
    private class FetchServerList implements NetworkResultListener {
        @Override
        public void executeOnSuccess(JSONObject response) {
            onNetworkFetch(response);
            AppConfig.LocalDataHelper.Companion.updateRegions(response);
        }

        @Override
        public void executeOnError(VolleyError volleyError) {
            updatingServerList = false;
            if ((AppConfig.Companion.getSupportOfLocalJsons() && Util.isNetworkConnected(getContext()) && volleyError instanceof NoConnectionError) || volleyError instanceof TimeoutError) {
                onNetworkFetch(AppConfig.LocalDataHelper.Companion.getLocalRegions());
            } else {
                if (isAdded()) {
                    // In Volley, NoConnectionError extends NetworkError, so both get the
                    // network-error label.
                    if (volleyError instanceof NetworkError || volleyError instanceof NoConnectionError) {
                        mVpnLocationDescriptionValue.setText(getString(R.string.regions_update_failed_network_error));
                    } else if (volleyError instanceof TimeoutError) {
                        mVpnLocationDescriptionValue.setText(getString(R.string.regions_update_failed));
                    } else {
                        mVpnLocationDescriptionValue.setText(getString(R.string.regions_update_failed));
                    }

                    if (!TextUtils.isEmpty(WebUtility.errorMessageForUser(volleyError)))
                        ToastHelper.showToast(WebUtility.errorMessageForUser(volleyError), Toast.LENGTH_LONG);
                }

                volleyError.printStackTrace();
            }
        }
    }

    /**
     * Clears the updating flag, stores the parsed servers, refreshes an open region dialog and
     * reselects the last server from the new data.
     */
    private void onNetworkFetch(JSONObject response) {
        updatingServerList = false;
        JsonConfigParser.parseJsonConfig(TalretorVPNApplication.getInstance(), response);
        if (isAdded() && getRegionDialogFragment() != null) {
            getRegionDialogFragment().initRegions(TalretorVPNApplication.getInstance());
        }

        selectLastServer(TalretorVPNApplication.getInstance());
    }

}
