/*
 * Keeps one shared helper that is bound to a single AuthenticationFragment at a time by setView
 * and unbound when that fragment is destroyed. Screen state lives in the fragment's currentScreen
 * and lastScreen fields, and show switches between three views with slide animations. A social
 * button opens the consent screen; its result, returned through performOnActivityResult, starts
 * the Facebook or Google handler. A profile from either goes to onSocialProfile, which asks the
 * server whether the account exists and then fetches tokens or registers the account. All failures
 * end in onSocialError, and activity results reach this flow only through performOnActivityResult.
 */
package com.talretor.securebrowser.vpn.ui.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.android.volley.VolleyError;
import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.authentication.AuthenticationListener;
import com.brarilia.common.authentication.models.LoginResponse_1;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.backend.WebUtility;
import com.facebook.FacebookException;
import com.google.gson.Gson;
import com.solvario.sociallogin.socialLogin.FbLoginBtn;
import com.solvario.sociallogin.socialLogin.FbSignInHandler;
import com.solvario.sociallogin.socialLogin.GoogleSignInHandler;
import com.solvario.sociallogin.socialLogin.models.SocialUserProfile;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.eventbus_pojo.GoogleSignInSuccessEvent;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.controller.JsonCreater;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Drives the screens of the account setup (social choice, sign in, sign up) inside one
 * AuthenticationFragment, and the sign-in itself: e-mail through the account server, Facebook and
 * Google through the social login library after the user accepted the EULA in PolicyAcivity.
 */
public class AuthNavigationHelper {
    private static final String TAG = AuthNavigationHelper.class.getSimpleName();

    /**
     * These actions are the screen keys kept in fragment.currentScreen; screenOf maps SIGN_IN to
     * llLogin, SIGN_UP to rlRegister and any other value, SIGN_NAV included, to the navigation
     * screen.
     */
    public static final String ACTION_SIGN_NAV = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_NAV";
    public static final String ACTION_SIGN_IN = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_IN";
    public static final String ACTION_SIGN_UP = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP";

    /**
     * Both consent codes differ from each other and from 0, so performOnActivityResult can tell
     * them apart; every other code is passed to the Facebook handler.
     */
    static final int REQUEST_POLICY_FB = 2101;
    static final int REQUEST_POLICY_GG = 2102;
    /** GoogleSignInHandler only answers its own request code, 0. */
    static final int REQUEST_GOOGLE_SIGN_IN = 0;

    /**
     * Stored as the fragment's loginType, as the login-by preference and as the first element of
     * the cached auto-login entry.
     */
    private static final String TYPE_FB = "fb";
    private static final String TYPE_GOOGLE = "gg";

    /**
     * Null after release, and every entry point returns early when it is null, so a result
     * arriving late does nothing.
     */
    private AuthenticationFragment fragment;
    private LinearLayout llBack;
    private View navScreen;

    private FbSignInHandler fbSignInHandler;
    private FbLoginBtn fbLoginBtn;
    private GoogleSignInHandler googleSignInHandler;
    /**
     * Records which activity the Google handler was initialised with, so a new activity gets a new
     * handler.
     */
    private Activity googleActivity;

    /**
     * The holder class is loaded on the first call, which creates the single instance lazily;
     * class initialisation makes that creation happen only once.
     */
    public static AuthNavigationHelper getINSTANCE() {
        return Holder.INSTANCE;
    }

