/*
 * Sells the VPN subscription through Play billing, then records the purchase on the app's server,
 * leaving the layout and the choice of SKU to a subclass through five abstract methods. The
 * IabHelper field ties the steps together. It is built in onCreate and used by the inventory
 * query, onBuyClick and onActivityResult. onDestroy disposes of it and sets it to null, so any
 * step that runs later checks for null first. Server outcomes are moved to the UI thread and
 * passed on only while NativeHelper still accepts the activity.
 */
package com.talretor.securebrowser.vpn.ui.iab;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.utils.NetworkConnectionManager;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.vpn_helper.TempPurchaseHelper;
import com.talretor.securebrowser.jobScheduler.ScheduleHitConfig;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.eventbus.SubscriptionUpdated;
import com.talretor.securebrowser.vpn.licensing.models.billing.IabResult;
import com.talretor.securebrowser.vpn.licensing.models.billing.Inventory;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.models.billing.SkuDetails;
import com.talretor.securebrowser.vpn.licensing.utils.IabHelper;
import com.talretor.securebrowser.vpn.licensing.utils.SubscriptionVPN;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.ui.main.VpnApisHelper;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import java.util.List;

/**
 * Base of the VPN purchase screen. onCreate lets the screen build its views (initializeViews),
 * then sets up Play billing and queries the inventory of getSkuList(): the screen hears
 * onInventoryAvailable and onPriceAvailable (null when billing or the query failed). onBuyClick
 * runs the Play buy flow for getSelectedProductSku(); a bought subscription is checked with Google
 * and created on the server (retried by a job when the network fails), and the screen hears the
 * outcome through backUpdated. A buy flow that does not complete changes nothing.
 */
public abstract class UpgradeActivity extends AppCompatActivity {
    private static final String TAG = UpgradeActivity.class.getSimpleName();
    /**
     * Request code of the buy flow; Play's answer comes back through onActivityResult with this
     * code, where it is offered to IabHelper first.
     */
    private static final int RC_PURCHASE = 10111;

    private IabHelper mHelper;
    private String googleEmail;

    /**
     * Set once Play reports a completed purchase, before the server has accepted it, and never
     * reset here.
     */
    public boolean isPurchaseSuccess;
    public Inventory mInventory;
    public SubscriptionVPN subscriptionVPN;
    /** Months of the chosen subscription; subscriptionType 0 monthly, 1 yearly (shown first). */
    public int runtime = 12;
    public int subscriptionType = 1;
    public int deviceType = 1;
    public boolean seenOtherOffer;

    /**
     * The SKUs the inventory query asks about; read once, only after billing setup succeeds.
     */
    public abstract List<String> getSkuList();

    /**
     * Receives null when setup fails, the query fails or the activity is finishing, so
     * implementations must accept null.
     */
    public abstract void onPriceAvailable(SkuDetails skuDetails);

    /**
     * Read at two points: after the inventory query to pick the price shown, and on each buy click
     * to pick what is bought.
     */
    public abstract String getSelectedProductSku();

    /**
     * Called before billing setup starts, so the views exist before any price callback arrives.
     */
    public abstract void initializeViews();

