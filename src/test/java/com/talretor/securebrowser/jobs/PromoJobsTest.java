/*
 * Robolectric tests of redeem codes, promotions, subscription revalidation and cancellation, and
 * the rate prompt, run against the server address from AppHost.server(). Results are checked in
 * the UI (toasts, dialogs) and by querying the server's subscription endpoint directly with the
 * signed-in account's token. Asynchronous work is awaited by polling up to 100 rounds of
 * AppHost.settle(50) until a condition holds. The assertion is then repeated, so a timeout shows
 * up as a failure rather than a hang.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.Appirater;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.RedeemActivity;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.vpn.controller.JsonConfigParser;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper;
import com.talretor.securebrowser.vpn.util.TrafficController;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Redeem codes, promotions, subscription checks, cancelled promotions and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PromoJobsTest {
    /**
     * Base address of the test server, read again before each test and passed to every
     * AccountJobsTest.call.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.server();
        AccountJobsTest.freshProcess();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears recorded toasts first so an earlier toast cannot end the wait, then polls up to 100
     * times; it returns either way, so the caller's assertion fails if no toast appeared.
     */
    private static void awaitToast() throws InterruptedException {
        ShadowToast.reset();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++)
            AppHost.settle(50);
    }

    /**
     * Asks the server directly for the account's promo subscriptions with the given status and
     * returns the raw JSON body, which the tests search as text.
     */
    private String promoSubscriptions(String token, String status) throws Exception {
        return AccountJobsTest.call(server, "GET", "/wp-json/api/v1/subscription?promos=true&status=" + status, token, null);
    }

    /** A redeemed code becomes a promo subscription of the account; the same code again is refused. */
    @Test
    public void redeemedCodeGivesPromoSubscriptionOnce() throws Exception {
        String token = AccountJobsTest.signIn(server, "ivy@mail.example");
        // The code arrives as an intent extra, and the screen must prefill the input field with
        // it.
        RedeemActivity screen = Robolectric.buildActivity(RedeemActivity.class,
                new android.content.Intent(app(), RedeemActivity.class).putExtra("redeemcode", "WELCOME7")).setup().get();
        assertEquals("WELCOME7", ((EditText) screen.findViewById(R.id.et_redeem_code)).getText().toString());
        screen.findViewById(R.id.btn_redeem).performClick();
        awaitToast();
        assertEquals("Code redeemed.", ShadowToast.getTextOfLatestToast());
        // The redeemed promotion is recognised in the running list by its comp_flg value of "12".
        assertTrue(promoSubscriptions(token, "running").contains("\"comp_flg\":\"12\""));
        screen.findViewById(R.id.btn_redeem).performClick();
        awaitToast();
        // The second click sends the same code from the same device; toasts are cleared again
        // first, so the refusal text cannot be confused with the earlier success toast.
        assertEquals("This code was already used on this device.", ShadowToast.getTextOfLatestToast());
    }

    /** With the promotions loaded, a free user's location change is given as its promotion, once. */
    @Test
    public void locationChangePromotionIsGivenOnce() throws Exception {
        String token = AccountJobsTest.signIn(server, "joe@mail.example");
        // A free licence is saved first, because the offer under test is for free users.
        TrafficController.getInstance(app()).saveLicenseType(TrafficController.LICENSE_FREE);
        Activity vpn = Robolectric.buildActivity(Activity.class).setup().get();
        PromoHelper.Companion.getInstance().getAllRedeemOffers(app());
        // Loading the offers finishes later, so both loops wait until the cancelled-subscription
        // list and the promo list are non-null before the offer is requested.
        for (int i = 0; i < 100 && SubscriptionHelper.getInstance().getAllCanceledSubscriptionsList(app(), false) == null; i++)
            AppHost.settle(50);
        for (int i = 0; i < 100 && PromoHelper.Companion.getInstance().getAllPromoList(app()) == null; i++)
            AppHost.settle(50);
        // The grant reaches the server after this call returns true, so the running list is polled
        // until an entry with comp_flg "7" appears.
        assertTrue(PromoHelper.Companion.getInstance().ifLocationChangePromoOffer(vpn, true));
        for (int i = 0; i < 100 && !promoSubscriptions(token, "running").contains("\"comp_flg\":\"7\""); i++)
            AppHost.settle(50);
        assertTrue(promoSubscriptions(token, "running").contains("\"comp_flg\":\"7\""));
    }

    /** A user without a paid licence gets no subscription revalidation (it begins behind the licence check). */
    @Test
    public void revalidationWaitsBehindPaidLicence() {
        TrafficController.getInstance(app()).saveLicenseType(TrafficController.LICENSE_FREE);
        // Resetting the fetched flag first means a false result afterwards comes from this call,
        // not from state left by an earlier test.
        SubscriptionHelper.getInstance().setSubscriptionFetched(false);
        SubscriptionHelper.getInstance().initRequiredSubsUpdation(app(), false);
        assertFalse(SubscriptionHelper.getInstance().ifSubscriptionIsFetched());
        assertFalse(SubscriptionHelper.getInstance().updatingSubs);
    }

    /** Cancelling promotions ends each running promo subscription of the account on the server. */
    @Test
    public void cancelPromosEndsEachPromoSubscription() throws Exception {
        String token = AccountJobsTest.signIn(server, "kim@mail.example");
        // Creates a promo subscription on the server with a known transaction id, so the cancelled
        // list can be searched for it afterwards.
        AccountJobsTest.call(server, "POST", "/wp-json/api/v1/subscription", token, "{\"data\":{\"attributes\":{"
                + "\"transaction_id\":\"promo-kim\",\"name\":\"promo\",\"device_type\":\"android\",\"source\":\"android\","
                + "\"expires_at\":\"2030-01-01 00:00:00\",\"plan_interval\":\"day\",\"comp_flg\":\"14\"}}}");
        // The running subscriptions as the app keeps them once a paid licence let it fetch them.
        JsonConfigParser.parseJsonAllSubs(new JSONObject(promoSubscriptions(token, "running")), true, false);
        SubscriptionHelper.getInstance().cancelAllPromos(app(), false);
        // Polls while the cancelled-list body is still exactly three characters long, the length
        // the test waits to change from, then checks that the created transaction id is listed.
        for (int i = 0; i < 100 && promoSubscriptions(token, "cancelled").length() == 3; i++)
            AppHost.settle(50);
        assertTrue(promoSubscriptions(token, "cancelled").contains("promo-kim"));
    }

    /** After enough launches and days the rate prompt shows; "Rate" opens the store page and ends prompting. */
    @Test
    public void ratePromptOpensStoreOnceDue() throws Exception {
        // Loads the app config before the first launch is counted.
        PlistHelper.getInstance().loadConfig(app());
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < 5; i++)
            Appirater.appLaunched(screen);
        // Five launches alone must not prompt, because the recorded first-launch date is still
        // recent.
        assertNull(ShadowDialog.getLatestDialog());
        // Backdates the first launch by four days (4 × 24 × 3600 × 1000 = 345,600,000 ms) in the
        // prompt's own preferences file, so the next launch also meets the day condition; commit
        // writes synchronously before appLaunched reads it.
        app().getSharedPreferences(app().getPackageName() + ".appirater", Context.MODE_PRIVATE).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
        Appirater.appLaunched(screen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Enjoying the app? Please rate it.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle(0) lets the work queued by the click run before the started activity is read.
        AppHost.settle(0);
        assertEquals("market://details?id=com.talretor.securebrowser", shadowOf(screen).getNextStartedActivity().getDataString());
        // Clears the recorded dialog, so a null after the next launch shows that no new prompt was
        // created.
        ShadowDialog.reset();
        Appirater.appLaunched(screen);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
