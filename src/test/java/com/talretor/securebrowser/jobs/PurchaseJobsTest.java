/*
 * Exercises UpgradeVpnActivity's buy and restore paths under Robolectric, with billing binds
 * routed to InAppBillingStandInService and store-side purchases set through BillingTestSwitch.
 * Each test sets the licence type through TrafficController and opens the purchase screen. It then
 * waits for the screen's inventory, clicks a plan or restore, and checks the latest toast, the
 * licence and the screen's flags. BillingTestSwitch is cleared after every test so a grant does
 * not leak into the next one.
 */
package com.talretor.securebrowser.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.BillingTestSwitch;
import com.android.vending.billing.InAppBillingStandInService;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.vpn.ui.authentication.SetupAccountActivity;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;
import com.talretor.securebrowser.vpn.ui.iab.UpgradeVpnActivity;
import com.talretor.securebrowser.vpn.util.TrafficController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Purchases (up to the store's answer, which is unpaid), promotions, subscriptions and rating. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    @Before
    public void setUp() throws Exception {
        AppHost.server();
        AccountJobsTest.freshProcess();
        // Binds for the billing action in this package land on InAppBillingStandInService's
        // binder, so each screen's billing connection reaches it.
        Intent bind = new Intent(InAppBillingStandInService.ACTION_BIND).setPackage(app().getPackageName());
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app(), InAppBillingStandInService.class),
                Robolectric.setupService(InAppBillingStandInService.class).onBind(bind));
    }

    @After
    public void unpaid() {
        BillingTestSwitch.clear();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static TrafficController licence() {
        return TrafficController.getInstance(app());
    }

    /** The purchase screen once the store's inventory has arrived. */
    private static UpgradeVpnActivity upgradeScreen() throws InterruptedException {
        UpgradeVpnActivity screen = Robolectric.buildActivity(UpgradeVpnActivity.class).setup().get();
        // Polls up to 100 × 30 ms (about 3 s) until the screen's mInventory field is set. The
        // screen is returned even if it never is.
        for (int i = 0; i < 100 && screen.mInventory == null; i++)
            AppHost.settle(30);
        return screen;
    }

    private static View firstPlan(UpgradeVpnActivity screen) {
        RecyclerView plans = screen.findViewById(R.id.rv_purchase_btns);
        // A RecyclerView creates its item views only during layout, so it is measured and laid out
        // at 1000 × 1000 before getChildAt(0) can return the first plan row.
        plans.measure(0, 0);
        plans.layout(0, 0, 1000, 1000);
        return plans.getChildAt(0).findViewById(R.id.ll_annually);
    }

    /** A signed-in user picks a plan; the store does not complete the buy, so nothing becomes paid. */
    @Test
    public void buyingAPlanThatTheStoreRefusesLeavesTheLicenceUnpaid() throws Exception {
        licence().saveLicenseType(TrafficController.LICENSE_FREE);
        UpgradeVpnActivity screen = upgradeScreen();
        firstPlan(screen).performClick();
        // Settling for 200 ms lets the store's answer come back and the screen react before the
        // toast is read.
        AppHost.settle(200);
        assertEquals(screen.getString(R.string.upgrade_purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(licence().isPaid());
        assertFalse(screen.isPurchaseSuccess);
    }

    /** A user without an account is sent to sign up before any buy. */
    @Test
    public void buyingWithoutAccountAsksToSignUp() throws Exception {
        licence().saveLicenseType(TrafficController.LICENSE_UNREGISTERED);
        UpgradeVpnActivity screen = upgradeScreen();
        firstPlan(screen).performClick();
        // Read right after the click without settling, so the sign-up activity has to be started
        // during the click itself.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(screen.getString(R.string.log_in_request), ShadowToast.getTextOfLatestToast());
    }

    /** Restore finds no subscription, also when the store holds one whose signature cannot be checked. */
    @Test
    public void restoreGrantsNothingWithoutAVerifiedPurchase() throws Exception {
        licence().saveLicenseType(TrafficController.LICENSE_FREE);
        UpgradeVpnActivity screen = upgradeScreen();
        screen.findViewById(R.id.tv_restore).performClick();
        AppHost.settle(0);
        assertEquals(screen.getString(R.string.no_subscription_found_on_current_device), ShadowToast.getTextOfLatestToast());

        // Grants the all-devices yearly SKU in the store. A fresh screen is then opened so its
        // inventory is loaded with that grant.
        BillingTestSwitch.grant(app().getPackageName(), LicenseUtil.getSkuAllDevicesYearly());
        screen = upgradeScreen();
        screen.findViewById(R.id.tv_restore).performClick();
        AppHost.settle(0);
        assertEquals(screen.getString(R.string.no_subscription_found_on_current_device), ShadowToast.getTextOfLatestToast());
        assertFalse(licence().isPaid());
        // The screen must still be open after the restore that found nothing.
        assertFalse(screen.isFinishing());
    }
}