    /**
     * Gets the server outcome, always on the UI thread.
     */
    protected abstract void backUpdated(boolean success, String msg);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initializeViews();
        mHelper = new IabHelper(this);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Logger.logI(TAG, "billing setup: " + result);
                // The null check covers onDestroy having run before setup finished.
                if (!result.isSuccess() || mHelper == null) {
                    onPriceAvailable(null);
                    return;
                }
                mHelper.queryInventoryAsync(getSkuList(), new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // A result that arrives while the activity is closing reports no price and
                        // leaves the stored inventory untouched.
                        if (result.isFailure() || isFinishing()) {
                            onPriceAvailable(null);
                            return;
                        }
                        // The inventory is stored first, so onPriceAvailable implementations can
                        // already read mInventory.
                        onInventoryAvailable(inventory);
                        onPriceAvailable(inventory.getSkuDetails(getSelectedProductSku()));
                    }
                });
            }
        });
    }

    /** Keeps the inventory; a restored purchase no longer owned loses its local token. */
    protected void onInventoryAvailable(Inventory inventory) {
        mInventory = inventory;
        TempPurchaseHelper.getInstance().updateTempPur(inventory);
    }

    /** The Google account e-mail when known (see updateGoogleEmail), else empty. */
    protected String getDeveloperPayload() {
        // Empty until updateGoogleEmail has found an account; the payload is read when the buy
        // flow launches, so the e-mail must be looked up before onBuyClick to be included.
        return googleEmail == null ? "" : googleEmail;
    }

    /** Reads the device's Google account e-mail; needs the accounts permission. */
    public void updateGoogleEmail() {
        try {
            // With several Google accounts the first one listed is used; with none, googleEmail
            // keeps its earlier value.
            Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
            if (accounts.length > 0) {
                googleEmail = accounts[0].name;
            }
        } catch (SecurityException e) {
            // Without the permission googleEmail stays as it was, null if it was never set.
            Logger.logE(TAG, "no access to accounts");
        }
    }

    /** True, after telling the user, when there is no network. */
    public boolean showNoNetworkDialogIfNoConnectivity() {
        // With no network but an activity that checkActivity rejects, no dialog shows and false is
        // returned, so onBuyClick goes on to the buy flow.
        if (!NetworkConnectionManager.hasNetworkConnectivity(this) && NativeHelper.getInstnace().checkActivity(this)) {
            new AppEndDialogueBuilder(this).setMessage(getString(R.string.network_message)).show();
            return true;
        }
        return false;
    }

    /** Starts the Play buy flow for the selected SKU. */
    public void onBuyClick() {
        // mHelper is null after onDestroy, and then no buy flow starts.
        if (showNoNetworkDialogIfNoConnectivity() || mHelper == null) {
            return;
        }
        mHelper.launchSubscriptionPurchaseFlow(this, getSelectedProductSku(), RC_PURCHASE,
                new IabHelper.OnIabPurchaseFinishedListener() {
                    @Override
                    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                        Logger.logI(TAG, "purchase finished: " + result);
                        if (result.isFailure() || purchase == null) {
                            // A user cancel stays silent; other failures show the not-completed
                            // toast and change no state.
                            if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                                Toast.makeText(UpgradeActivity.this, R.string.upgrade_purchase_not_completed, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        // The flag reflects the Play purchase whatever the server later answers.
                        isPurchaseSuccess = true;
                        updateServer(purchase);
                    }
                }, getDeveloperPayload());
    }

    private void updateServer(final Purchase purchase) {
        // The user name is read once and captured, so a scheduled retry carries the same user as
        // the failed request.
        final String userName = AuthenticationHelper.getInstnace().getUserName(this);
        SubscriptionHelper.getInstance().createSubs(getApplicationContext(), purchase, userName, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject jsonObject) {
                // Other listeners hear of the new subscription and the licence is refreshed before
                // the screen is told.
                EventBus.getDefault().post(new SubscriptionUpdated());
                VpnApisHelper.Companion.getInstance().updateLicence(true, true, getApplicationContext());
                reportUpdate(true, getString(R.string.upgrade_purchase_updated));
            }

            @Override
            public void executeOnError(VolleyError error) {
                Logger.logE(TAG, WebUtility.getMessage(error));
                // Only connectivity failures (network, no connection, timeout) schedule a retry of
                // the purchase; any other server error goes straight to the user as a message,
                // with no retry.
                if (error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError) {
                    ScheduleHitConfig.getInstance().schedulePurchase(purchase, userName);
                    reportUpdate(false, getString(R.string.upgrade_purchase_retry));
                } else {
                    reportUpdate(false, WebUtility.errorMessageForUser(error));
                }
            }
        });
    }

    private void reportUpdate(final boolean success, final String msg) {
        // Posting to the UI thread means backUpdated always runs there, whatever thread the
        // listener was called on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If NativeHelper no longer accepts this activity, the outcome is dropped.
                if (NativeHelper.getInstnace().checkActivity(UpgradeActivity.this)) {
                    backUpdated(success, msg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes IabHelper does not claim, and every result after dispose, go to the normal
        // handling.
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            // Nulling the field after dispose makes pending callbacks and later clicks see that
            // billing is gone.
            mHelper.dispose();
            mHelper = null;
        }
    }
}
