package com.talretor.securebrowser.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.authentication.AuthenticationListener;
import com.brarilia.common.authentication.models.LoginResponse_1;
import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;
import com.brarilia.common.database.Settings;
import com.google.gson.Gson;
import com.solvario.sociallogin.socialLogin.models.SocialUserProfile;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.TalretorUser;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.JsonCreater;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.eventbus.TalretorUserFetched;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * The signed-in session: stores the tokens of a login, refreshes the access token before it expires, logs in again
 * from the cached credentials when a refresh fails, and keeps the fetched user.
 */
public class AuthenticationHelper {
    private static final String TAG = AuthenticationHelper.class.getSimpleName();
    /** Refresh when this share of the token's lifetime has passed. */
    private static final double REFRESH_AT = 0.9;

    private static AuthenticationHelper instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            initRefreshToken((AutoLoginResult) null);
        }
    };
    private TalretorUser talretorUser;
    /** Lifetime in seconds of the tokens of the last login; refreshed tokens get the same. */
    private int tokenLifetime;

    public interface AutoLoginResult {
        void autoLoginResults(boolean result);
    }

    private AuthenticationHelper() {
    }

    public static synchronized AuthenticationHelper getInstnace() {
        if (instance == null) {
            instance = new AuthenticationHelper();
        }
        return instance;
    }

    /** Stores the tokens of a login and schedules their refresh. */
    public void initRefreshToken(LoginResponse_1 loginResponse) {
        Context context = TalretorVPNApplication.getInstance().getApplicationContext();
        TalretorVpnPrefs.setAuthToken(context, loginResponse.getAccess_token());
        TalretorVpnPrefs.setRefereshToken(context, loginResponse.getRefresh_token());
        UserPref.getInstance().setTokenExpiresIn(loginResponse.getExpires_in());
        tokenLifetime = loginResponse.getExpires_in();
        scheduleRefresh();
    }

    /**
     * Refreshes the tokens now (NetworkManager stores them, or logs in again from the cached credentials) and
     * answers whether the session is still valid.
     */
    public void initRefreshToken(final AutoLoginResult result) {
        Context context = TalretorVPNApplication.getInstance().getApplicationContext();
        NetworkManager.getInstance(context).refreshToken(new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                // After a restart no login set the lifetime; the refresh stored the new expiry.
                if (tokenLifetime <= 0) {
                    tokenLifetime = UserPref.getInstance().getTokenExpiresIn();
                }
                scheduleRefresh();
                if (result != null) {
                    result.autoLoginResults(true);
                }
            }

            @Override
            public void executeOnError(VolleyError error) {
                stopRefreshing();
                if (result != null) {
                    result.autoLoginResults(false);
                }
            }
        });
    }

    /**
     * Logs in again with the cached credentials: ["email", e-mail, password] through the account API, or
     * ["fb"|"gg", social id, social token] through the social token exchange; answers whether it worked.
     */
    public static void autoLogin(Context context, final AutoLoginResult result) {
        String[] cached = UserPref.getInstance().getCachedUserForAutoLogin();
        if (cached == null || cached.length != 3 || TextUtils.isEmpty(cached[1])) {
            result.autoLoginResults(false);
            return;
        }
        if ("fb".equals(cached[0]) || "gg".equals(cached[0])) {
            SocialUserProfile profile = new SocialUserProfile();
            profile.setSocialType(cached[0] + "_id");
            profile.setSocialId(cached[1]);
            profile.setToken_id(cached[2]);
            NetworkManager.getInstance(context).checkSocialuserAccessToken(context,
                    JsonCreater.getInstance().getSocialToken(profile), new NetworkResultListener() {
                        @Override
                        public void executeOnSuccess(JSONObject response) {
                            LoginResponse_1 login = response == null ? null
                                    : new Gson().fromJson(response.toString(), LoginResponse_1.class);
                            boolean valid = login != null && !TextUtils.isEmpty(login.getAccess_token());
                            if (valid) {
                                getInstnace().initRefreshToken(login);
                            }
                            result.autoLoginResults(valid);
                        }

                        @Override
                        public void executeOnError(VolleyError error) {
                            result.autoLoginResults(false);
                        }
                    });
            return;
        }
        Authentication.loginUser(context, cached[1], cached[2], new AuthenticationListener() {
            @Override
            public void onAuthSuccess(LoginResponse_1 loginResponse) {
                getInstnace().initRefreshToken(loginResponse);
                result.autoLoginResults(true);
            }

            @Override
            public void onAuthSuccess(User user, Subscription purchase) {
                result.autoLoginResults(true);
            }

            @Override
            public void onAuthError(int errorCode, String errorMessage, String strJson, String email) {
                Log.e(TAG, "auto login failed " + errorCode + " " + errorMessage);
                result.autoLoginResults(false);
            }
        });
    }

    /** Stops the scheduled refresh (logout). */
    public void stopRefreshing() {
        handler.removeCallbacks(refresher);
    }

    private void scheduleRefresh() {
        stopRefreshing();
        if (tokenLifetime > 0) {
            handler.postDelayed(refresher, (long) (tokenLifetime * 1000L * REFRESH_AT));
        }
    }

    /** Fetches the user, keeps it and posts TalretorUserFetched. */
    public void fetchUser(Context context) {
        NetworkManager.getInstance(context).fetchUser(context, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                setTalretorUser(new TalretorUser(response));
                EventBus.getDefault().post(new TalretorUserFetched());
            }

            @Override
            public void executeOnError(VolleyError error) {
                Log.e(TAG, "user not fetched " + error);
            }
        });
    }

    public void fetchUser(Context context, NetworkResultListener networkResultListener) {
        NetworkManager.getInstance(context).fetchUser(context, networkResultListener);
    }

    public TalretorUser getTalretorUser() {
        return talretorUser;
    }

    public void setTalretorUser(TalretorUser talretorUser) {
        this.talretorUser = talretorUser;
    }

    /** The account e-mail: the one stored at login, else the fetched user's; "" when unknown. */
    public String getUserEmail(Context context) {
        String email = null;
        try {
            email = Settings.readEmail();
        } catch (RuntimeException e) {
            Log.e(TAG, "e-mail not readable " + e);
        }
        if (TextUtils.isEmpty(email) && talretorUser != null) {
            email = talretorUser.getEmail();
        }
        return email == null ? "" : email;
    }

    /** The name the servers record the user under: the account e-mail without dots and at-signs. */
    public String getUserName(Context context) {
        return getUserEmail(context).replace(".", "").replace("@", "");
    }
}
