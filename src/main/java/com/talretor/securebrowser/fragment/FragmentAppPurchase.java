/*
 * Shows the subscription purchase screen: a title with the free scan count filled in, a list of
 * bullet lines, and a monthly and a yearly plan button. The text comes from PlistHelper, and the
 * button states come from the SKU list held in GlobalVariables. Tapping a button asks the bound
 * billing service for a buy intent and launches it for a result. A purchase success can reach the
 * screen as a local broadcast, heard only between onResume and onPause, or through
 * updateUiAfterPerchase, which also makes the next onResume pop the fragment.
 */
package com.talretor.securebrowser.fragment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talretor.securebrowser.AppLog;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.model.SkuModel;

import java.util.ArrayList;

public class FragmentAppPurchase extends ParentFragment implements View.OnClickListener{

    /**
     * Root view inflated in onCreateView; setDefaults, the broadcast receiver and
     * updateUiAfterPerchase all look up buttons through it, so they need onCreateView to have run
     * first.
     */
    private View parentView;
    private LinearLayout lyt_bullet_txt_layout, llButtons;
    private TextView txt_app_purchase_title;
    private Button btn_app_purchase_monthly, btn_app_purchase_yearly;
    /**
     * Set by updateUiAfterPerchase once a monthly or yearly purchase is reported; the next
     * onResume then pops this fragment. Nothing here resets it to false.
     */
    private boolean shouldPopBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the custom layout/view
        parentView = inflater.inflate(R.layout.layout_app_purchase,container,false);

        // Only wires click listeners here; text and button states wait for onActivityCreated,
        // because setDefaults uses getActivity() for inflation and UI-thread posting.
        setReferences(parentView);


