/*
 * Drives HomeActivity under Robolectric with the billing bind routed to
 * InAppBillingStandInService. The first test checks that the safe-scan purchase changes nothing
 * when the store's answer is not a completed, signed purchase. The second checks that the purchase
 * bar's "no thanks" link stores a snooze time about ten days ahead. Each test starts from reset
 * singletons and a freshly set-up activity, which is torn down afterwards.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandInService;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.HomeActivity;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.TipScreenHelper;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The browser's safe-scan purchase (up to the store's answer, which is unpaid) and its purchase bar. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseBrowserJobsTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void openBrowser() throws Exception {
        AppHost.server();
        // Clears the static "instance" field of each of these singletons, so the next
        // getInstance() builds a new one and prefs and globals from one test do not reach the
        // next.
        for (Class<?> single : new Class<?>[]{UserPref.class, GlobalVariables.class, TipScreenHelper.class})
            ReflectionHelpers.setStaticField(single, "instance", null);
        Intent bind = new Intent(InAppBillingStandInService.ACTION_BIND).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Routes bindService for the billing action in this package to
        // InAppBillingStandInService's binder, so the activity's billing connection reaches that
        // service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(RuntimeEnvironment.getApplication(), InAppBillingStandInService.class),
                Robolectric.setupService(InAppBillingStandInService.class).onBind(bind));
        // Set before setup(), so the activity starts with the tip already marked as shown.
        UserPref.getInstance().setIsTipShown(true);
        // Loaded before the activity is built, so setup runs with the config in place.
        PlistHelper.getInstance().loadConfig(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        // Waits up to 100 rounds of 50 ms (about 5 s) for a dialog to appear, then dismisses it so
        // it does not sit over the views the tests click.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++)
            AppHost.settle(50);
        if (ShadowDialog.getLatestDialog() != null)
            ShadowDialog.getLatestDialog().dismiss();
    }

    @After
    public void closeBrowser() {
        // Runs the rest of the lifecycle so this activity does not carry over into the next test.
        controller.pause().stop().destroy();
    }

    /** The upgrade button opens the safe-scan plans; a buy the store does not complete relabels nothing. */
    @Test
    public void safeScanBuyNotCompletedChangesNothing() throws Exception {
        home.findViewById(R.id.btn_layout_upgrade1).performClick();
        AppHost.settle(100);
        Button monthly = home.findViewById(R.id.btn_app_purchase_monthly);
        String label = monthly.getText().toString();
        monthly.performClick();
        AppHost.settle(100);
        // An answer without the store's signature is no purchase either.
        Intent unsigned = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"safe_scan_monthly\"}");
        // onActivityResult is reached by reflection, so its visibility does not matter. It gets
        // request code 10001 and RESULT_OK with an answer that carries a response code of 0 and
        // purchase data but no signature extra.
        ReflectionHelpers.callInstanceMethod(home, "onActivityResult", ClassParameter.from(int.class, 10001),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, unsigned));
        // Both the button label and the stored safe-search flag must be as they were before the
        // buy.
        assertEquals(label, monthly.getText().toString());
        assertFalse(UserPref.getInstance().getSafeSearchPurchase());
    }

    /** "no thanks" on the purchase bar hides it for ten days. */
    @Test
    public void noThanksSnoozesPurchaseBarTenDays() {
        home.showPurchaseBar();
        TextView bar = home.findViewById(R.id.txt_upgrade_title_home);
        // The first clickable span in the bar's text is taken as the "no thanks" link.
        ClickableSpan noThanks = ((Spanned) bar.getText()).getSpans(0, bar.getText().length(), ClickableSpan.class)[0];
        long before = System.currentTimeMillis();
        noThanks.onClick(bar);
        long until = Long.parseLong(UserPref.getInstance().getNoThanksRemain());
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms. The check allows one hour (3,600,000 ms) either
        // side of the window measured from just before to just after the click.
        long tenDays = 10L * 24 * 3600 * 1000;
        assertTrue(until >= before + tenDays - 3600_000 && until <= System.currentTimeMillis() + tenDays + 3600_000);
    }
}