    /**
     * Binds the helper to a freshly created fragment view and shows the screen of the fragment's
     * action; that first screen has no previous screen.
     */
    public void setView(View root, final AuthenticationFragment f, LinearLayout llBack) {
        this.fragment = f;
        // release checks identity, so a destroy event from an older fragment that arrives after a
        // newer one is bound leaves the newer binding in place.
        f.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    release(f);
                }
            }
        });
        this.llBack = llBack;
        this.navScreen = root.findViewById(R.id.include_sign_nav);
        // The Facebook objects belong to the previous fragment and are rebuilt on first use; the
        // Google handler is tied to the activity and is kept.
        this.fbSignInHandler = null;
        this.fbLoginBtn = null;

        root.findViewById(R.id.btn_facebook_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPolicy(REQUEST_POLICY_FB);
            }
        });
        root.findViewById(R.id.btn_google_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPolicy(REQUEST_POLICY_GG);
            }
        });
        root.findViewById(R.id.btn_email_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccountSetup(ACTION_SIGN_IN, false, false);
            }
        });
        root.findViewById(R.id.register_using_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchAccountSetup(ACTION_SIGN_UP, false, false);
            }
        });

        // A fragment whose view is recreated keeps its currentScreen, so the user sees the same
        // screen again; a new fragment starts on the navigation screen.
        String action = TextUtils.isEmpty(f.currentScreen) ? ACTION_SIGN_NAV : f.currentScreen;
        // The restored screen gets no back target, and passing from as null makes show display it
        // without animation.
        f.lastScreen = null;
        show(action, null, false);
    }

    /**
     * Shows the screen of the action. Going forward remembers the screen left as the one to go
     * back to; going back (back) remembers the start screen, or nothing when the target is the
     * start screen or the history is to be dropped (toRoot).
     */
    public void switchAccountSetup(String action, boolean toRoot, boolean back) {
        if (fragment == null || action == null) {
            return;
        }
        String from = fragment.currentScreen;
        // Example: with mAction SIGN_NAV, going back to SIGN_NAV clears lastScreen, while going
        // back to SIGN_IN with toRoot false sets lastScreen to SIGN_NAV.
        if (back) {
            fragment.lastScreen = toRoot || action.equals(fragment.mAction) ? null : fragment.mAction;
        } else if (!action.equals(from)) {
            fragment.lastScreen = from;
        }
        show(action, from, back);
    }

    private void show(String action, String from, boolean back) {
        AuthenticationFragment f = fragment;
        f.currentScreen = action;
        // Every switch hides the terms panel and sets showingRegister only for the sign-up screen.
        f.showingRegister = ACTION_SIGN_UP.equals(action);
        f.isTermsAndConditionScreen = false;
        f.llTermsAndCondition.setVisibility(View.GONE);
        if (llBack != null) {
            llBack.setEnabled(true);
        }
        View target = screenOf(action);
        // previous stays null when there is no source screen or the source is the target, so the
        // target simply becomes visible.
        View previous = from == null || from.equals(action) ? null : screenOf(from);
        View[] screens = {navScreen, f.llLogin, f.rlRegister};
        // Hides every screen except the target and the outgoing one; the outgoing screen is
        // handled by the animation step below.
        for (View screen : screens) {
            if (screen != null && screen != target && screen != previous) {
                screen.setVisibility(View.GONE);
            }
        }
        Context context = f.getContext();
        if (previous != null && context != null) {
            // Going back, the outgoing screen moves toward the right and the target enters from
            // the left; going forward reverses both. A detached fragment has no context, so the
            // animations are skipped but visibility is still set.
            previous.startAnimation(AnimationUtils.loadAnimation(context, back ? R.anim.enter_to_right : R.anim.enter_to_left));
            previous.setVisibility(View.GONE);
            target.startAnimation(AnimationUtils.loadAnimation(context, back ? R.anim.enter_from_left : R.anim.enter_from_right));
        }
        target.setVisibility(View.VISIBLE);
    }

    private void release(AuthenticationFragment f) {
        // Compares identity so that only the fragment currently bound can clear the references.
        if (fragment == f) {
            fragment = null;
            llBack = null;
            navScreen = null;
            fbSignInHandler = null;
            fbLoginBtn = null;
        }
    }

    /**
     * Relies on fragment being non-null; its only caller, show, runs after the null checks.
     */
    private View screenOf(String action) {
        if (ACTION_SIGN_IN.equals(action)) {
            return fragment.llLogin;
        }
        if (ACTION_SIGN_UP.equals(action)) {
            return fragment.rlRegister;
        }
        return navScreen;
    }

    /** Social sign-in starts with the EULA consent screen. */
    private void askPolicy(int requestCode) {
        // A detached fragment cannot start an activity for a result, so the tap is ignored.
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        // Only RESULT_OK under the matching code continues the sign-in; any other result ends the
        // flow without a message.
        fragment.startActivityForResult(new Intent(fragment.getActivity(), PolicyAcivity.class), requestCode);
    }

    public void performOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (fragment == null || !fragment.isAdded()) {
            return;
        }
        switch (requestCode) {
            case REQUEST_POLICY_FB:
                if (resultCode == Activity.RESULT_OK) {
                    startFacebookSignIn();
                }
                break;
            case REQUEST_POLICY_GG:
                if (resultCode == Activity.RESULT_OK) {
                    startGoogleSignIn();
                }
                break;
            case REQUEST_GOOGLE_SIGN_IN:
                // When the handler was dropped because its activity was destroyed, it is rebuilt
                // for the current activity before the result is read; without data, profile stays
                // null.
                if (googleSignInHandler == null && data != null) {
                    initGoogleSignIn(fragment.requireActivity());
                }
                SocialUserProfile profile = googleSignInHandler == null || data == null ? null
                        : googleSignInHandler.performTaskOnActivityResult(requestCode, resultCode, data);
                // Any result that is not OK, and any null profile, is reported as a user
                // cancellation, failures included.
                if (resultCode == Activity.RESULT_OK && profile != null) {
                    onSocialProfile(profile, TYPE_GOOGLE);
                } else {
                    onSocialError(fragment.getString(R.string.user_cancel_authentication));
                }
                break;
            default:
                // Facebook's own request codes come here; before a Facebook sign-in has started
                // there is no handler and the result is dropped.
                if (fbSignInHandler != null) {
                    fbSignInHandler.performTaskOnActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    private void startFacebookSignIn() {
        try {
            // Handler and button are created once per bound fragment and reused for later
            // attempts.
            if (fbSignInHandler == null) {
                fbSignInHandler = new FbSignInHandler();
                fbSignInHandler.handle_initialization(fragment.requireActivity());
                fbLoginBtn = new FbLoginBtn(fragment.requireContext());
                fbSignInHandler.setFragment(fragment, fbLoginBtn);
            }
            fbSignInHandler.onClickSignInButton(fbLoginBtn, new FbSignInHandler.FBResultListener() {
                @Override
                public void onResult(SocialUserProfile profile, boolean success, String msg) {
                    if (success && profile != null) {
                        onSocialProfile(profile, TYPE_FB);
                    } else {
                        onSocialError(msg);
                    }
                }
            });
        } catch (FacebookException e) {
            // Dropping the handler makes the next attempt initialise Facebook again.
            fbSignInHandler = null;
            onSocialError(e.getMessage());
        }
    }

    private void startGoogleSignIn() {
        FragmentActivity activity = fragment.requireActivity();
        // The Google client is managed by the activity, so there is one per activity.
        if (googleSignInHandler == null || googleActivity != activity) {
            initGoogleSignIn(activity);
        }
        // The result comes back under request code 0 and is handled by the REQUEST_GOOGLE_SIGN_IN
        // case.
        fragment.startActivityForResult(googleSignInHandler.onClickSignInButton(), REQUEST_GOOGLE_SIGN_IN);
    }

    private void initGoogleSignIn(final FragmentActivity activity) {
        googleSignInHandler = new GoogleSignInHandler();
        googleSignInHandler.handle_initialization(activity);
        googleActivity = activity;
        activity.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // The googleActivity check stops an older activity's destroy event from clearing a
                // handler built for a newer one.
                if (event == Lifecycle.Event.ON_DESTROY && googleActivity == activity) {
                    googleSignInHandler = null;
                    googleActivity = null;
                }
            }
        });
    }

    /**
     * Signs in with the social account: an account already linked to it gets its tokens, an
     * unknown one (404) is registered first. The tokens end in the fragment's onAuthSuccess.
     */
    private void onSocialProfile(final SocialUserProfile profile, final String type) {
        // The callbacks below use this captured fragment, so a later rebinding does not redirect
        // the result. With no context the method returns before the progress view is shown.
        final AuthenticationFragment f = fragment;
        final Context context = f.getContext();
        if (context == null) {
            return;
        }
        // Runs before the request bodies are built from the profile, so the server receives the
        // resulting e-mail.
        if (TextUtils.isEmpty(profile.getEmail())) {
            profile.makeSocialEmail();
        }
        f.loginType = type;
        // These preferences are written before any request, so they stay set even if the sign-in
        // fails.
        UserPref.getInstance().setEmailLogin(false);
        UserPref.getInstance().setLoginBy(type);
        f.rlProgress.setVisibility(View.VISIBLE);

        // One listener serves both the existing-account path and the registration path, so both
        // end the same way.
        final NetworkResultListener tokenListener = new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                LoginResponse_1 login = response == null ? null : new Gson().fromJson(response.toString(), LoginResponse_1.class);
                // A response that parses but has no access token counts as a failure.
                if (login == null || TextUtils.isEmpty(login.getAccess_token())) {
                    onSocialError(context.getString(R.string.error_while_parsing_user_detail));
                    return;
                }
                // For social accounts the social id and token are cached instead of a password.
                UserPref.getInstance().setCachedUserForAutoLogin(new String[]{type, profile.getSocialId(), profile.getToken_id()});
                EventBus.getDefault().post(new GoogleSignInSuccessEvent(GoogleSignInSuccessEvent.SUCCESS));
                // The success event is posted even when the fragment is detached; onAuthSuccess
                // runs only while it is added.
                if (f.isAdded()) {
                    f.onAuthSuccess(login);
                }
            }

            @Override
            public void executeOnError(VolleyError error) {
                onSocialError(error == null ? null : WebUtility.getMessage(error));
            }
        };

        final NetworkManager networkManager = NetworkManager.getInstance(context);
        networkManager.checkSocialuser(context, profile.getSocialType(), profile.getSocialId(), new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                networkManager.checkSocialuserAccessToken(context, JsonCreater.getInstance().getSocialToken(profile), tokenListener);
            }

            @Override
            public void executeOnError(VolleyError error) {
                // Cases: 404 registers the account; any other HTTP code, or a null error, goes
                // through tokenListener to onSocialError.
                if (error != null && WebUtility.getHTTPErrorCode(error) == 404) {
                    networkManager.registerSocialuserAccessToken(context, JsonCreater.getInstance().getSocialRegisterRequest(profile), tokenListener);
                } else {
                    tokenListener.executeOnError(error);
                }
            }
        });
    }

    private void onSocialError(String msg) {
        Logger.logE(TAG, "social sign-in failed: " + msg);
        // The error event is posted before the fragment check, so subscribers learn of the failure
        // even when no fragment is bound.
        EventBus.getDefault().post(new GoogleSignInSuccessEvent(GoogleSignInSuccessEvent.ERROR));
        AuthenticationFragment f = fragment;
        if (f == null || !f.isAdded()) {
            return;
        }
        f.rlProgress.setVisibility(View.GONE);
        // A null or empty message is replaced by the generic parsing error text.
        NativeHelper.getInstnace().showToast(f.getContext(),
                TextUtils.isEmpty(msg) ? f.getString(R.string.error_while_parsing_user_detail) : msg, Toast.LENGTH_SHORT);
    }

    /**
     * Signs in with e-mail and password through the account server. A successful sign-in is kept
     * (type, e-mail, password) for the automatic login when the session token cannot be refreshed.
     */
    public static void loginUser(Context context, final String type, final String email, final String password,
                                 final AuthenticationListener listener) {
        // Only the token variant of onAuthSuccess caches the credentials; the other callbacks pass
        // through unchanged to the caller's listener.
        Authentication.loginUser(context, email, password, new AuthenticationListener() {
            @Override
            public void onAuthSuccess(LoginResponse_1 loginResponse) {
                UserPref.getInstance().setCachedUserForAutoLogin(new String[]{type, email, password});
                listener.onAuthSuccess(loginResponse);
            }

            @Override
            public void onAuthSuccess(User user, Subscription purchase) {
                listener.onAuthSuccess(user, purchase);
            }

            @Override
            public void onAuthError(int errorCode, String errorMessage, String strJson, String mail) {
                listener.onAuthError(errorCode, errorMessage, strJson, mail);
            }
        });
    }

    private static final class Holder {
        private static final AuthNavigationHelper INSTANCE = new AuthNavigationHelper();
    }
}
