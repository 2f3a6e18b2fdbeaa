/*
 * Connects to the in-app billing service when created and reports subscription state to subclasses
 * through two overridable hooks. onCreate binds the service and registers a purchases-updated
 * receiver. The connection callback starts querySkus on a worker thread, which reads SKU details
 * and owned subscriptions, builds SkuModel rows, stores them globally and updates the saved
 * purchase flag. onActivityResult handles returns from the buy flow, and onDestroy undoes the
 * receiver and the binding. mService is shared by the connection callback, the query thread and
 * getIInAppBillingService, and is null whenever no connection is live.
 */
package com.talretor.securebrowser.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;
import com.talretor.securebrowser.AppLog;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.SkuModel;
import com.talretor.securebrowser.util.IabBroadcastReceiver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Billing base of the browser screen (safe-scan subscriptions). It binds the Play billing service,
 * queries the monthly and yearly SKUs with the owned purchases into GlobalVariables.responseList
 * and then calls serviceResult, or serviceError when billing cannot answer: one of them always
 * follows a query. Buy-flow results (request codes 10001 monthly, 10002 yearly) set the safe-scan
 * purchase flag and tell the purchase screen.
 */
public abstract class AppPurchaseActivity extends AppCompatActivity {

    private static final String TAG = AppPurchaseActivity.class.getSimpleName();
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * The buy flow must be started with these codes. onActivityResult ignores any other code, and
     * the monthly code picks the monthly key in the result bundle.
     */
    private static final int REQUEST_MONTHLY = 10001;
    private static final int REQUEST_YEARLY = 10002;

    /** Why the SKU query gave no list. */
    public enum Error {
        SERVICE_UNAVAILABLE,
        QUERY_FAILED
    }