        return parentView;
    }

    private void setReferences(View parentView) {
        llButtons = parentView.findViewById(R.id.app_purchase_button_layout);
        btn_app_purchase_monthly = parentView.findViewById(R.id.btn_app_purchase_monthly);
        btn_app_purchase_yearly = parentView.findViewById(R.id.btn_app_purchase_yearly);

        // Both buttons share this fragment as listener; onClick tells them apart by view id.
        btn_app_purchase_monthly.setOnClickListener(this);
        btn_app_purchase_yearly.setOnClickListener(this);



    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Filled in here rather than in onCreateView so the host activity is attached; parentView
        // is the view inflated earlier.
        setDefaults(parentView);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }


    private void setDefaults(View parentView) {
        // Runs title, then bullets, then button states; each step reads its own data source and
        // none depends on another.
        setDialogTitle(parentView);
        setLayoutContents(parentView);
        setAppPurchaseButtons();
    }

    private void setDialogTitle(View parentView){
        // Every "%d" in the configured title becomes the free privacy scan count, then outer
        // whitespace is trimmed: " Get %d free scans " with a count of 3 gives "Get 3 free scans".
        String title = PlistHelper.getInstance().getInAppTitle().replace("%d", String.valueOf(PlistHelper.getInstance().getInAppPurchase().getFreeprivacyscan())).trim();
        txt_app_purchase_title = parentView.findViewById(R.id.txt_app_purchase_title);
        txt_app_purchase_title.setText(title);
    }



    private void setLayoutContents(View parentView) {

        ArrayList<String> arrayList = PlistHelper.getInstance().getInAppButtetPoints();

        // A null or empty bullet list leaves whatever the layout already holds untouched.
        if(arrayList != null && arrayList.size() > 0) {
            //Clear all previous views
            lyt_bullet_txt_layout = parentView.findViewById(R.id.lyt_bullet_txt_layout);
            // Cleared first so calling this again replaces the bullets instead of appending a
            // second copy.
            lyt_bullet_txt_layout.removeAllViews();

            for (int i = 0; i < arrayList.size(); i++) {
                TextView txt_bullet_detail;
                // A failure on one bullet is logged and that bullet skipped; later bullets are
                // still added.
                try {
                    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View playerView = inflater.inflate(R.layout.app_purchase_child_text, null);
                    txt_bullet_detail = playerView.findViewById(R.id.txt_bullet_detail);
                    txt_bullet_detail.setText(arrayList.get(i).trim());
                    lyt_bullet_txt_layout.addView(txt_bullet_detail);
                } catch (Exception ex) {
                    AppLog.printLog(ex.getMessage());
                }

            }
        }
    }

    /**
     * Matches each SKU id case-insensitively against the monthly and yearly key strings; entries
     * for any other SKU are ignored. A purchase state of "0" shows the renew text, dims the button
     * to half opacity and makes it unclickable; any other state restores full opacity, the charge
     * text and clickability. Updates are posted with runOnUiThread in list order, so if the same
     * SKU appears twice the later entry wins.
     */
    private void  setAppPurchaseButtons(){

        ArrayList<SkuModel> model = GlobalVariables.getInstnace().responseList;
        // With no SKU list yet, the buttons keep the layout's default text and state.
        if (model == null) return;

        for (final  SkuModel skuModel : model){

            if (skuModel.getSku().equalsIgnoreCase(getString(R.string.app_purchase_key_monthly))){

                if (skuModel.getPurchaseState().equalsIgnoreCase("0")){
                    final Button monthly = parentView.findViewById(R.id.btn_app_purchase_monthly);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monthly.setText(getString(R.string.renew_monthly));
                            monthly.setAlpha(0.5f);
                            monthly.setClickable(false);
                        }
                    });

                }else {
                    final Button monthly = parentView.findViewById(R.id.btn_app_purchase_monthly);

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monthly.setText(getString(R.string.monthly_charge));
                            monthly.setAlpha(1.0f);
                            monthly.setClickable(true);
                        }
                    });



                }

            }

            else if (skuModel.getSku().equalsIgnoreCase(getString(R.string.app_purchase_key_yearly))){

                AppLog.printLog("******yearly purchase status "+skuModel.getPurchaseState());
                if (skuModel.getPurchaseState().equalsIgnoreCase("0")){
                    final Button monthly = parentView.findViewById(R.id.btn_app_purchase_yearly);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monthly.setText(getString(R.string.renew_yearly));
                            monthly.setAlpha(0.5f);
                            monthly.setClickable(false);
                        }
                    });
                }else {
                    final Button monthly = parentView.findViewById(R.id.btn_app_purchase_yearly);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            monthly.setText(getString(R.string.yearly_charges));
                            monthly.setAlpha(1.0f);
                            monthly.setClickable(true);
                        }
                    });

                }
            }

        }

    }

    @Override
    public void onClick(View v) {

        // Each plan gets its own request code, 10001 for monthly and 10002 for yearly, which comes
        // back with the activity result of the purchase flow.
        switch (v.getId()){
            case R.id.btn_app_purchase_monthly:
                callAppPurchase(getString(R.string.app_purchase_key_monthly), 10001);
                break;
            case R.id.btn_app_purchase_yearly:
                callAppPurchase(getString(R.string.app_purchase_key_yearly), 10002);
                break;
        }
    }



    private void callAppPurchase(String sku, int reqCode) {

        // Does nothing when no billing service is bound or the activity check fails.
        if (getIInAppBillingService() == null) return;
        if (!NativeHelper.getInstnace().checkActivity(getActivity())) return;
        Bundle buyIntentBundle = null;
        try {
            // Asks billing API version 3 for a subscription ("subs") purchase of this SKU for this
            // app's package.
            buyIntentBundle = getIInAppBillingService().getBuyIntent(3, getActivity().getPackageName(),
                    sku, "subs", "");
            // RESPONSE_CODE 0 (BILLING_RESPONSE_RESULT_OK) means the flow goes on to look for
            // BUY_INTENT.
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == 0) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // A non-zero response, a missing BUY_INTENT or a null sender ends the call without
                // launching anything.
                if (pendingIntent == null) return;
                // Started on the host activity, so the result arrives there with reqCode; the
                // three zeros set no flag mask, flag values or extra flags.
                if (pendingIntent.getIntentSender() != null)
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), reqCode, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
            }

        } catch (RemoteException e) {
            AppLog.printLog("billing crash",e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            AppLog.printLog("billing crash",e.getMessage());
        }
        catch (Exception e){
            AppLog.printLog("billing crash",e.getMessage());
        }

    }

    /**
     * Handles the LBCAST_AppPurchase_Success local broadcast. Only the button text changes to
     * renew; alpha and clickability stay as they were. The monthly flag is checked first, so an
     * intent carrying both flags updates only the monthly button.
     */
    private BroadcastReceiver appPurchase = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            // Guards against a broadcast arriving before onCreateView has inflated the view.
            if (parentView == null) return;

            if (intent.getBooleanExtra("IKEY_AppPurchase_Monthly", false)){
                Button button = parentView.findViewById(R.id.btn_app_purchase_monthly);
                button.setText(getString(R.string.renew_monthly));
            }else if (intent.getBooleanExtra("IKEY_AppPurchase_Yearly", false)){
                Button button = parentView.findViewById(R.id.btn_app_purchase_yearly);
                button.setText(getString(R.string.renew_yearly));
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Publishes this instance in the shared GlobalVariables field so updateUiAfterPerchase can
        // be reached through it.
        GlobalVariables.getInstnace().appPurchaseFragment = this;

        // Registered on every resume and unregistered in onPause, so broadcasts are heard only
        // while this fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(appPurchase,
                new IntentFilter("LBCAST_AppPurchase_Success"));

        // A purchase reported through updateUiAfterPerchase closes the screen at the next resume,
        // after the receiver has been registered.
        if (shouldPopBack) popCurrentFragment();
    }



    /**
     * Same text change as the receiver but driven by a direct call; the bundle must be non-null
     * and parentView set. Missing keys read as false, so a bundle with neither flag changes
     * nothing and leaves shouldPopBack as it was.
     */
    public void updateUiAfterPerchase(Bundle bundle){
        if (bundle.getBoolean("IKEY_AppPurchase_Monthly")){
            Button button = parentView.findViewById(R.id.btn_app_purchase_monthly);
            button.setText(getString(R.string.renew_monthly));
            shouldPopBack = true;
        }else if (bundle.getBoolean("IKEY_AppPurchase_Yearly")){
            Button button = parentView.findViewById(R.id.btn_app_purchase_yearly);
            button.setText(getString(R.string.renew_yearly));
            shouldPopBack = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume; the same receiver instance is used both times.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(appPurchase);
    }

    public void onClickBack() {
        popCurrentFragment();
    }
}
