/*
 * startSetup binds the billing service and sets mSetupDone only when it reports subscription
 * support; queryInventoryAsync and launchSubscriptionPurchaseFlow refuse to run before that.
 * Inventory queries run on a new thread and post their result through mHandler to the main thread.
 * A buy flow stores its request code and listener, which handleActivityResult consumes once.
 * dispose unbinds and sets mDisposed, after which connection and inventory callbacks are dropped;
 * result codes are Play's (0 and up) or the helper's (-1000 and below), both described by
 * getResponseDesc.
 */
package com.talretor.securebrowser.vpn.licensing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.talretor.securebrowser.vpn.licensing.models.billing.IabResult;
import com.talretor.securebrowser.vpn.licensing.models.billing.Inventory;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.models.billing.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play billing service (in-app billing API 3) for subscriptions: binds it, checks
 * that subscriptions are supported, queries SKU details and owned purchases, runs the buy flow and
 * reads its result. Purchases that come without a signature are not trusted and left out.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * Play billing codes this class names; the others appear only in RESPONSE_DESC.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * The helper's own codes, all -1000 or lower, which is how getResponseDesc tells them from
     * Play's.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String ITEM_TYPE_SUBS = "subs";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    private static final int API_VERSION = 3;

    /**
     * Entries of the form "code:text" split on '/'; getResponseDesc matches them by their "code:"
     * prefix, so their order does not matter.
     */
    private static final String[] RESPONSE_DESC = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    private static final String[] HELPER_DESC = ("0:OK/-1001:Remote exception during initialization/"
            + "-1002:Bad response received/-1003:Purchase signature verification failed/"
            + "-1004:Send intent failed/-1005:User cancelled/-1006:Unknown purchase response/"
            + "-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available").split("/");

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only after isBillingSupported returned OK; dispose clears it.
     */
    private boolean mSetupDone;
    /**
     * Set by dispose and never cleared.
     */
    private boolean mDisposed;
    /**
     * Request code and listener of the buy flow in progress; a new launch replaces the previous
     * pair, and handleActivityResult clears the listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper so inventory listeners hear on the UI thread whatever thread ran
     * the query.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Activity activity) {
        // Keeps the application context, not the activity, for binding and package names.
        mContext = activity.getApplicationContext();
    }

    public IInAppBillingService getmService() {
        return mService;
    }

    /**
     * Binds the billing service; the listener hears once whether subscriptions can be bought.
     * A service that does not bind, or answers with no usable binder, ends the setup as failed.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Only a successful setup makes a second call throw; after a failed one mSetupDone is
        // still false and the call is not rejected.
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored and the listener never hears.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null for a null binder, which ends setup as billing
                // unavailable.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }
                try {
                    // Asked for the subs type, the only item type this helper handles.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // Set before the success callback so the listener can query or buy right away.
                    mSetupDone = true;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; launchSubscriptionPurchaseFlow checks mService
                // itself and reports billing unavailable while it is null.
                mService = null;
            }
        };
        Intent serviceIntent = new Intent(ACTION_BIND);
        serviceIntent.setPackage(mContext.getPackageName());
        boolean bound;
        try {
            // A SecurityException from binding is treated like a service that did not bind.
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Here the listener hears before startSetup returns, and no connection callback follows.
        if (!bound) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** Unbinds the service; the helper is not usable afterwards. */
    public void dispose() {
        mSetupDone = false;
        // Unbinding a connection that is not bound throws IllegalArgumentException, which is only
        // logged.
        if (mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "billing service was not bound");
            }
        }
        mDisposed = true;
        // A second dispose finds mServiceConn null and skips unbinding.
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Queries, off the UI thread, the details of the given SKUs and the owned subscriptions; the
     * listener hears on the UI thread.
     */
    public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener) {
        // Before setup the listener hears at once, on the calling thread, with a null inventory.
        if (!mSetupDone) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "IAB helper is not set up."), null);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Purchases are read only after the SKU details succeeded; the first failing
                    // code becomes the result's code.
                    int response = querySkuDetails(skus, inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        response = queryPurchases(inventory);
                    }
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mDisposed) {
                            // A failed result always comes with a null inventory, even if some
                            // details were already added.
                            listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                        }
                    }
                });
            }
        }).start();
    }

    private int querySkuDetails(List<String> skus, Inventory inventory) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        // Copied because the Bundle needs an ArrayList.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, query);
        if (details == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // Without a details list the service's code is passed on, except that OK becomes
        // IABHELPER_BAD_RESPONSE; a missing RESPONSE_CODE also yields IABHELPER_BAD_RESPONSE.
        if (!details.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = details.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
            return response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response;
        }
        // A malformed entry throws JSONException, which the caller turns into
        // IABHELPER_BAD_RESPONSE; details of a repeated productId replace the earlier ones.
        for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Reads every page of owned subscriptions; purchases without a signature are skipped. */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // null asks for the first page; later pages use the service's continuation token.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS, continueToken);
            // A null bundle or a missing RESPONSE_CODE counts as a bad response.
            int response = owned == null ? IABHELPER_BAD_RESPONSE : owned.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // When the signature list is shorter than the data list, the extra purchases get
                // no signature and are skipped.
                String signature = i < signatures.size() ? signatures.get(i) : null;
                if (isSigned(data.get(i), signature)) {
                    // Inventory keys purchases by SKU, so a later purchase of the same SKU
                    // replaces an earlier one.
                    inventory.addPurchase(new Purchase(ITEM_TYPE_SUBS, data.get(i), signature));
                }
            }
            // A null or empty token ends the loop.
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private static boolean isSigned(String data, String signature) {
        // Fails when either the purchase JSON or its signature is null or empty.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase signature verification failed: missing data.");
            return false;
        }
        return true;
    }

    /**
     * Starts the Play buy flow of a subscription SKU; the result comes back through the activity's
     * onActivityResult, which must hand it to {@link #handleActivityResult}.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String developerPayload) {
        // Also requires mService, which onServiceDisconnected sets to null.
        if (!mSetupDone || mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "IAB helper is not set up."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_SUBS, developerPayload);
            int response = buyIntentBundle == null ? IABHELPER_BAD_RESPONSE
                    : buyIntentBundle.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
            // The PendingIntent is read only when the code is OK.
            PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                    ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
            // E.g. OK without a BUY_INTENT reports IABHELPER_BAD_RESPONSE, while a failing code
            // such as 7 (item already owned) is passed on as it is.
            if (pendingIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                        ? IABHELPER_BAD_RESPONSE : response, "Unable to buy item"), null);
                return;
            }
            // Stored before the flow starts so handleActivityResult can match the result to this
            // listener.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // No fill-in extras and no flag changes: the empty Intent and the three zeros leave
            // the PendingIntent's own values in place.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Reads the buy flow's result; returns false when the request code is not the running flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other request codes, or ones arriving with no flow open, are left to the
        // caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a repeated result for the same code returns false.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        Bundle extras = data.getExtras();
        // A missing RESPONSE_CODE counts as OK, so RESULT_OK alone can lead to the success branch.
        int responseCode = extras == null ? BILLING_RESPONSE_RESULT_OK : extras.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Only RESULT_OK with code OK, present purchase data and signature, and parsable JSON
        // yields a Purchase; every other path reports a null one.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (!isSigned(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed"), null);
                return true;
            }
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(ITEM_TYPE_SUBS, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // RESULT_OK with a failing code passes Play's code on, e.g. 7 for an item already
            // owned.
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // Cancelling maps to the helper's own IABHELPER_USER_CANCELLED, not Play's code 1.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
        return true;
    }

    /** Text of a billing or helper response code. */
    public static String getResponseDesc(int code) {
        // Codes -1000 and below search HELPER_DESC, all others RESPONSE_DESC: -1003 gives
        // "-1003:Purchase signature verification failed", and 42 gives "42:Unknown".
        for (String desc : code <= -1000 ? HELPER_DESC : RESPONSE_DESC) {
            if (desc.startsWith(code + ":")) {
                return desc;
            }
        }
        return code + ":Unknown";
    }
}
