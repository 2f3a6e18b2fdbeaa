package com.talretor.securebrowser.vpn.ui.authentication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.authentication.BasicApiCallback;
import com.brarilia.common.authentication.BasicApiListener;
import com.brarilia.common.authentication.models.BasicApiResponse;
import com.brarilia.common.authentication.models.LoginResponse_1;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.authentication.models.UserAttributesPayload;
import com.brarilia.common.backend.ErrorCodeDescriptionMapper;
import com.brarilia.common.id.HardwareId;
import com.brarilia.common.utils.NetworkConnectionManager;
import com.brarilia.common.utils.validation.EmailConstraintChecker;
import com.brarilia.common.utils.validation.MyAccPasswordConstraintChecker;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.NormaWebviewActivity;
import com.talretor.securebrowser.custom_exceptions.CustomExceptionConfig;
import com.talretor.securebrowser.custom_exceptions.UserLoginApiException;
import com.talretor.securebrowser.custom_exceptions.UserRegisterApiException;
import com.talretor.securebrowser.eventbus_pojo.GoogleSignInSuccessEvent;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.tracking.facebook.FbTrackingConfig;
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers;
import com.talretor.securebrowser.tracking.kochava.KochavaTracking;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.JsonParser;
import com.talretor.securebrowser.vpn.controller.model.Device;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.eventbus.LicenceFetched;
import com.talretor.securebrowser.vpn.eventbus.LoginSuccess;
import com.talretor.securebrowser.vpn.helpers.DeviceUpdateHelper;
import com.talretor.securebrowser.vpn.mixpanel.Tracking;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.ui.main.VpnApisHelper;
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment;
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.material.textfield.TextInputLayout;
import com.google.common.eventbus.Subscribe;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Listens for clicks, focus changes and editor actions on its own views. It also serves as the
 * authentication listener that receives login results from AuthNavigationHelper.loginUser.
 */