    private IInAppBillingService mService;
    private boolean mBound;
    private IabBroadcastReceiver mBroadcastReceiver;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // asInterface gives null for a null binder. That is reported as unavailable, and no
            // query starts.
            if (mService == null) {
                serviceError(Error.SERVICE_UNAVAILABLE);
                return;
            }
            querySkus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared on disconnect, so getIInAppBillingService returns null until the service
            // connects again.
            mService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(getPackageName());
        try {
            // bindService returns false when no service matches the intent. That case and a
            // SecurityException both leave mBound false, so onDestroy does not unbind.
            mBound = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        if (!mBound) {
            // posted: the subclass binds its views after this onCreate returns
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    serviceError(Error.SERVICE_UNAVAILABLE);
                }
            });
        }
        mBroadcastReceiver = new IabBroadcastReceiver(new IabBroadcastReceiver.IabBroadcastListener() {
            @Override
            public void receivedBroadcast() {
                // When the store announces changed purchases, the tab in front is told, if there
                // is one.
                if (GlobalVariables.getInstnace().currentHomeFragment != null) {
                    GlobalVariables.getInstnace().currentHomeFragment.receivedBroadcast();
                }
            }
        });
        if (Build.VERSION.SDK_INT >= 33) {
            // sent by the Play Store, another app
            registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
        }
    }

    public IInAppBillingService getIInAppBillingService() {
        return mService;
    }

    /**
     * Off the UI thread: SKU details of the two browser SKUs, then the owned subscriptions. The
     * purchase flag follows what Play reports as owned.
     */
    private void querySkus() {
        // The service is captured before the thread starts, so a later disconnect does not change
        // the reference the thread uses.
        final IInAppBillingService service = mService;
        final String packageName = getPackageName();
        final ArrayList<String> skus = new ArrayList<>();
        skus.add(getString(R.string.app_purchase_key_monthly));
        skus.add(getString(R.string.app_purchase_key_yearly));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    // These are billing API version 3 calls for subscriptions ("subs"). They block
                    // on the binder, which is why they run off the UI thread.
                    Bundle details = service.getSkuDetails(3, packageName, "subs", query);
                    Bundle owned = service.getPurchases(3, packageName, "subs", null);
                    // A missing bundle, a non-zero response code or a missing details list counts
                    // as a failed query, and no partial list is stored.
                    if (details == null || details.getInt("RESPONSE_CODE", -1) != 0
                            || details.getStringArrayList("DETAILS_LIST") == null
                            || owned == null || owned.getInt("RESPONSE_CODE", -1) != 0) {
                        serviceError(Error.QUERY_FAILED);
                        return;
                    }
                    HashMap<String, String> ownedStates = readOwned(owned);
                    ArrayList<SkuModel> list = new ArrayList<>();
                    for (String json : details.getStringArrayList("DETAILS_LIST")) {
                        // Each details entry is JSON. Its productId looks up the owned state, and
                        // an SKU that is not owned gets an empty state string.
                        String sku = new JSONObject(json).getString("productId");
                        String state = ownedStates.get(sku);
                        list.add(new SkuModel(sku, state == null ? "" : state));
                    }
                    GlobalVariables.getInstnace().responseList = list;
                    // The flag is true when either SKU is owned with state "0", the purchased
                    // state. Otherwise it is written as false, so a subscription no longer owned
                    // clears it.
                    UserPref.getInstance().setSafeSearchPurchase("0".equals(ownedStates.get(skus.get(0)))
                            || "0".equals(ownedStates.get(skus.get(1))));
                    // Both hooks are called on this worker thread, not on the main thread.
                    serviceResult(list);
                } catch (Exception e) {
                    AppLog.printLog(TAG, "SKU query failed " + e.getMessage());
                    serviceError(Error.QUERY_FAILED);
                }
            }
        }).start();
    }

    /** SKU to purchase state of the owned subscriptions that carry a signature. */
    private static HashMap<String, String> readOwned(Bundle owned) throws org.json.JSONException {
        HashMap<String, String> states = new HashMap<>();
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The data and signature lists are walked in parallel up to the shorter one, and a null
        // list leaves the map empty.
        for (int i = 0; data != null && signatures != null && i < data.size() && i < signatures.size(); i++) {
            if (!TextUtils.isEmpty(signatures.get(i))) {
                JSONObject purchase = new JSONObject(data.get(i));
                // A later entry with the same productId replaces the earlier one.
                states.put(purchase.getString("productId"), String.valueOf(purchase.optInt("purchaseState")));
            }
        }
        return states;
    }

    /**
     * Does nothing by default; a subclass overrides it to use the SKU list.
     */
    protected void serviceResult(ArrayList<SkuModel> list) {
    }

    protected void serviceError(Error error) {
        AppLog.printLog(TAG, "billing unavailable: " + error);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode != REQUEST_MONTHLY && requestCode != REQUEST_YEARLY) || data == null) {
            return;
        }
        // An absent RESPONSE_CODE reads as 0, the billing OK code. Then only a non-OK result or an
        // empty purchase or signature keeps the flag from being set.
        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != RESULT_OK || responseCode != 0 || TextUtils.isEmpty(purchaseData)
                || TextUtils.isEmpty(signature)) {
            AppLog.printLog(TAG, "purchase not completed, response " + responseCode);
            return;
        }
        UserPref.getInstance().setSafeSearchPurchase(true);
        Bundle bundle = new Bundle();
        // The bundle carries one true flag naming the plan bought. It goes to local broadcast
        // receivers and, if present, straight to the purchase screen.
        bundle.putBoolean(requestCode == REQUEST_MONTHLY ? "IKEY_AppPurchase_Monthly" : "IKEY_AppPurchase_Yearly", true);
        Intent success = new Intent("LBCAST_AppPurchase_Success");
        success.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(success);
        if (GlobalVariables.getInstnace().appPurchaseFragment != null) {
            GlobalVariables.getInstnace().appPurchaseFragment.updateUiAfterPerchase(bundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered whenever it was created, and the binding is released only
        // if bindService succeeded.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mBound) {
            unbindService(mServiceConn);
            mBound = false;
        }
        mService = null;
    }
}
