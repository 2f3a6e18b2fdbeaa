/*
 * Drives the account flows end to end against a replacement server: sign-in and sign-up through
 * the setup screen, social sign-in hand-off, logout, token refresh, device registration and the
 * profile fetch. Tests reach the server through the app's helpers and also directly over HTTP with
 * call, which registers accounts and reads devices and profiles as another client would. Before
 * each test freshProcess resets the app's singletons so they bind to the current Application, and
 * signIn gives a test a signed-in state with cached credentials. Asynchronous work is awaited by
 * polling a condition up to 100 times with AppHost.settle(50).
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.RedeemActivity;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.TalretorUser;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.helpers.DeviceUpdateHelper;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.ui.authentication.AuthNavigationHelper;
import com.talretor.securebrowser.vpn.ui.authentication.PolicyAcivity;
import com.talretor.securebrowser.vpn.ui.authentication.SetupAccountActivity;
import com.talretor.securebrowser.vpn.ui.main.VpnActivity;
import com.talretor.securebrowser.vpn.ui.main.VpnApisHelper;
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper;
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs;
import com.talretor.securebrowser.vpn.util.TrafficController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ReplacementServer;

/** Sign-in, sign-up, the setup screen host, logout, tokens, the device record and the user profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Base URL of the replacement server, set once for the class and prefixed to every path passed
     * to call.
     */
    private static String server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.server();
    }

    @Before
    public void setUp() {
        freshProcess();
    }

    /** As in a new process: the app's singletons bind to this test's Application and hold no licence yet. */
    static void freshProcess() {
        // Nulling these static fields makes the next access build them again against the current
        // Application.
        ReflectionHelpers.setStaticField(UserPref.class, "instance", null);
        ReflectionHelpers.setStaticField(TrafficController.class, "mSharedPreferences", null);
        VpnApisHelper.Companion.getInstance().refreshApis();
        // Logs out of the subscription helper and clears its flag and the promo helper's flag and
        // promo list, which these singletons otherwise keep from a previous test.
        SubscriptionHelper.getInstance().logout();
        ReflectionHelpers.setField(SubscriptionHelper.getInstance(), "isCanceledSubscriptionFetching", false);
        ReflectionHelpers.setField(PromoHelper.Companion.getInstance(), "fetchingPromos", false);
        ReflectionHelpers.setField(PromoHelper.Companion.getInstance(), "allPromoList", null);
    }

    /** Calls the replacement server as another client would; answers the body, or the status for an error. */
    static String call(String server, String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server + path).openConnection();
        c.setRequestMethod(method);
        // Without a token no Authorization header is sent, as for registration.
        if (token != null)
            c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 400 or above comes back as its number, for example "401", instead of a
        // body, so tests can compare it as a string.
        if (c.getResponseCode() >= 400)
            return String.valueOf(c.getResponseCode());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Copies the whole response body before decoding it as UTF-8.
            in.transferTo(body);
        }
        return body.toString("UTF-8");
    }

    /**
     * The address and password are pasted into the JSON text unescaped, so they must not contain
     * quotes or backslashes; the answer is not checked, so registering an existing address does
     * not fail the test.
     */
    static void register(String server, String email, String password) throws Exception {
        call(server, "POST", "/wp-json/api/v1/users", null,
                "{\"data\":{\"attributes\":{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}}}");
    }

    /**
     * Goes through the app's own starter from a plain host activity and checks it asked for a
     * result with request code 115. It then builds the setup screen from that very intent, so its
     * action extra is what the app set.
     */
    private static SetupAccountActivity open(String action) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        SetupAccountActivity.newLoginInstanceForResult(caller, 115, action);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(115, request.requestCode);
        return Robolectric.buildActivity(SetupAccountActivity.class, request.intent).setup().get();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Waits up to 100 rounds of AppHost.settle(50) for the screen to finish; it does not fail on
     * its own, the caller's assertions do.
     */
    private static void awaitFinish(Activity screen) throws InterruptedException {
        for (int i = 0; i < 100 && !screen.isFinishing(); i++)
            AppHost.settle(50);
    }

    /** E-mail sign-in stores the tokens, registers the device and answers the caller OK. */
    @Test
    public void emailLoginRegistersDeviceAndAnswersCaller() throws Exception {
        register(server, "ann@mail.example", "Secret123");
        SetupAccountActivity screen = open(AuthNavigationHelper.ACTION_SIGN_IN);
        type(screen, R.id.et_email_L, "ann@mail.example");
        type(screen, R.id.et_password_L, "Secret123");
        screen.findViewById(R.id.btn_login).performClick();
        awaitFinish(screen);
        // RESULT_OK, a stored token and an "email" cached auto-login show the sign-in completed;
        // the device list read with that token shows the device was registered.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String token = TalretorVpnPrefs.getAuthToken(screen);
        assertFalse(token.isEmpty());
        assertEquals("email", UserPref.getInstance().getCachedUserForAutoLogin()[0]);
        assertTrue(call(server, "GET", "/wp-json/api/v1/devices", token, null).contains("\"device_id\""));
    }

    /** A wrong password marks the password field; an unknown account gets the server's message; no token either way. */
    @Test
    public void failedSignInKeepsScreenAndSaysWhy() throws Exception {
        register(server, "lea@mail.example", "Secret123");
        SetupAccountActivity screen = open(AuthNavigationHelper.ACTION_SIGN_IN);
        type(screen, R.id.et_email_L, "lea@mail.example");
        type(screen, R.id.et_password_L, "Wrong1234");
        screen.findViewById(R.id.btn_login).performClick();
        // Waits for the first toast, which the wrong password produces.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
            AppHost.settle(50);
        assertEquals(screen.getString(R.string.web_error_login_invalid_password), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.registration_forgot_password),
                ((TextInputLayout) screen.findViewById(R.id.ti_password_L)).getError().toString());
        // Same password, unknown address: the wait skips the progress dialog shown during the call
        // and stops at the first other dialog, which carries the server's message.
        type(screen, R.id.et_email_L, "nobody@mail.example");
        screen.findViewById(R.id.btn_login).performClick();
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
            AppHost.settle(50);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(screen.isFinishing());
        assertTrue(TalretorVpnPrefs.getAuthToken(screen).isEmpty());
    }

    /** When the refresh is refused and no sign-in is cached, the current screen opens the sign-in screen. */
    @Test
    public void refusedRefreshWithoutCachedLoginOpensSignIn() throws Exception {
        signIn(server, "mia@mail.example");
        // Clears the cached credentials, swaps the refresh token for one the server does not know
        // and expires the issued tokens, so the refresh is refused and no cached sign-in can take
        // over.
        UserPref.getInstance().setCachedUserForAutoLogin(null);
        TalretorVpnPrefs.setRefereshToken(app(), "unknown");
        ReplacementServer.expireTokens();
        // The sign-in screen is expected to start from this activity, the one in front, with
        // request code 119.
        RedeemActivity current = Robolectric.buildActivity(RedeemActivity.class).setup().get();
        AuthenticationHelper.getInstnace().fetchUser(app());
        for (int i = 0; i < 100 && shadowOf(current).peekNextStartedActivityForResult() == null; i++)
            AppHost.settle(50);
        ShadowActivity.IntentForResult next = shadowOf(current).getNextStartedActivityForResult();
        assertEquals(SetupAccountActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(119, next.requestCode);
    }

    /** The sign-up form checks its fields, warns once about an e-mail the checker does not know, then creates the account and signs in. */
    @Test
    public void registerChecksFormAndEmailThenCreatesAccountAndSignsIn() throws Exception {
        // Loads the bundled configuration first, as the splash screen does, before the sign-up
        // form is used.
        PlistHelper.getInstance().loadConfig(app());
        SetupAccountActivity screen = open(AuthNavigationHelper.ACTION_SIGN_UP);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.include_register).getVisibility());
        type(screen, R.id.et_fullname_R, "Bea Brown");
        type(screen, R.id.et_email_R, "bea@mail.example");
        // "weakpass" has no upper-case letter, so the first tap stops at the password field's
        // upper-case message.
        type(screen, R.id.et_password_R, "weakpass");
        type(screen, R.id.et_confirm_password_R, "weakpass");
        ((CheckBox) screen.findViewById(R.id.cb_eula)).setChecked(true);
        screen.findViewById(R.id.btn_signup).performClick();
        assertEquals(screen.getString(R.string.registration_password_upper),
                ((TextInputLayout) screen.findViewById(R.id.ti_password_R)).getError().toString());
        type(screen, R.id.et_password_R, "Secret123");
        type(screen, R.id.et_confirm_password_R, "Secret123");
        // Resets the dialog record so the wait below only sees dialogs from this second tap.
        ShadowDialog.reset();
        screen.findViewById(R.id.btn_signup).performClick();
        // The first dialog other than the progress dialog is the warning about the address;
        // dismissing it leaves no token stored.
        for (int i = 0; i < 100 && (ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++)
            AppHost.settle(50);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(TalretorVpnPrefs.getAuthToken(screen).isEmpty());
        // Tapping again goes ahead without the warning, creates the account and signs in; the
        // profile read with the new token names the address.
        screen.findViewById(R.id.btn_signup).performClick();
        awaitFinish(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(call(server, "GET", "/wp-json/api/v1/user", TalretorVpnPrefs.getAuthToken(screen), null).contains("bea@mail.example"));
    }

    /** Social sign-in first asks for the EULA; accepted, it hands over to Google's or Facebook's sign-in (outside services here). */
    @Test
    public void socialLoginAsksConsentThenStartsProviderSignIn() {
        SetupAccountActivity screen = open(AuthNavigationHelper.ACTION_SIGN_NAV);
        assertTrue(consentThenSignIn(screen, R.id.btn_google_login).startsWith("com.google.android.gms.auth.api.signin"));
        assertEquals("com.facebook.FacebookActivity", consentThenSignIn(screen, R.id.btn_facebook_login));
    }

    /** Taps the provider's button, accepts the EULA and answers the sign-in screen started. */
    private static String consentThenSignIn(SetupAccountActivity screen, int button) {
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        PolicyAcivity policy = Robolectric.buildActivity(PolicyAcivity.class, consent.intent).setup().get();
        // The first tap with the EULA box unchecked keeps the policy open. Checked, the policy
        // answers RESULT_OK, which is handed to the setup screen with receiveResult because the
        // two activities were built separately.
        policy.findViewById(R.id.btn_signup).performClick();
        assertFalse(policy.isFinishing());
        ((CheckBox) policy.findViewById(R.id.cb_eula)).setChecked(true);
        policy.findViewById(R.id.btn_signup).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(policy).getResultCode());
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        // The class of the activity the setup screen starts after consent shows which provider's
        // sign-in was requested.
        return shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    /** The host opens the requested screen and back steps through its screens before leaving. */
    @Test
    public void setupHostStepsBackThroughItsScreens() {
        SetupAccountActivity screen = open(AuthNavigationHelper.ACTION_SIGN_NAV);
        // The e-mail button shows the login panel; back hides it and shows the navigation panel
        // again without finishing the activity.
        screen.findViewById(R.id.btn_email_login).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.include_login).getVisibility());
        screen.onBackPressed();
        assertEquals(View.GONE, screen.findViewById(R.id.include_login).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.include_sign_nav).getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** Signs in as the app does when it logs in again from the cached credentials; answers whether it worked. */
    static String signIn(String server, String email) throws Exception {
        // Registers the account and caches the triple ("email", address, "Secret123") that
        // auto-login reads. It then waits for the callback, which must be TRUE, and returns the
        // token auto-login stored.
        register(server, email, "Secret123");
        UserPref.getInstance().setCachedUserForAutoLogin(new String[]{"email", email, "Secret123"});
        AtomicReference<Boolean> done = new AtomicReference<>();
        AuthenticationHelper.autoLogin(app(), done::set);
        for (int i = 0; i < 100 && done.get() == null; i++)
            AppHost.settle(50);
        assertEquals(Boolean.TRUE, done.get());
        return TalretorVpnPrefs.getAuthToken(app());
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Errors are ignored, so after up to 100 rounds of waiting this returns null if the profile
     * never arrived.
     */
    private static JSONObject fetchUser() throws InterruptedException {
        AtomicReference<JSONObject> user = new AtomicReference<>();
        AuthenticationHelper.getInstnace().fetchUser(app(), new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                user.set(response);
            }

            @Override
            public void executeOnError(VolleyError error) {
            }
        });
        for (int i = 0; i < 100 && user.get() == null; i++)
            AppHost.settle(50);
        return user.get();
    }

    /** Confirmed logout forgets the cached sign-in, says so and opens the sign-in screen. */
    @Test
    public void logoutClearsSessionAndAsksForSignIn() throws Exception {
        signIn(server, "dan@mail.example");
        // Binds the VPN service before the VPN screen is built, and clears activities started
        // while it opened so the next one found is the one logout starts.
        AppHost.bindVpnService();
        VpnActivity vpn = Robolectric.buildActivity(VpnActivity.class).setup().get();
        shadowOf(vpn).clearNextStartedActivities();
        vpn.vpnHomeFragment.preLogoutWork(vpn, false);
        // Runs the main looper 200 ms ahead so the work logout posts completes before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(UserPref.getInstance().getCachedUserForAutoLogin());
        assertEquals(vpn.getString(R.string.user_logout_successfully), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult next = shadowOf(vpn).getNextStartedActivityForResult();
        assertEquals(SetupAccountActivity.class.getName(), next.intent.getComponent().getClassName());
        // The same request code this test passes to newLoginInstanceForResult in open.
        assertEquals(115, next.requestCode);
    }

    /** An expired token is refreshed and the call repeated; a refused refresh falls back to the cached login. */
    @Test
    public void expiredTokenIsRefreshedElseCachedLoginUsed() throws Exception {
        String first = signIn(server, "eve@mail.example");
        // After the tokens expire, fetching the profile still succeeds and the stored token has
        // changed, so the refresh ran and the call was repeated.
        ReplacementServer.expireTokens();
        assertNotNull(fetchUser());
        String refreshed = TalretorVpnPrefs.getAuthToken(app());
        assertNotEquals(first, refreshed);
        ReplacementServer.expireTokens();
        // With the tokens expired and an unknown refresh token, initRefreshToken still reports
        // TRUE and stores a new token, so the credentials signIn cached are used.
        TalretorVpnPrefs.setRefereshToken(app(), "unknown");
        AtomicReference<Boolean> valid = new AtomicReference<>();
        AuthenticationHelper.getInstnace().initRefreshToken(valid::set);
        for (int i = 0; i < 100 && valid.get() == null; i++)
            AppHost.settle(50);
        assertEquals(Boolean.TRUE, valid.get());
        assertNotEquals(refreshed, TalretorVpnPrefs.getAuthToken(app()));
    }

    /** A call still refused after a good refresh is repeated once, not again and again. */
    @Test
    public void callStillRefusedAfterRefreshIsRepeatedOnce() throws Exception {
        signIn(server, "gus@mail.example");
        AtomicInteger errors = new AtomicInteger();
        // Within AppHost.settle(3000) the error listener must run exactly twice, once for the
        // first refusal and once for the single repeat.
        NetworkManager.getInstance(app()).fetchFile(app(), server + "/licenses", new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
            }

            @Override
            public void executeOnError(VolleyError error) {
                errors.incrementAndGet();
            }
        });
        AppHost.settle(3000);
        assertEquals(2, errors.get());
    }

    /** In a new process the refreshed tokens are refreshed again before they run out. */
    @Test
    public void refreshInNewProcessSchedulesNextRefresh() throws Exception {
        signIn(server, "ida@mail.example");
        // Stops scheduled refreshing and drops the helper's static instance, so the next
        // getInstnace builds a new one as a new process would. Clearing the cached sign-in leaves
        // the stored refresh token to renew the session.
        AuthenticationHelper.getInstnace().stopRefreshing();
        ReflectionHelpers.setStaticField(AuthenticationHelper.class, "instance", null);
        UserPref.getInstance().setCachedUserForAutoLogin(null);
        AtomicReference<Boolean> valid = new AtomicReference<>();
        AuthenticationHelper.getInstnace().initRefreshToken(valid::set);
        for (int i = 0; i < 100 && valid.get() == null; i++)
            AppHost.settle(50);
        assertEquals(Boolean.TRUE, valid.get());
        String refreshed = TalretorVpnPrefs.getAuthToken(app());
        // Advances the main looper by a day so any refresh scheduled by the new instance runs,
        // then polls until the stored token differs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        for (int i = 0; i < 100 && refreshed.equals(TalretorVpnPrefs.getAuthToken(app())); i++)
            AppHost.settle(50);
        assertNotEquals(refreshed, TalretorVpnPrefs.getAuthToken(app()));
    }

    /** The device is added to the signed-in account, and added again it is updated. */
    @Test
    public void deviceIsAddedToTheAccountOnce() throws Exception {
        String token = signIn(server, "fay@mail.example");
        // The same call twice: the first toast reports a new registration, the second an update.
        for (String answer : new String[]{"Device registered.", "Device registration updated."}) {
            AtomicReference<Boolean> done = new AtomicReference<>();
            DeviceUpdateHelper.addCurrentDevice(app(), done::set);
            for (int i = 0; i < 100 && done.get() == null; i++)
                AppHost.settle(50);
            assertEquals(Boolean.TRUE, done.get());
            assertEquals(answer, ShadowToast.getTextOfLatestToast());
        }
        String devices = call(server, "GET", "/wp-json/api/v1/devices", token, null);
        // Counts occurrences of "device_id": splitting with limit -1 keeps trailing empty parts,
        // so one occurrence gives two parts and a count of 1.
        assertEquals(1, devices.split("\"device_id\"", -1).length - 1);
        assertTrue(devices.contains("\"type\":\"android\""));
    }

    /** The fetched profile is kept with the account's device counts. */
    @Test
    public void fetchedUserIsKeptWithDeviceCounts() throws Exception {
        String token = signIn(server, "hal@mail.example");
        // Adds an iOS device straight on the server, then fetches the profile and polls until the
        // helper holds it.
        call(server, "POST", "/wp-json/api/v1/devices", token, "{\"device_id\":\"hal-ios\",\"type\":\"ios\"}");
        AuthenticationHelper.getInstnace().fetchUser(app());
        for (int i = 0; i < 100 && AuthenticationHelper.getInstnace().getTalretorUser() == null; i++)
            AppHost.settle(50);
        TalretorUser user = AuthenticationHelper.getInstnace().getTalretorUser();
        assertEquals("hal@mail.example", user.getEmail());
        // Counts and flags are strings; the expected "false" for Android shows signIn's auto-login
        // left no Android device on the account.
        assertEquals("1", user.getDevices_count());
        assertEquals("true", user.getIos_registered());
        assertEquals("false", user.getAndroid_registered());
    }
}