public class AuthenticationFragment extends Fragment
        implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, com.brarilia.common.authentication.AuthenticationListener {

    /**
     * Icons beside the input fields. onFocusChange sets each one to full opacity while its field
     * is focused and to half opacity otherwise.
     */
    private ImageView mEmailIcon_R,mEmailIcon_L,mPasswordIcon_R,mPasswordIcon_L,mConfirmPasswordIcon_R,mFullUserIcon_R;

    /**
     * Argument key under which newInstance stores the starting action string.
     */
    private static final String EXTRA_ACTION = "EXTRA_ACTION";
    /**
     * Registration error code that makes the failure handler switch to the sign-in panel and
     * prefill the email.
     */
    private static final String EMAIL_EXISTS = "email_exists";

    public static final String TAG = AuthenticationFragment.class.getSimpleName();

    /**
     * Overlay shown while devices are listed after a login that started on the navigation screen
     * (or with no screen set). Both device-list callbacks hide it again.
     */
    RelativeLayout rlProgress;
    /**
     * The three panels inflated together; switching screens shows one and hides the others.
     */
    protected RelativeLayout rlRegister,llLogin,llTermsAndCondition;
    private TextView btnAccept, btnIgnore;
    private TextView tvPrivacyMassege;
    /**
     * Action string of the previous panel. In onBackClick, null means "leave the activity" and any
     * other value is the panel to switch back to.
     */
    protected String lastScreen;
    /**
     * Action string of the visible panel, first copied from mAction in onCreateView. onBackClick
     * branches on it, and onAuthSuccess checks it.
     */
    protected String currentScreen;

    /**
     * Cleared when the Back button on the terms panel returns to registration.
     */
    protected boolean isTermsAndConditionScreen;

    /**
     * Read from the "backArrow" argument. newInstance does not put that key, so it stays false
     * unless a caller adds it, and then the back bar starts hidden.
     */
    boolean backArrow;
    protected LinearLayout llBack;
    /**
     * Starting action from the arguments. authSuccess switches on it to pick the result code, so
     * it must be non-null by then: a switch on a null String throws NullPointerException.
     */
    protected String mAction;
    protected LinearLayout llToolbar;
    /**
     * Single shared progress dialog. showProgressDialog creates it lazily, hideProgress drops the
     * reference, and onPause only dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * The hosting activity, cast in onAttach; authSuccess reports the final result to it.
     */
    private AuthenticationListener mCallback;

    private AuthNavigationHelper authNavigationHelper;

    /**
     * Result string from the email-validation check, or null when the check is skipped or fails.
     * It is sent as the email_verified attribute of the registration payload.
     */
    private String emailVerified;

    /**
     * Receives the outcome of Authentication.registerUser, which signUpUser starts.
     */
    private BasicApiListener basicApiListener = new BasicApiListener() {
        @Override
        public void onApiSuccess(BasicApiResponse response) {
            hideProgress();
            GlobalVariables.user_registered = true;
            NativeHelper.getInstnace().showToast(getContext(), response.getMessage(), Toast.LENGTH_SHORT);
            // onClickLogin validates the email again and reuses mValidPassword, which still holds
            // the password accepted during registration, so the new account signs in without
            // retyping.
            onClickLogin();
            fireRegisterTrackers();
        }

        @Override
        public void onApiFailled(BasicApiCallback.BasicError error, String msg) {
            hideProgress();
            // An email_exists code moves the user to the sign-in panel. The registration email is
            // copied over, the password is cleared and the password field is focused so only the
            // password has to be entered.
            if (!TextUtils.isEmpty(error.getCode()) && error.getCode().equals(EMAIL_EXISTS)) {
                AuthNavigationHelper.getINSTANCE().switchAccountSetup("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_IN", false, false);
                mEtEmail_L.setText(mEtEmail_R.getText().toString());
                mEtPassword_L.setText("");
                mEtPassword_L.requestFocus();
            } else {
                // Any other failure is logged as a registration exception against the endpoint
                // that matches the staging flag.
                CustomExceptionConfig.getInstance().logException(AppConfig.Companion.isStagingUrl() ? "http://staging.auth.example/wp-json/api/v2/" : "https://auth.example/wp-json/api/v1/users", error.getJson(), msg,
                        UserRegisterApiException.class.getSimpleName());
            }
            // The error dialog appears in both branches, but only while the context is still
            // usable.
            if (NativeHelper.getInstnace().checkContext(getContext())) {
                new AppEndDialogueBuilder(getContext()).setMessage(error.getDesc()).show();
            }
        }
    };


    /**
     * Reset to zero in onResume.
     */
    private int licenFailedCount = 0;
    /**
     * Written by the validators: each holds the last accepted value, or null after a failed check
     * (except on a password mismatch, see validatePasswordField).
     */
    private String mValidEmail, mValidPassword, mFullName;


    private TextInputLayout tiEmail_R, tiPassword_R, tiEmail_L, tiPassword_L, tiConfirmPassword, tiFullUserName;
    private EditText mEtEmail_R, mEtPassword_R, mEtEmail_L, mEtPassword_L, mEtConfirmPassword_R, mEtFullName_R;
    private CheckBox cb_eula;
    /**
     * Copy of the starting action that stays fixed while currentScreen may change. On the sign-up
     * screen, onBackClick uses it to decide between leaving the activity and returning to the
     * navigation panel.
     */
    private String orignalAction;


    /**
     * Called after onAuthSuccess has added or updated the current device. It starts the licence
     * update and raises VpnHomeFragment.userJustLogin, which authSuccess lowers again 3 seconds
     * later.
     */
    private DeviceUpdateHelper.DeviceUpdateListener listener = new DeviceUpdateHelper.DeviceUpdateListener() {
        @Override
        public void onDeviceUpdated(Boolean updated) {
            updateLicence();
            VpnHomeFragment.userJustLogin = true;
        }
    };
    /**
     * Selects which panel's fields the validators and error helpers use: the registration (_R)
     * fields when true, the login (_L) fields when false.
     */
    protected boolean showingRegister;
    /**
     * Double-back guard for the navigation screen. onBackClick sets it and a delayed task clears
     * it after 2000 ms.
     */
    protected boolean userPressedBackSoManyTimes = false;
    /**
     * Makes the "warning" validation dialog appear only once. After it has been shown, the next
     * registration attempt goes through despite a non-valid result.
     */
    private boolean isSecondTimeReg = false;


    /**
     * Creates the fragment with the action string that decides the starting panel and the result
     * reported in authSuccess.
     */
    public static AuthenticationFragment newInstance(final String action) {
        AuthenticationFragment fragment = new AuthenticationFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Registers on the default EventBus; onDetach unregisters. The cast requires the activity to
     * implement AuthenticationListener, and the rethrown exception names the activity if it does
     * not.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventBus.getDefault().register(this);
        try {
            mCallback = (AuthenticationListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + AuthenticationListener.class.getSimpleName());
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only a "success" message does anything, and that is a log line; "error" and "signOut" are
     * matched but do nothing.
     */
    @Subscribe
    public void onEvent(GoogleSignInSuccessEvent event) {
        if(event.getMessage().equalsIgnoreCase("success")){
            Logger.logE(TAG,"event bus sent success....");

        }else if(event.getMessage().equalsIgnoreCase("error")){


        }else if(event.getMessage().equalsIgnoreCase("signOut")){

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the combined layout and hides the progress bar that it starts with.
        View view = inflater.inflate(R.layout.fragment_auth_new, container, false);
        view.findViewById(R.id.progressbar1).setVisibility(View.GONE);
        final Bundle args = getArguments();
        if (args != null) {
            mAction = args.getString(EXTRA_ACTION);
            orignalAction = mAction;
        }
        // setReferences has to run before AuthNavigationHelper.setView, because it assigns llBack,
        // which is passed in there. bindViews then wires the input fields.
        setReferences(view);
        currentScreen = mAction;

        AuthNavigationHelper.getINSTANCE().setView(view, this, llBack);

        bindViews(view);

        // Shows the back bar only when the caller asked for it through the "backArrow" argument.
        backArrow = args.getBoolean("backArrow", false);
        llBack.setVisibility(!backArrow ? View.GONE : View.VISIBLE);
        GoogleTrackers.Companion.setSGET_STARTED();
        return view;
    }

    private void setReferences(View view) {
        rlProgress = (RelativeLayout) view.findViewById(R.id.rl_progresss);
        rlRegister = (RelativeLayout) view.findViewById(R.id.include_register);
        llLogin = (RelativeLayout) view.findViewById(R.id.include_login);
        llTermsAndCondition = (RelativeLayout) view.findViewById(R.id.include_terms_and_condition);


        tvPrivacyMassege = (TextView) view.findViewById(R.id.tv_privacy_msg);

        btnIgnore = (TextView) view.findViewById(R.id.btn_back);
        btnAccept = (TextView) view.findViewById(R.id.btn_agree);

        // Button labels for the terms panel come from PlistHelper settings, not from string
        // resources.
        btnIgnore.setText(PlistHelper.getInstance().getIgnoreButton());
        btnAccept.setText(PlistHelper.getInstance().getAcceptButton());

        btnAccept.setOnClickListener(this);
        btnIgnore.setOnClickListener(this);

        // An HTML privacy message is parsed with the legacy mode flag on API 24 and later, and
        // with the single-argument form on older versions.
        if(PlistHelper.getInstance().isHtml()){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                tvPrivacyMassege.setText(Html.fromHtml(PlistHelper.getInstance().getPrivacyHtmlMassage(), Html.FROM_HTML_MODE_LEGACY));
            }
            else tvPrivacyMassege.setText(Html.fromHtml(PlistHelper.getInstance().getPrivacyHtmlMassage()));
        }else{
            String massage = PlistHelper.getInstance().getPrivacyMassage();
            // Plain messages use the literal "%n" as a paragraph marker and are joined with blank
            // lines. For example, " A%nB%nC " is trimmed and becomes "A", blank line, "B", blank
            // line, "C".
            String str[] = massage.trim().split("%n");
            String privacy = "";
            for (int i = 0; i < str.length; i++) {
                if (i == 0) {
                    privacy = str[i];
                } else {
                    privacy = privacy + "\n\n" + str[i];
                }
            }

            tvPrivacyMassege.setText(privacy);
        }

        TextView tv = view.findViewById(R.id.tv_sign_in_title);
        tv.setTypeface(null, Typeface.BOLD);
        tv = view.findViewById(R.id.tv_auth_title);
        tv.setTypeface(null, Typeface.BOLD);
        tv = view.findViewById(R.id.tv_signin_title);
        tv.setTypeface(null, Typeface.BOLD);

        llToolbar = (LinearLayout) view.findViewById(R.id.ll_toolbar);

        // Makes the toolbar background transparent so the panel behind it shows through.
        llToolbar.setBackgroundColor(ResourceHelper.getInstance().getColor(R.color.transparent));

        llBack = (LinearLayout) llToolbar.findViewById(R.id.ll_back);
        llBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });

        // On the register panel, a downward scroll gesture slides the back bar in from the top and
        // an upward one slides it out. A null scroll state is ignored.
        ObservableScrollView registerScrollView = rlRegister.findViewById(R.id.sv_register);
        registerScrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                if (scrollState == null) {
                    return;
                }

                if (scrollState.equals(ScrollState.DOWN)) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top);
                    llBack.setAnimation(myFadeInAnimation);
                    llBack.setVisibility(View.VISIBLE);
                } else if (scrollState.equals(ScrollState.UP)) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_to_top);
                    llBack.setAnimation(myFadeInAnimation);
                    llBack.setVisibility(View.GONE);
                }
            }
        });

        // Same back-bar show/hide behaviour for the login panel's scroll view.
        ObservableScrollView loginScrollView = llLogin.findViewById(R.id.sv_login);
        loginScrollView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                if (scrollState == null) {
                    return;
                }

                if (scrollState.equals(ScrollState.DOWN)) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_from_top);
                    llBack.setAnimation(myFadeInAnimation);
                    llBack.setVisibility(View.VISIBLE);
                } else if (scrollState.equals(ScrollState.UP)) {
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.enter_to_top);
                    llBack.setAnimation(myFadeInAnimation);
                    llBack.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Back handling depends on the visible panel: the navigation screen, the sign-up screen, or
     * any other panel. The keyboard is hidden first in every case.
     */
    protected void onBackClick() {
        NativeHelper.getInstnace().hideKeyBoard(getActivity());
        // On the navigation screen, an already registered device just finishes the activity.
        // Otherwise the first press shows a toast and opens a 2000 ms window, and a second press
        // inside that window shows the exit alert. If AppConfig's handleSocialBackPress is false,
        // the flag never becomes true and every press only shows the toast.
        if (currentScreen.equals("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV")) {
            boolean isSetup = TrafficController.getInstance(getContext()).isRegistered();
            if (isSetup) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right);
            } else {
                if (userPressedBackSoManyTimes) {
                    VpnActivity.exitAlert(getActivity());
                    return;
                }
                userPressedBackSoManyTimes = AppConfig.Companion.getHandleSocialBackPress();
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    public void run() {
                        userPressedBackSoManyTimes = false;
                    }
                };
                handler.postDelayed(runnable, 2000);

                Toast.makeText(TalretorVPNApplication.getInstance(), getString(R.string.login_to_continue_message), Toast.LENGTH_SHORT).show();
            }
        } else if (currentScreen.equals("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP")) {

            // If the fragment was opened directly on sign-up, back leaves the activity; if sign-up
            // was reached from another panel, back returns to the navigation panel.
            if (orignalAction.equals("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP")) {
                getActivity().onBackPressed();
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right);
            } else {
                AuthNavigationHelper.getINSTANCE().switchAccountSetup("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV", true, true);
            }
        } else {
            // Any other panel returns to lastScreen when one is known; otherwise back leaves the
            // activity with the same slide-out animation.
            if (lastScreen == null) {
                getActivity().onBackPressed();
                getActivity().overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right);
            } else {
                AuthNavigationHelper.getINSTANCE().switchAccountSetup(lastScreen, false, true);
            }
        }
    }

    /**
     * Each field follows the same rule: update its icon opacity and clear any error text. The
     * error indicator is enabled only when focus leaves an empty field, so leaving a blank email
     * field turns the indicator on and typing into it turns it off again.
     */
    @Override
    public void onFocusChange(View focusedView, boolean focus) {
        switch (focusedView.getId()) {
            case R.id.et_email_L:
                mEmailIcon_L.setAlpha(focus ? 1.0f : 0.5f);
                tiEmail_L.setError(null);
                if (!focus && TextUtils.isEmpty(mEtEmail_L.getText().toString())) {
                    tiEmail_L.setErrorEnabled(true);
                } else {
                    tiEmail_L.setErrorEnabled(false);
                }
                break;
            case R.id.et_password_L:
                mPasswordIcon_L.setAlpha(focus ? 1.0f : 0.5f);
                tiPassword_L.setError(null);
                if (!focus && TextUtils.isEmpty(mEtPassword_L.getText().toString())) {
                    tiPassword_L.setErrorEnabled(true);
                } else {
                    tiPassword_L.setErrorEnabled(false);
                }
                break;
            case R.id.et_email_R:
                mEmailIcon_R.setAlpha(focus ? 1.0f : 0.5f);
                tiEmail_R.setError(null);
                if (!focus && TextUtils.isEmpty(mEtEmail_R.getText().toString())) {
                    tiEmail_R.setErrorEnabled(true);
                } else {
                    tiEmail_R.setErrorEnabled(false);
                }
                break;
            case R.id.et_password_R:
                mPasswordIcon_R.setAlpha(focus ? 1.0f : 0.5f);
                tiPassword_R.setError(null);
                if (!focus && TextUtils.isEmpty(mEtPassword_R.getText().toString())) {
                    tiPassword_R.setErrorEnabled(true);
                } else {
                    tiPassword_R.setErrorEnabled(false);
                }
                break;
            case R.id.et_confirm_password_R:
                mConfirmPasswordIcon_R.setAlpha(focus ? 1.0f : 0.5f);
                tiConfirmPassword.setError(null);
                if (!focus && TextUtils.isEmpty(mEtConfirmPassword_R.getText().toString())) {
                    tiConfirmPassword.setErrorEnabled(true);
                } else {
                    tiConfirmPassword.setErrorEnabled(false);
                }
                break;
            case R.id.et_fullname_R:
                mFullUserIcon_R.setAlpha(focus ? 1.0f : 0.5f);
                tiFullUserName.setError(null);
                if (!focus && TextUtils.isEmpty(mEtFullName_R.getText().toString())) {
                    tiFullUserName.setErrorEnabled(true);
                } else {
                    tiFullUserName.setErrorEnabled(false);
                }
                break;
        }
    }

    /**
     * One click handler serves every button, link and input wrapper in the layout, told apart by
     * view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Agree on the terms panel starts the email check and sign-up directly. It uses the
            // values stored by the last validation run and does not run the validators again.
            case R.id.btn_agree:
                showProgressDialog(getString(R.string.QueryingInformationFromServer));
                verifyEmailAndSignup();
                break;
            // Back on the terms panel slides registration back in, hides the terms and re-enables
            // the back bar.
            case R.id.btn_back:
                rlRegister.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_left));
                rlRegister.setVisibility(View.VISIBLE);

                llTermsAndCondition.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_to_right));
                llTermsAndCondition.setVisibility(View.GONE);
                llBack.setEnabled(true);
                isTermsAndConditionScreen = false;
                break;
            // Taps on the TextInputLayout wrappers just move focus into the matching field.
            case R.id.ti_email_L:
                tiEmail_L.requestFocus();

                break;
            // The forgot-password and EULA web screens open only when a network connection is
            // present; otherwise showNoNetworkDialogIfNoConnectivity shows a toast instead.
            case R.id.tv_forgot_password:
                if (!showNoNetworkDialogIfNoConnectivity()) {
                    gotoPasswordRecoverUrl();
                }
                break;
            case R.id.tv_eula:
                if (!showNoNetworkDialogIfNoConnectivity()) {
                    gotoEulaUrl();
                }
                break;
            case R.id.ti_password_L:
                tiPassword_L.requestFocus();
                break;
            case R.id.ti_confirm_password_R:
                tiConfirmPassword.requestFocus();
                break;
            case R.id.ti_email_R:
                tiEmail_R.requestFocus();
                break;
            case R.id.ti_username:
                tiFullUserName.requestFocus();
                break;
            case R.id.ti_password_R:
                tiPassword_R.requestFocus();
                break;
            // The login password is taken as typed. onClickLogin checks only the email format
            // before calling the server.
            case R.id.btn_login:
                NativeHelper.getInstnace().hideKeyBoard(getActivity());
                mValidPassword = mEtPassword_L.getText().toString();
                onClickLogin();
                break;
            case R.id.btn_signup:
                NativeHelper.getInstnace().hideKeyBoard(getActivity());
                onClickRegister();
                break;
            case R.id.tv_already_have_account:
                break;
            // Switches to the sign-up panel without marking the change as coming from the back
            // stack.
            case R.id.tv_dont_have_account:
                AuthNavigationHelper.getINSTANCE().switchAccountSetup("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP", false, false);
                break;
        }

    }

    /**
     * Returns false, so the editor action is not consumed and the keyboard's default action (such
     * as moving to the next field) still runs.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return false;
    }

    /**
     * Forwards activity results to AuthNavigationHelper, which owns the flows that started those
     * activities.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        AuthNavigationHelper.getINSTANCE().performOnActivityResult(requestCode, resultCode, data);


    }

    /**
     * Looks up the input wrappers, fields, icons and buttons, and attaches this fragment as their
     * click, focus and editor-action listener.
     */
    private void bindViews(final View view) {
        TextView tv = view.findViewById(R.id.tv_or);
        tv.setTypeface(null, Typeface.BOLD);
        tiConfirmPassword = (TextInputLayout) view.findViewById(R.id.ti_confirm_password_R);
        tiConfirmPassword.setOnClickListener(this);

        tiEmail_L = (TextInputLayout) view.findViewById(R.id.ti_email_L);
        tiEmail_L.setOnClickListener(this);

        tiEmail_R = (TextInputLayout) view.findViewById(R.id.ti_email_R);
        tiEmail_R.setOnClickListener(this);

        tiFullUserName = (TextInputLayout) view.findViewById(R.id.ti_username);
        tiFullUserName.setOnClickListener(this);

        tiPassword_L = (TextInputLayout) view.findViewById(R.id.ti_password_L);
        tiPassword_L.setOnClickListener(this);

        tiPassword_R = (TextInputLayout) view.findViewById(R.id.ti_password_R);
        tiPassword_R.setOnClickListener(this);


        cb_eula = (CheckBox) view.findViewById(R.id.cb_eula);


        mEtEmail_R = (EditText) view.findViewById(R.id.et_email_R);
        mEtPassword_R = (EditText) view.findViewById(R.id.et_password_R);
        mEtFullName_R = (EditText) view.findViewById(R.id.et_fullname_R);
        mEtConfirmPassword_R = (EditText) view.findViewById(R.id.et_confirm_password_R);
        mEtEmail_L = (EditText) view.findViewById(R.id.et_email_L);
        mEtPassword_L = (EditText) view.findViewById(R.id.et_password_L);

        mEtEmail_R.setOnFocusChangeListener(this);
        mEtPassword_R.setOnFocusChangeListener(this);
        mEtFullName_R.setOnFocusChangeListener(this);
        mEtConfirmPassword_R.setOnFocusChangeListener(this);
        mEtEmail_L.setOnFocusChangeListener(this);
        mEtPassword_L.setOnFocusChangeListener(this);

        mEtEmail_R.setOnEditorActionListener(this);
        mEtPassword_R.setOnEditorActionListener(this);
        mEtFullName_R.setOnEditorActionListener(this);
        mEtConfirmPassword_R.setOnEditorActionListener(this);
        mEtEmail_L.setOnEditorActionListener(this);
        mEtPassword_L.setOnEditorActionListener(this);

        // Only these four fields get a Next action; the login password and confirm-password fields
        // keep whatever the layout sets.
        mEtEmail_L.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEtEmail_R.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEtFullName_R.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEtPassword_R.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        TextView btnForgotPassword = (TextView) view.findViewById(R.id.tv_forgot_password);
        btnForgotPassword.setTypeface(null, Typeface.BOLD);
        btnForgotPassword.setOnClickListener(this);
        // The forgot-password label is built from an HTML string resource so its markup is
        // rendered.
        btnForgotPassword.setText(Html.fromHtml(getString(R.string.registration_forgot_password)));

        TextView tvAlreadyAcount = (TextView) view.findViewById(R.id.tv_already_have_account);
        TextView tvDontAlreadyAcount = (TextView) view.findViewById(R.id.tv_dont_have_account);

        tvAlreadyAcount.setOnClickListener(this);
        tvDontAlreadyAcount.setOnClickListener(this);

        TextView tvEula = (TextView) view.findViewById(R.id.tv_eula);
        setPrivacyAndEulaClickable(tvEula);

        mEmailIcon_L = (ImageView) view.findViewById(R.id.email_icon_L);
        mEmailIcon_R = (ImageView) view.findViewById(R.id.email_icon_R);
        mPasswordIcon_L = (ImageView) view.findViewById(R.id.password_icon_L);
        mPasswordIcon_R = (ImageView) view.findViewById(R.id.password_icon_R);
        mConfirmPasswordIcon_R = (ImageView) view.findViewById(R.id.confirm_password_icon);
        mFullUserIcon_R = (ImageView) view.findViewById(R.id.fullname_icon);


        TextView btnLogin = view.findViewById(R.id.btn_login);
        btnLogin.setTypeface(null, Typeface.BOLD);
        TextView btnSignup = view.findViewById(R.id.btn_signup);
        btnSignup.setTypeface(null, Typeface.BOLD);

        view.findViewById(R.id.btn_login).setOnClickListener(this);
        view.findViewById(R.id.btn_signup).setOnClickListener(this);

        TextView registerEmail = view.findViewById(R.id.register_using_email);
        registerEmail.setTypeface(null, Typeface.BOLD);
    }


    /**
     * Makes two fixed character ranges of the EULA sentence underlined, tappable links: [33,66)
     * opens the EULA and [75,90) opens the privacy page. The offsets must match the wording of the
     * string resource, and a string shorter than 90 characters makes setSpan throw
     * IndexOutOfBoundsException.
     */
    private void setPrivacyAndEulaClickable(TextView textView) {
        ClickableSpan clickableEula = new ClickableSpan() {
            @Override
            public void onClick(View textview) {
                if (!showNoNetworkDialogIfNoConnectivity()) {
                    gotoEulaUrl();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        ClickableSpan clickablePrivacy = new ClickableSpan() {
            @Override
            public void onClick(View textview) {
                if (!showNoNetworkDialogIfNoConnectivity()) {
                    gotoPrivacyUrl();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };

        SpannableString spannableString = new SpannableString(

                getString(R.string.by_registering_you_aggre_to_the_eula));
        spannableString.setSpan(new UnderlineSpan(), 33, 66, 0);
        spannableString.setSpan(new UnderlineSpan(), 75, 90, 0);

        spannableString.setSpan(clickableEula, 33, 66, 33);
        spannableString.setSpan(clickablePrivacy, 75, 90, 33);
        textView.setText(spannableString);

        // LinkMovementMethod is needed for the ClickableSpans to receive taps; the transparent
        // highlight hides the tap flash.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Shows a simple message dialog with a single Ok button; the password validators use it to
     * explain the password rules.
     */
    public void showErrorDialog(String msg) {
        AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(getContext())
                .setMessage(msg)
                .setPositiveButton("Ok");
        dialogBuilder.show();
    }


    /**
     * On registration, the confirm field is also cleared and marked. The password field requests
     * focus last, so it ends up holding the focus.
     */
    public void showPasswordError(String error) {
        EditText mEtPassword = showingRegister ? mEtPassword_R : mEtPassword_L;
        TextInputLayout tiPassword = showingRegister ? tiPassword_R : tiPassword_L;

        if (showingRegister) {
            mEtConfirmPassword_R.setText("");
            mEtConfirmPassword_R.requestFocus();
            tiConfirmPassword.setError(error);
        }
        mEtPassword.setText("");
        mEtPassword.requestFocus();
        tiPassword.setError(error);
        tiPassword.setErrorEnabled(true);
    }

    /**
     * Clears the email field of whichever panel is active, focuses it and shows the message in its
     * wrapper.
     */
    public void showEmailError(String error) {
        EditText mEtEmail = showingRegister ? mEtEmail_R : mEtEmail_L;
        TextInputLayout tiEmail = showingRegister ? tiEmail_R : tiEmail_L;
        mEtEmail.setText("");
        mEtEmail.requestFocus();
        tiEmail.setError(error);
        tiEmail.setErrorEnabled(true);
    }

    private void showFullNameError(String error) {
        mEtFullName_R.setText("");
        mEtFullName_R.requestFocus();
        tiFullUserName.setError(error);
        tiFullUserName.setErrorEnabled(true);
    }

    private void showReEnterError(String error) {
        mEtConfirmPassword_R.setText("");
        mEtConfirmPassword_R.requestFocus();
        tiConfirmPassword.setError(error);
        tiConfirmPassword.setErrorEnabled(true);
    }

    /**
     * Checks the active panel's email with EmailConstraintChecker. On success it stores the text
     * in mValidEmail, which loginUser and signUpUser read; on failure it clears the field and sets
     * mValidEmail to null.
     */
    private boolean validateEmailField() {
        EditText mEtEmail = showingRegister ? mEtEmail_R : mEtEmail_L;
        String email = mEtEmail.getText().toString();
        if (!EmailConstraintChecker.isValidEmailFormat(email)) {
            String msg = getString(R.string.registration_invalid_email_format);
            showEmailError(msg);
            mValidEmail = null;
            return false;
        }

        mValidEmail = email;
        return true;
    }

    /**
     * Accepts a name of at least 5 characters. For example, "Ann B" (5 characters) passes and
     * "Ann" fails, which clears the field and sets mFullName to null.
     */
    private boolean validateFullName() {
        String fullName = mEtFullName_R.getText().toString();

        if (!TextUtils.isEmpty(fullName) && fullName.length() >= 5) {
            mFullName = fullName;
            return true;
        }
        showFullNameError("Full Name must be at least 5 characters");
        mFullName = null;
        return false;
    }

    /**
     * For registration the checks run in this order: minimum length, uppercase letter, lowercase
     * letter, digit, then confirm match. The first failure stops the checks, and each rule failure
     * shows both an inline error and the rules dialog. For login, only the minimum length is
     * checked.
     */
    private boolean validatePasswordField() {

        if (showingRegister) {
            String password = mEtPassword_R.getText().toString();
            MyAccPasswordConstraintChecker passwordConstraintChecker = new MyAccPasswordConstraintChecker();
            if (!passwordConstraintChecker.checkIfPasswordLengthSatisfyMinLength(password)) {
                showPasswordError(getString(R.string.registration_password_min));
                showErrorDialog(getString(R.string.registration_password_constraints));
                mValidPassword = null;
                return false;
            } else if (!passwordConstraintChecker.checkIfPasswordContainUpperChar(password)) {
                showPasswordError(getString(R.string.registration_password_upper));
                mValidPassword = null;
                showErrorDialog(getString(R.string.registration_password_constraints));
                return false;
            } else if (!passwordConstraintChecker.checkIfPasswordContainLogwerChar(password)) {
                showPasswordError(getString(R.string.registration_password_lower));
                mValidPassword = null;
                showErrorDialog(getString(R.string.registration_password_constraints));
                return false;
            } else if (!passwordConstraintChecker.checkIfPasswordContainNumber(password)) {
                showPasswordError(getString(R.string.registration_password_latter));
                mValidPassword = null;
                showErrorDialog(getString(R.string.registration_password_constraints));
                return false;
            } else if (!password.equals(mEtConfirmPassword_R.getText().toString())) {
                // A mismatch only marks the confirm field and does not reset mValidPassword.
                showReEnterError(getString(R.string.password_and_confirm_password_not_matched));
                return false;
            }
            mValidPassword = password;
            return true;
        }
        String password = mEtPassword_L.getText().toString();
        MyAccPasswordConstraintChecker passwordConstraintChecker = new MyAccPasswordConstraintChecker();

        if (!passwordConstraintChecker.checkIfPasswordLengthSatisfyMinLength(password)) {
            showPasswordError(getString(R.string.registration_password_min));
            mValidPassword = null;
            return false;
        }
        mValidPassword = password;
        return true;
    }


    /**
     * Shows the configured EULA reminder when the box is unchecked; registration goes on only when
     * it is checked.
     */
    private boolean validateEulaCheckBox() {
        if (!cb_eula.isChecked()) {
            AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(getActivity())
                    .setMessage(PlistHelper.getInstance().getEulaSkipMsgText())
                    .setPositiveButton("Ok");
            dialogBuilder.show();
        }
        return cb_eula.isChecked();
    }


    /**
     * Clearing focus triggers onFocusChange(false) on each field, so empty fields get their error
     * indicator before validation runs.
     */
    private void clearAllFocus() {
        mEtEmail_R.clearFocus();
        mEtPassword_R.clearFocus();
        mEtEmail_L.clearFocus();
        mEtPassword_L.clearFocus();
        mEtConfirmPassword_R.clearFocus();
        mEtFullName_R.clearFocus();
    }

    /**
     * Returns early if the fragment is detached, if the email is invalid, or if there is no
     * network. Otherwise it shows progress and starts the login, whose result arrives in
     * onAuthSuccess or onAuthError.
     */
    private void onClickLogin() {

        if (!isAdded()) {
            return;
        }

        clearAllFocus();

        if (!validateEmailField()) {
            return;
        }

        if (showNoNetworkDialogIfNoConnectivity()) {
            return;
        }
        showProgressDialog(getString(R.string.QueryingInformationFromServer));
        loginUser();
    }

    /**
     * Validates full name, email, password and EULA in that order and stops at the first failure,
     * so only one error is shown at a time.
     */
    private void onClickRegister() {

        if (!isAdded()) {
            return;
        }

        clearAllFocus();
        if (!validateFullName()) {
            return;
        }

        if (!validateEmailField()) {
            return;
        }

        if (!validatePasswordField()) {
            return;
        }

        if (validateEulaCheckBox()) {
            showProgressDialog(getString(R.string.QueryingInformationFromServer));
            verifyEmailAndSignup();
        }

    }

    /**
     * Read by fireLoginTarckers to pick the login tracker; this fragment only ever sets it to
     * "email".
     */
    public String loginType = "email";

    /**
     * Records email as the login method and saves the email and password in the preferences before
     * the request. This fragment is passed as the listener for the result.
     */
    private void loginUser() {
        UserPref.getInstance().setEmailLogin(true);
        UserPref.getInstance().setLoginBy("email");
        GeneralPrefs.setEmailId(getContext(), mValidEmail);
        GeneralPrefs.setPassword(getContext(), mValidPassword);
        loginType = "email";
        AuthNavigationHelper.loginUser(getContext(), "email", mValidEmail, mValidPassword, this);
    }

    /**
     * Sends the validated name, email and password, plus the email-validation result, to the
     * registration API; basicApiListener handles the answer.
     */
    private void signUpUser() {

        Authentication.registerUser(getActivity(), getUserAttributePayload(mValidEmail, mValidPassword, mFullName, emailVerified), basicApiListener);
    }

    /**
     * The external check runs only when that provider is configured and the validation option is
     * not "no". With "warning", the first non-valid result or error shows a warning and stops; the
     * next attempt goes through. With "yes", a non-valid result always blocks. Any other option
     * lets the request through. When the check is not configured, it is skipped and emailVerified
     * is null.
     */
    private void verifyEmailAndSignup() {
        if ("neverbounce".equalsIgnoreCase(PlistHelper.getInstance().getEmailValidationProvider())
                && !"no".equalsIgnoreCase(PlistHelper.getInstance().getEmailValidationOption())) {

            NetworkManager.getInstance(getContext()).hitNeverBounceAPI(getContext(), new NetworkResultListener() {
                @Override
                public void executeOnSuccess(JSONObject response) {
                    Logger.logV("neverbounce", response.toString());
                    if (!"valid".equalsIgnoreCase(response.optString("result"))) {
                        if ("warning".equalsIgnoreCase(PlistHelper.getInstance().getEmailValidationOption())
                                && !isSecondTimeReg) {
                            isSecondTimeReg = true;
                            hideProgress();
                            AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(getActivity())
                                    .setMessage(PlistHelper.getInstance().getEmailValidationWarnMsg())
                                    .setPositiveButton("Ok");
                            dialogBuilder.show();
                            return;
                        }
                        if ("yes".equalsIgnoreCase(PlistHelper.getInstance().getEmailValidationOption())) {
                            hideProgress();
                            AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(getActivity())
                                    .setMessage(PlistHelper.getInstance().getEmailValidationErrMsg())
                                    .setPositiveButton("Ok");
                            dialogBuilder.show();
                            return;
                        }
                    }
                    // Reached for a "valid" result or an allowed non-valid one; the result string
                    // (null if absent) goes into the payload.
                    emailVerified = response.optString("result", null);
                    signUpUser();
                }

                @Override
                public void executeOnError(VolleyError error) {
                    Logger.logE("neverbounce", error.toString());
                    if ("warning".equalsIgnoreCase(PlistHelper.getInstance().getEmailValidationOption())
                            && !isSecondTimeReg) {
                        isSecondTimeReg = true;
                        hideProgress();
                        AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(getActivity())
                                .setMessage(PlistHelper.getInstance().getEmailValidationWarnMsg())
                                .setPositiveButton("Ok");
                        dialogBuilder.show();
                        return;
                    }
                    if ("yes".equalsIgnoreCase(PlistHelper.getInstance().getEmailValidationOption())) {
                        hideProgress();
                        AppEndDialogueBuilder dialogBuilder = new AppEndDialogueBuilder(getActivity())
                                .setMessage(PlistHelper.getInstance().getEmailValidationErrMsg())
                                .setPositiveButton("Ok");
                        dialogBuilder.show();
                        return;
                    }
                    // Error path that is allowed through: no validation result is sent.
                    emailVerified = null;
                    signUpUser();
                }
            }, mValidEmail);
        } else {
            emailVerified = null;
            signUpUser();
        }
    }

    /**
     * The whole full name goes into first_name and last_name is left empty; setSource fills the
     * source field itself.
     */
    private UserAttributesPayload getUserAttributePayload(String emailId, String password, String fullname, String emailVerified) {
        UserAttributesPayload payload = new UserAttributesPayload();
        payload.setFirst_name(fullname);
        payload.setLast_name("");
        payload.setEmail(emailId);
        payload.setSource();
        payload.setPassword(password);
        payload.setEmail_verified(emailVerified);
        return payload;
    }

    /**
     * Shows the dialog only while the activity is usable and the fragment is resumed, added and
     * visible. The single dialog is reused: if it is already showing, it is dismissed and shown
     * again with the new message.
     */
    private void showProgressDialog(final String msg) {

        if (NativeHelper.getInstnace().checkActivity(getActivity()) &&
                isResumed()) {
            if (!isAdded()) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity(),R.style.VpnProgressDialog);
                    }
                    progressDialog.setMessage(msg);
                    if (!isAdded()) return;

                    if (isAdded() && !isVisible()) {
                        return;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    progressDialog.show();
                }
            });
        }
    }

    /**
     * Dismisses the dialog on the UI thread, then drops the reference so the next
     * showProgressDialog builds a fresh one.
     */
    private void hideProgress() {

        if (NativeHelper.getInstnace().checkActivity(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
            });
        }
        progressDialog = null;
    }

    /**
     * Marks the app as in the background and removes any progress dialog when the screen stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(getActivity(), true);
        hideProgress();
    }

    /**
     * Login succeeded: set the session flags, initialise the refresh token, then list this
     * account's devices to decide whether the current device must be added or updated.
     */
    @Override
    public void onAuthSuccess(final LoginResponse_1 loginResponse) {
        String action = currentScreen;
        // The full-screen overlay is used only for the navigation screen, or when no screen is
        // set.
        if ( action== null || action.equals("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV")) {
            rlProgress.setVisibility(View.VISIBLE);
        }
        VpnActivity.UserLogout = false;
        VpnActivity.IsUserLoggin = true;
        Logger.logD(TAG, "authorization successful");
        AuthenticationHelper.getInstnace().initRefreshToken(loginResponse);
        NetworkManager.getInstance(getActivity()).listDevices(getActivity(), new NetworkResultListener() {
            @Override
            public void executeOnSuccess(final JSONObject response) {
                rlProgress.setVisibility(View.GONE);
                HashMap<String, Device> deviceList = JsonParser.getInstance().parseJsonAllDevice(getActivity(), response);
                final String hardwareId = HardwareId.get(getContext());
                // A missing or empty list, or a list without this hardware id, means the device is
                // added; otherwise it is updated. For example, a list keyed {A, B} with hardware
                // id C leads to addCurrentDevice. Both paths end in listener.onDeviceUpdated.
                if (deviceList == null || deviceList.size() <= 0 || !deviceList.containsKey(hardwareId)) {
                    DeviceUpdateHelper.addCurrentDevice(TalretorVPNApplication.getInstance().getApplicationContext(), listener);
                } else {
                    DeviceUpdateHelper.updateCurrentDevice(TalretorVPNApplication.getInstance().getApplicationContext(), listener);
                }

                Logger.logE(TAG, response.toString());
            }

            @Override
            public void executeOnError(VolleyError error) {
                rlProgress.setVisibility(View.GONE);
                // Timeout, no-connection and server errors get a fixed log text; the toast is
                // built from the error itself.
                String msg = error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof ServerError ? "Unable to connect, Try again after sometime":NativeHelper.getInstnace().getVolleyErrorMsg(error);
                Logger.logE(TAG, msg);
                NativeHelper.getInstnace().showToast(getContext(), error);
            }
        });
    }

    /**
     * greenrobot EventBus calls onEventMainThread handlers on the main thread. When a licence is
     * fetched, the promo validity check runs.
     */
    public void onEventMainThread(LicenceFetched token) {
        PromoHelper.Companion.getInstance().checkForUserValidity(getContext());
    }

    /**
     * Both outcomes end in authSuccess(true). On success, the cached current licence is cleared
     * and the cancelled subscriptions are fetched first.
     */
    private void updateLicence() {
        if (getActivity() == null) {
            return;
        }
        VpnApisHelper.Companion.getInstance().updateLicence(false, true, getActivity(), new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                VpnApisHelper.Companion.getInstance().setCurrentLicense(null);
                SubscriptionHelper.getInstance().getAllCanceledSubscriptionsList(getContext(), false);
                authSuccess(true);
            }

            @Override
            public void executeOnError(VolleyError error) {
                authSuccess(true);
            }
        });
    }

    /**
     * Finishes the login. When update is true, the login trackers fire and the temporary purchase
     * token is cleared. LoginSuccess is posted, the activity gets its result code, and the login
     * flags are reset.
     */
    protected void authSuccess(final boolean update) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The licence answer arrives on a worker thread; the toast and the result need the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    authSuccess(update);
                }
            });
            return;
        }

        if (update) {
            fireLoginTarckers();
        }
        UserPref.getInstance().setTempPurchaseToken(null);
        EventBus.getDefault().post(new LoginSuccess());
        // UserLogout ends up as the inverse of update, so a normal updated login leaves it false.
        VpnActivity.UserLogout = !update;
        {
            String action = mAction;

            // The starting action decides the result code: 1 for the navigation screen, and 115
            // with a success toast for sign-up and sign-in. Any other action reports nothing.
            switch (action) {
                case "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV":
                    mCallback.onFinishSetup(1, update);
                    break;
                case "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP":
                case "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_IN":
                    Toast.makeText(TalretorVPNApplication.getInstance().getApplicationContext(), getString(R.string.sign_in_success), Toast.LENGTH_SHORT).show();
                    mCallback.onFinishSetup(115, update);
                    break;
            }
        }
        hideProgress();
        VpnActivity.IsUserLoggin = false;
        // Clears the flag raised by the device listener 3000 ms after the result has been
        // delivered.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnHomeFragment.userJustLogin = false;
            }
        }, 3 * 1000);
    }

    @Override
    public void onAuthSuccess(User user, Subscription purchase) {
        // no-op

    }

    /**
     * Records a completed registration with every analytics tracker the app uses.
     */
    private void fireRegisterTrackers() {
        Tracking.trackEvent(Tracking.EVENT_REGISTER);
        KochavaTracking.getInstance().trackRegister(false);
        GoogleTrackers.Companion.setERegistration();
        LocalyticsTrackers.Companion.setERegistration();
        FbTrackingConfig.getInstance().logRegistration(TalretorVPNApplication.getInstance());

    }

    /**
     * Picks the login tracker from loginType: "fb" and "gg" each have their own, and "email" and
     * any unknown value both use the email tracker. The shared login events follow.
     */
    private void fireLoginTarckers() {
        switch (loginType) {
            case "fb":
                GoogleTrackers.Companion.setsFacebookLogin();
                break;
            case "gg":
                GoogleTrackers.Companion.setSGoogleLogin();
                break;
            case "email":
                GoogleTrackers.Companion.setSEmailLogin();
                break;
            default:
                GoogleTrackers.Companion.setSEmailLogin();
                break;
        }

        Tracking.trackEvent(Tracking.EVENT_LOGGEDIN);
        KochavaTracking.getInstance().trackRegister(true);
        LocalyticsTrackers.Companion.setELogin();
        FbTrackingConfig.getInstance().logLogin(TalretorVPNApplication.getInstance());

    }

    /**
     * Removes the overlay and progress before reacting to the error code.
     */
    @Override
    public void onAuthError(int errorCode, String errorMessage , String strJson ,String email) {
        rlProgress.setVisibility(View.GONE);
        hideProgress();
        // Code 923 shows the existing-account message and switches to sign-in. Code 910 shows the
        // invalid-password message and clears the password with the forgot-password text as its
        // error.
        if (errorCode == 923) {
            Toast.makeText(getActivity(), getString(R.string.txt_account_setup_existing), Toast.LENGTH_SHORT).show();
            revealPasswordField();
        } else if (errorCode == 910) {
            Toast.makeText(getActivity(), getString(R.string.web_error_login_invalid_password), Toast.LENGTH_SHORT).show();
            showPasswordError(getString(R.string.registration_forgot_password));

        } else {
            CustomExceptionConfig.getInstance().logException("https://auth.example/oauth/token", strJson, errorMessage+"----"+email,
                    UserLoginApiException.class.getSimpleName());
            // Other codes are logged together with the email. An error that maps to UNKNOWN_ERROR
            // while offline gets only the connectivity toast; everything else shows the server
            // message in a dialog.
            ErrorCodeDescriptionMapper.Error error = ErrorCodeDescriptionMapper.getError(errorCode);
            if (error.equals(ErrorCodeDescriptionMapper.Error.UNKNOWN_ERROR)) {
                if (showNoNetworkDialogIfNoConnectivity()) {
                    return;
                }
            }
            new AppEndDialogueBuilder(getContext()).setMessage(errorMessage).show();
        }
    }

    /**
     * Returns true only when there is no connectivity and the activity is usable, after showing a
     * toast. Callers treat true as "stop here"; in every other case, including an unusable
     * activity, it returns false.
     */
    private boolean showNoNetworkDialogIfNoConnectivity() {
        if (!NetworkConnectionManager.hasNetworkConnectivity(getActivity())
                && NativeHelper.getInstnace().checkActivity(getActivity())) {
            Toast.makeText(getActivity(), "Connect to a mobile or Wi-Fi network to continue.", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Moves to the sign-in panel so the user can type the password for the existing account.
     */
    private void revealPasswordField() {
        AuthNavigationHelper.getINSTANCE().switchAccountSetup("com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_IN", false, false);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Only dismisses; the reference is kept, so the next showProgressDialog reuses this
        // dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        licenFailedCount = 0;
        // Marks the app as in the foreground, matching the flag that onStop sets.
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(getActivity(), false);
    }

    /**
     * Opens the in-app web screen, which picks its page from the BKEY_SCREEN extra.
     */
    public void gotoPasswordRecoverUrl() {
        Intent intent = new Intent(getContext(), NormaWebviewActivity.class);
        intent.putExtra("BKEY_SCREEN", "DKEY_PASSWORD_RESET");
        startActivity(intent);

    }

    public void gotoEulaUrl() {
        Intent intent = new Intent(getContext(), NormaWebviewActivity.class);
        intent.putExtra("BKEY_SCREEN", "DKEY_EULA");
        startActivity(intent);
    }

    /**
     * Records the privacy tracker before opening the privacy page.
     */
    public void gotoPrivacyUrl() {
        Intent intent = new Intent(getContext(), NormaWebviewActivity.class);
        intent.putExtra("BKEY_SCREEN", "DKEY_PRIVATE_PRIVACY");

        GoogleTrackers.Companion.setSPrivacy();
        startActivity(intent);
    }

    private void setBackground(View view, int drawable) {
        // Below API 16, the deprecated setBackgroundDrawable is used because setBackground does
        // not exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(getResources().getDrawable(drawable));
        } else {
            view.setBackground(getResources().getDrawable(drawable));
        }
    }

    /**
     * Implemented by the hosting activity. authSuccess passes result 1 for the navigation flow and
     * 115 for sign-up or sign-in, with the update flag as the second argument.
     */
    public interface AuthenticationListener {
        void onFinishSetup(int result, boolean firstTime);
    }
}
