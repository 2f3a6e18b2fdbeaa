/*
 * Runs IabHelper against a billing service bound through Robolectric's shadow application and
 * checks setup, inventory queries and the purchase flow. setUp can map the helper's bind intent to
 * InAppBillingStandInService, then starts setup and idles the main looper so the setup callback
 * runs before it returns; it asserts that setup succeeds exactly when a service was mapped. query
 * issues an async inventory query and waits for the result. State set through BillingTestSwitch is
 * cleared after each test.
 */
package com.talretor.securebrowser.vpn.licensing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingTestSwitch;
import com.android.vending.billing.InAppBillingStandInService;
import com.talretor.securebrowser.vpn.licensing.models.billing.IabResult;
import com.talretor.securebrowser.vpn.licensing.models.billing.Inventory;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IabHelperTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void unpaid() {
        BillingTestSwitch.clear();
    }

    private IabHelper setUp(boolean withService) {
        if (withService) {
            // The intent carries ACTION_BIND and the app's own package, so the shadow returns the
            // mapped binder for the helper's bind call.
            Intent intent = new Intent(IabHelper.ACTION_BIND).setPackage(activity.getPackageName());
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(activity, InAppBillingStandInService.class),
                    Robolectric.setupService(InAppBillingStandInService.class).onBind(intent));
        }
        IabHelper helper = new IabHelper(activity);
        AtomicReference<IabResult> setup = new AtomicReference<>();
        helper.startSetup(setup::set);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(withService, setup.get().isSuccess());
        return helper;
    }

    private Inventory query(IabHelper helper, String... skus) throws InterruptedException {
        AtomicReference<Inventory> found = new AtomicReference<>();
        helper.queryInventoryAsync(Arrays.asList(skus), (result, inventory) -> found.set(inventory));
        // A short sleep and a main-looper idle take turns, so a result posted to the main thread
        // in between is delivered. The loop stops at the first inventory, or after 500 rounds of
        // 10 ms (about five seconds), in which case null is returned.
        for (int i = 0; i < 500 && found.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return found.get();
    }

    @Test
    public void storeAnswersUnpaidPricesNoPurchaseAndAnUncompletedBuy() throws Exception {
        IabHelper helper = setUp(true);
        Inventory inventory = query(helper, LicenseUtil.getSkuAllDevicesYearly(), LicenseUtil.getSkuAllDevicesMonthly50());

        assertEquals("$59.99", inventory.getSkuDetails(LicenseUtil.getSkuAllDevicesYearly()).getPrice());
        // Removing the numeric price value from the price string leaves only "$", so the price is
        // the currency symbol followed by the value.
        assertEquals("$", inventory.getSkuDetails(LicenseUtil.getSkuAllDevicesMonthly50()).getPrice()
                .replace(inventory.getSkuDetails(LicenseUtil.getSkuAllDevicesMonthly50()).getPriceValue(), ""));
        assertFalse(inventory.hasPurchase(LicenseUtil.getSkuAllDevicesYearly()));

        AtomicReference<IabResult> bought = new AtomicReference<>();
        AtomicReference<Purchase> purchase = new AtomicReference<>();
        // The subscription flow is started with request code 7 and an empty payload.
        helper.launchSubscriptionPurchaseFlow(activity, LicenseUtil.getSkuAllDevicesYearly(), 7, (r, p) -> {
            bought.set(r);
            purchase.set(p);
        }, "");
        // The flow reports failure with no purchase, and no activity is started for a result.
        assertTrue(bought.get().isFailure());
        assertNull(purchase.get());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void purchaseWithoutSignatureIsNotTrusted() throws Exception {
        BillingTestSwitch.grant(activity.getPackageName(), LicenseUtil.getSkuAllDevicesMonthly());
        Inventory inventory = query(setUp(true), LicenseUtil.getSkuAllDevicesMonthly());

        // The purchase granted through BillingTestSwitch is not reported as owned in the
        // inventory.
        assertFalse(inventory.hasPurchase(LicenseUtil.getSkuAllDevicesMonthly()));
    }

    @Test
    public void setupFailsWithoutABillingService() throws Exception {
        IabHelper helper = setUp(false);
        AtomicReference<IabResult> result = new AtomicReference<>();
        helper.queryInventoryAsync(Arrays.asList(LicenseUtil.getSkuAllDevicesYearly()), (r, inventory) -> result.set(r));
        // The result is read straight after the call with no looper idle, so after a failed setup
        // the callback has already run with BILLING_UNAVAILABLE inside queryInventoryAsync.
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, result.get().getResponse());
    }
}
