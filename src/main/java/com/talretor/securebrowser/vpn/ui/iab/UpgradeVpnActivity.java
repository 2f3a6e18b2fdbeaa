/*
 * Shows the VPN subscription screen: a two-column grid of plan buttons, terms and privacy links, a
 * promo-code link and a restore action, and starts the base class's purchase flow for the chosen
 * plan. Plans come from the launching intent's SKU array or from a built-in yearly and monthly
 * pair with fixed default prices. The same upgradedPurchaseList object is held by the adapter, so
 * updatePrice, run once the inventory exists, rewrites the models in place and refreshes the grid.
 * selectedSku starts on the first plan, moves to a yearly one if present and follows taps; a buy
 * tap goes straight to billing for a registered account, otherwise through login and back via
 * onActivityResult. Intent extras also switch a discounted layout and a one-time message dialog or
 * redeem dialog.
 */
package com.talretor.securebrowser.vpn.ui.iab;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.NormaWebviewActivity;
import com.talretor.securebrowser.custom_exceptions.EventsListHelper;
import com.talretor.securebrowser.helpers.GlobalVariables;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ToastHelper;
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.helpers.vpn_helper.TempPurchaseHelper;
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.eventbus.SubscriptionUpdated;
import com.talretor.securebrowser.vpn.licensing.models.billing.Inventory;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.models.billing.SkuDetails;
import com.talretor.securebrowser.vpn.licensing.utils.SubscriptionVPN;
import com.talretor.securebrowser.vpn.ui.authentication.SetupAccountActivity;
import com.talretor.securebrowser.vpn.ui.main.MenuDrawerFragment;
import com.talretor.securebrowser.vpn.util.TrafficController;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class UpgradeVpnActivity extends UpgradeActivity {
    public final static String TAG = UpgradeVpnActivity.class.getSimpleName();

    /**
     * Request code checked in onRequestPermissionsResult; a grant for it reruns the buy flow.
     */
    public final static int REQ_CODE_ACCOUNTS = 75;
    /**
     * Promotion id reported with the leave event in onBackPressed; stays 0 unless a discounted
     * intent supplies one.
     */
    private Integer currentPromoId = 0;

    /**
     * Set on the first showTrialMsg run that finds a trialmsg extra, so that branch runs at most
     * once per activity instance.
     */
    private boolean isTrialMsgShowed = false;

    private UpgradeAdapter upgradeAdapter;

    private TrafficController trafficController;

    /**
     * Plan models shown in the grid; the adapter keeps this same object when it is non-empty, so
     * in-place edits here reach the screen after notifyDataSetChanged.
     */
    private ArrayList<UpgradeBtnModel> upgradedPurchaseList = new ArrayList();
    Boolean shouldRestore = true;

    TextView tvTitle;
    LinearLayout ll_monthly;
    TextView tv_click_here_if_have_promotional_code;

    TextView tv_seven_day_back_guarantee;

    LottieAnimationView lottiegreatprice;

    TextView tv_seven_day_back_guarantee_2;


    LinearLayout ll_annually;

    TextView tv_restore;

    /**
     * Loading overlay toggled by showProgress and hideProgress, which check it for null first.
     */
    ViewGroup vg_loader;

    /**
     * Request code for the login screen started by processBuyClick; onActivityResult resumes the
     * purchase only for this code with RESULT_OK.
     */
    public static final int REQUEST_LOGIN = 21315;

    /**
     * Set by checkIfDiscountedView; each newly created list item hides its struck-through original
     * price while this is false.
     */
    private boolean isDiscounted = false;

    /**
     * SKU returned by getSelectedProductSku: the first plan, then a yearly one if any, then
     * whichever grid item the user taps.
     */
    private String selectedSku;

    /**
     * Supplies twelve SKUs from LicenseUtil (all-devices and this-device monthly and yearly, plus
     * the numbered all-devices variants) as a fixed-size list, so entries can be replaced but not
     * added or removed.
     */
    @Override
    public List<String> getSkuList() {
        Logger.logI(TAG, "getSkuList");

        return Arrays.asList(LicenseUtil.getSkuAllDevicesMonthly(),
                LicenseUtil.getSkuAllDevicesYearly(),
                LicenseUtil.getSkuThisDevicesMonthly(),
                LicenseUtil.getSkuThisDevicesYearly(),
                LicenseUtil.getSkuAllDevicesYearly25(),
                LicenseUtil.getSkuAllDevicesYearly33(),
                LicenseUtil.getSkuAllDevicesYearly50(),
                LicenseUtil.getSkuAllDevicesYearly75(),
                LicenseUtil.getSkuAllDevicesMonthly25(),
                LicenseUtil.getSkuAllDevicesMonthly33(),
                LicenseUtil.getSkuAllDevicesMonthly50(),
                LicenseUtil.getSkuAllDevicesMonthly75()
        );
    }

    /**
     * Reacts only to missing details, by showing the no-network dialog when offline; displayed
     * prices come from the inventory in updatePrice instead.
     */
    @Override
    public void onPriceAvailable(SkuDetails skuDetails) {
        Logger.logI(TAG, "onPriceAvailable");


        if (skuDetails == null) {
            showNoNetworkDialogIfNoConnectivity();
        }
    }

    /**
     * Called after the inventory arrives, at the start of updatePrice, from each setPrice and by
     * the 2-second timer in getSortedUpgradeList.
     */
    private void hideProgress() {
        if (vg_loader != null) {
            vg_loader.setVisibility(View.GONE);
        }

    }

    private void showProgress() {
        if (vg_loader != null) {
            vg_loader.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Styles the header, wires the back row and builds the plan grid; onResume calls it only while
     * upgradeAdapter is null, so the grid and the initial selection are built once per instance.
     */
    private void setDefaults() {
        tvTitle.setTypeface(null, Typeface.BOLD);

        ((ImageView) (findViewById(R.id.iv_backButton))).setColorFilter(ResourceHelper.getInstance().getColor(R.color.white));
        findViewById(R.id.tv_title).setVisibility(View.GONE);
        LinearLayout ll_back = findViewById(R.id.ll_back);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logging first keeps the soft back path in the event list, then it shares the
                // normal back handling (leave tracking and exit animation).
                addToEvents("softBackPressed", "");
                onBackPressed();
            }
        });

        // The static monthly and annual rows are hidden and plans are shown by the RecyclerView
        // instead, so the row listeners set in initializeViews cannot be tapped while hidden.
        findViewById(R.id.ll_annually).setVisibility(View.GONE);
        findViewById(R.id.ll_monthly).setVisibility(View.GONE);

        RecyclerView rv_purchase_btns = findViewById(R.id.rv_purchase_btns);

        // The adapter receives the shared plan list itself, so later price updates appear without
        // building a new adapter.
        upgradeAdapter = new UpgradeAdapter(this, getSortedUpgradeList());
        // Two columns, so the default yearly and monthly plans sit side by side.
        rv_purchase_btns.setLayoutManager(new GridLayoutManager(this, 2));

        rv_purchase_btns.setAdapter(upgradeAdapter);

    }

    /**
     * Builds the plan list and puts a yearly plan first, selected. The loop keeps the last SKU
     * containing "year", so [monthly, yearly] becomes [yearly (selected), monthly] and selectedSku
     * becomes the yearly SKU. With no yearly SKU the order is unchanged, nothing is marked
     * selected and selectedSku stays on the first plan.
     */
    private ArrayList<UpgradeBtnModel> getSortedUpgradeList() {
        // The loader is shown now and hidden after 2000 ms even if no prices have arrived; the
        // inventory callback or setPrice may hide it sooner.
        showProgress();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        }, 2000);
        ArrayList<UpgradeBtnModel> sorteList = getUpgradeList();
        UpgradeBtnModel yearly = null;

        for (UpgradeBtnModel upgradeBtnModel : sorteList) {
            if (upgradeBtnModel.sku.contains("year")) {
                yearly = upgradeBtnModel;
            }
        }

        if (yearly != null) {
            sorteList.remove(yearly);
            sorteList.add(0, yearly);
            yearly.setSelected(true);
            selectedSku = yearly.sku;
        }
        return sorteList;
    }

    /**
     * Refills the shared list in place with the all-devices yearly and monthly plans at fixed
     * prices.
     */
    private ArrayList<UpgradeBtnModel> getDefaultPurchaseList() {
        upgradedPurchaseList.clear();
        UpgradeBtnModel yearlyModel = new UpgradeBtnModel(LicenseUtil.getSkuAllDevicesYearly());

        // new BigDecimal(double) carries the double's full binary expansion, so the setScale(2,
        // HALF_UP) below is what yields exactly 59.99 and 7.99.
        BigDecimal yearlyPrice = new BigDecimal(59.99);
        BigDecimal monthlyPrice = new BigDecimal(7.99);
        BigDecimal yearlyPriceRounded = yearlyPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
        BigDecimal monthlyPriceRounded = monthlyPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
        // With total text "$ 2" and value text "2", setPrice removes the "2" and trims, leaving
        // "$" as the currency. If the model is flagged annual, the title becomes "$5/month" (59.99
        // / 12 = 4.999... under ##.##) and desc becomes "$59.99/year".
        yearlyModel.setPrice(yearlyPriceRounded, "$ 2", "2");

        upgradedPurchaseList.add(yearlyModel);

        UpgradeBtnModel monthlyModel = new UpgradeBtnModel(LicenseUtil.getSkuAllDevicesMonthly());
        // Not annual, so both title and desc become "$7.99/month".
        monthlyModel.setPrice(monthlyPriceRounded, "$ 2", "2");
        upgradedPurchaseList.add(monthlyModel);

        return upgradedPurchaseList;
    }

    /**
     * Picks the plans. When the intent marks a discounted purchase and carries a usable skus
     * array, one model is appended per SKU; a regular intent, a null or empty array, or a single
     * empty string falls back to the defaults. Every branch leaves at least one entry, which the
     * selectedSku line needs.
     */
    @NonNull
    private ArrayList<UpgradeBtnModel> getUpgradeList() {


        Intent parentIntent = getIntent();
        if (parentIntent != null && parentIntent.hasExtra("isDiscountedPurchase")) {
            String[] skus = parentIntent.getStringArrayExtra("skus");
            if (skus == null || skus.length == 0 || (skus.length == 1 && skus[0].equals(""))) {

                upgradedPurchaseList = getDefaultPurchaseList();

            } else {


                // Adds to whatever upgradedPurchaseList already holds; setDefaults runs once per
                // instance, so that is the initial empty list.
                for (String sku : skus) {
                    upgradedPurchaseList.add(new UpgradeBtnModel(sku));
                }
            }
        } else {
            upgradedPurchaseList = getDefaultPurchaseList();
        }

        selectedSku = upgradedPurchaseList.get(0).sku;
        return upgradedPurchaseList;
    }

    /**
     * Shows the promo-code link only when the redeem flag is on; text, colour and the tap handler
     * that opens the redeem dialog are set either way.
     */
    private void setPromotionalCodeClick() {
        if (PlistHelper.getInstance().isEnable_redeem()) {
            tv_click_here_if_have_promotional_code.setVisibility(View.VISIBLE);
        }
        SpannableString content = new SpannableString(getString(R.string.click_here_if_you_have_a_promotional_code));
        // The underline ends at length - 1, leaving the last character plain; a 40-character text
        // is underlined at indices 0 to 38.
        content.setSpan(new UnderlineSpan(), 0, content.length() - 1, 0);
        tv_click_here_if_have_promotional_code.setText(content);
        tv_click_here_if_have_promotional_code.setTextColor(ResourceHelper.getInstance().getColor(R.color.col_desc_w));
        tv_click_here_if_have_promotional_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuDrawerFragment.showRedeemDialog(UpgradeVpnActivity.this);
            }
        });
    }


    /**
     * Builds the terms text with two tappable ranges, the first opening the EULA and the second
     * the privacy page. isCustomized picks the string resource and its fixed offsets, so each
     * range must lie inside that resource's text in every locale or setSpan throws
     * IndexOutOfBoundsException; changing either string means changing these numbers. Both callers
     * pass false.
     */
    private void setBottomMsg(boolean isCustomized) {


        String msgOnClarification = getString(isCustomized ? R.string.cancel_you_subs_new_vpn_screen_msg : R.string.cancel_you_subs_new_vpn_screen_msg_1);
        SpannableString content = new SpannableString(msgOnClarification);
        // Each underline covers the same range as the clickable span set on it below.
        content.setSpan(new UnderlineSpan(), isCustomized ? 319 : 233, isCustomized ? 351 : 265, 0);
        content.setSpan(new UnderlineSpan(), isCustomized ? 355 : 269, isCustomized ? 370 : 284, 0);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Tapping while offline shows the no-network dialog instead of opening the page;
                // the privacy link below behaves the same.
                if (showNoNetworkDialogIfNoConnectivity()) {
                    return;
                }
                gotoEulaUrl();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the link colour applied by super but drops its underline; the separate
                // UnderlineSpan still underlines the range.
                ds.setUnderlineText(false);
            }


        };

        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (showNoNetworkDialogIfNoConnectivity()) {
                    return;
                }
                gotoPrivacyUrl();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }


        };

        content.setSpan(clickableSpan, isCustomized ? 319 : 233, isCustomized ? 351 : 265, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setSpan(clickableSpan2, isCustomized ? 355 : 269, isCustomized ? 370 : 284, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv_privaly_and_eula = findViewById(R.id.tv_privaly_and_eula);
        tv_privaly_and_eula.setText(content);
        // LinkMovementMethod routes taps to the ClickableSpans, without which the links do not
        // respond; the transparent highlight removes the coloured flash on tap.
        tv_privaly_and_eula.setMovementMethod(LinkMovementMethod.getInstance());
        tv_privaly_and_eula.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Opens the in-app web view on the screen chosen by the BKEY_SCREEN extra, here the EULA.
     */
    public void gotoEulaUrl() {
        Intent intent = new Intent(this, NormaWebviewActivity.class);
        intent.putExtra("BKEY_SCREEN", "DKEY_EULA");
        startActivity(intent);
    }

    /**
     * Same web view for the privacy page; a privacy tracking event is recorded before launch.
     */
    public void gotoPrivacyUrl() {
        Intent intent = new Intent(this, NormaWebviewActivity.class);
        intent.putExtra("BKEY_SCREEN", "DKEY_PRIVATE_PRIVACY");
        GoogleTrackers.Companion.setSPrivacy();

        startActivity(intent);
    }


    /**
     * Runs the normal back handling first, then reports leaving with the current promo id unless
     * the base class marked a successful purchase, and plays the slide-back transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (!isPurchaseSuccess) {
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("Promo_ID", currentPromoId.toString());
            LocalyticsTrackers.Companion.setEIAP_Leave(hashMap);

        }
        overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right);
    }

    /**
     * After base setup, shows the intent-driven dialog, applies the slide-in transition and
     * records the purchase screen with both trackers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTrialMsg();

        overridePendingTransition(R.anim.enter_from_right, R.anim.enter_to_left);


        GoogleTrackers.Companion.setSInAppPurchase();
        LocalyticsTrackers.Companion.setEInAppPurchase();


    }


    /**
     * Refreshes runtime and prices once the base class has handled the inventory; updatePrice
     * returns early while mInventory is null.
     */
    @Override
    protected void onInventoryAvailable(Inventory inventory) {
        super.onInventoryAvailable(inventory);
        initSubscriptionSettings();
        hideProgress();
    }

    @Override
    public String getSelectedProductSku() {
        Logger.logI(TAG, "getSelectedProductSku");
        return selectedSku;
    }


    /**
     * Switches between the discounted and the regular layout from intent extras; runs on every
     * onResume, after setDefaults on the first one.
     */
    private void checkIfDiscountedView() {
        Intent parentIntent = getIntent();
        setPromotionalCodeClick();

        if (parentIntent != null && parentIntent.hasExtra("isDiscountedPurchase")) {

            isDiscounted = true;

            // The id extra must be a decimal integer string; a missing or non-numeric value makes
            // parseInt throw NumberFormatException.
            currentPromoId = Integer.parseInt(parentIntent.getStringExtra("isDiscountedPurchaseId"));
            String titleText = parentIntent.getStringExtra("isDiscountedPurchaseTitle");
            String descText = parentIntent.getStringExtra("isDiscountedPurchaseTitle_2");


            // A non-empty second title replaces the guarantee text in a smaller, bold, highlighted
            // style; an empty or missing one hides that line.
            if (!TextUtils.isEmpty(descText)) {
                tv_seven_day_back_guarantee.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._5sdp));
                tv_seven_day_back_guarantee.setText(descText);

                tv_seven_day_back_guarantee.setTypeface(null, Typeface.BOLD);
                tv_seven_day_back_guarantee.setTextColor(ResourceHelper.getInstance().getColor(R.color.discounted_inapp_title));

            } else {
                tv_seven_day_back_guarantee.setVisibility(View.GONE);
            }


            // tv_seven_day_back_guarantee_2 is hidden in both branches; only the main title text
            // and colour depend on the discounted title.
            if (!TextUtils.isEmpty(titleText)) {
                tvTitle.setText(titleText);
                tvTitle.setTextColor(ResourceHelper.getInstance().getColor(R.color.discounted_inapp_title));
                tv_seven_day_back_guarantee_2.setVisibility(View.GONE);
            } else {
                tv_seven_day_back_guarantee_2.setVisibility(View.GONE);
            }

            // Hides the promo-code link for discounted offers, overriding setPromotionalCodeClick,
            // which ran above.
            tv_click_here_if_have_promotional_code.setVisibility(View.GONE);
            setBottomMsg(false);

        } else {
            isDiscounted = false;
            tv_seven_day_back_guarantee_2.setVisibility(View.GONE);
            setBottomMsg(false);
        }
    }

    /**
     * ButterKnife.bind must follow setContentView so the ids exist; everything below reads the
     * bound fields. It ends by computing runtime and pricing, and pricing returns early until the
     * inventory exists.
     */
    @Override
    public void initializeViews() {
        Logger.logI(TAG, "initializeViews");
        setContentView(R.layout.activity_upgrade_vpn_2);
        ButterKnife.bind(this);
        // Cached for the registration check in processBuyClick.
        trafficController = TrafficController.getInstance(getApplicationContext());


        ll_monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting first sets runtime to 1 before onCheckAndBuyClick may start billing
                // with it.
                selectMonthly();

                ll_monthly.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_upgrade_monthly_btn_pressed));
                ll_annually.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_upgrade_monthly_btn_unpressed));
                onCheckAndBuyClick();
            }
        });


        ll_annually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the monthly row, but runtime becomes 12.
                selectYearly();
                ll_annually.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_upgrade_monthly_btn_pressed));
                ll_monthly.setBackground(ResourceHelper.getInstance().getDrawable(R.drawable.bg_upgrade_monthly_btn_unpressed));

                onCheckAndBuyClick();
            }
        });


        tv_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restore();
            }
        });


        initSubscriptionSettings();
    }

    private void onCheckAndBuyClick() {
        addToEvents("onCheckAndBuyClick", "");
        processBuyClick();
    }

    /**
     * A registered account goes straight to billing. Others get a toast and the login screen under
     * REQUEST_LOGIN, and onActivityResult resumes after a successful login; a null
     * trafficController counts as not registered.
     */
    private void processBuyClick() {
        addToEvents("processBuyClick", "");
        if (trafficController != null && trafficController.isRegistered()) {
            startIABOEFlow();
        } else {
            Toast.makeText(UpgradeVpnActivity.this, getString(R.string.log_in_request), Toast.LENGTH_LONG).show();
            SetupAccountActivity.newLoginInstanceForResult(UpgradeVpnActivity.this, REQUEST_LOGIN,
                    "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP");
        }
    }

    @Override
    protected String getDeveloperPayload() {
        return super.getDeveloperPayload();
    }

    /**
     * Looks in the base class's inventory for an existing purchase of a known SKU. If found, its
     * token is stored when it contains "_tempP" and cleared otherwise, the license is saved as
     * paid with traffic limit 0, SubscriptionUpdated is posted, and the screen closes with a
     * confirmation toast. Otherwise only a not-found toast appears.
     */
    private void restore() {
        String promoSku = TempPurchaseHelper.getInstance().getExistingSku(mInventory);
        if (!TextUtils.isEmpty(promoSku)) {
            Purchase purchase = mInventory.getPurchase(promoSku);
            // setTempToken runs before the check, so the token read next is the one it leaves.
            purchase.setTempToken();
            if (purchase.getToken().contains("_tempP")) {
                UserPref.getInstance().setTempPurchaseToken(purchase.getToken());
            } else {
                UserPref.getInstance().setTempPurchaseToken(null);
            }
            TrafficController.getInstance(TalretorVPNApplication.getInstance()).saveLicenseType("paid");
            TrafficController.getInstance(TalretorVPNApplication.getInstance()).saveTrafficLimit(0L);
            EventBus.getDefault().post(new SubscriptionUpdated());
            finish();
            ToastHelper.showToast(getString(R.string.we_detect_purchase_on_your_device), Toast.LENGTH_LONG);
        } else {
            ToastHelper.showToast(getString(R.string.no_subscription_found_on_current_device), Toast.LENGTH_LONG);
        }
    }

    /**
     * The descriptor is built from runtime as last set by updateSubscriptionType; grid taps change
     * selectedSku but not runtime. Control then passes to the base class's onBuyClick.
     */
    private void startIABOEFlow() {
        addToEvents("startIABOEFlow", "");
        subscriptionVPN = new SubscriptionVPN(runtime);
        onBuyClick();
    }

    /**
     * Drops the EventBus subscription on stop; the isRegistered check skips unregistering when
     * this activity is not subscribed.
     */
    @Override
    protected void onStop() {
        addToEvents("onStop", "");
        Logger.logE(TAG, "onStop ");

        super.onStop();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right);
    }

    /**
     * Continues only for a successful return from the login request and a now-registered account;
     * any other result leaves the user on the plan screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logs the returned intent's text, or " empty data " when there is none.
        addToEvents("onActivityResult", "" + (data != null ? data.toString() : " empty data "));
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            if (TrafficController.getInstance(this).isRegistered()) {
                startIABOEFlow();
            }
        }
    }

    /**
     * Sets the base-class plan fields (subscriptionType 0, deviceType 1), records that another
     * offer was seen, and recomputes runtime to 1.
     */
    protected void selectMonthly() {
        addToEvents("selectMonthly", "");
        Logger.logI(TAG, "selectMonthly");
        subscriptionType = 0;
        deviceType = 1;
        seenOtherOffer = true;
        updateSubscriptionType();

    }

    /**
     * Yearly counterpart: subscriptionType 1 makes runtime 12.
     */
    protected void selectYearly() {
        addToEvents("selectYearly", "");
        Logger.logI(TAG, "selectYearly");
        seenOtherOffer = true;
        subscriptionType = 1;
        deviceType = 1;
        updateSubscriptionType();

    }


    /**
     * Records a step under this class's name in the shared events list; called throughout to trace
     * the purchase flow.
     */
    private void addToEvents(String sub, String details) {
        EventsListHelper.Companion.getInstance().add(UpgradeVpnActivity.class.getSimpleName(), sub, details);
    }

    /**
     * Called from initializeViews and again from onInventoryAvailable, so prices are filled once
     * the inventory exists.
     */
    private void initSubscriptionSettings() {
        addToEvents("initSubscriptionSettings", "");
        updateSubscriptionType();
        updatePrice();
    }

    /**
     * Both deviceType branches give the same result: runtime is 1 when subscriptionType is 0 and
     * 12 for any other value, so selectYearly (1) gives 12.
     */
    private void updateSubscriptionType() {
        addToEvents("updateSubscriptionType", "");
        if (deviceType == 1) {
            if (subscriptionType == 0) {
                runtime = 1;
            } else {
                runtime = 12;
            }
        } else {
            if (subscriptionType == 0) {
                runtime = 1;
            } else {
                runtime = 12;
            }
        }
    }


    /**
     * Gives each shared plan model its own price and a reference price, then refreshes the grid. A
     * SKU containing "monthly" is compared with the all-devices monthly SKU and every other SKU
     * with the all-devices yearly one. When a plan is that reference SKU itself (ignoring case),
     * isHaveSamePrice hides its struck-through price. The loader is hidden first, even without
     * inventory.
     */
    private void updatePrice() {
        hideProgress();
        addToEvents("updatePrice", "");
        // Nothing is priced without inventory; onInventoryAvailable calls this again later.
        if (mInventory == null) {
            return;
        } else {

            for (UpgradeBtnModel model : upgradedPurchaseList) {
                SkuDetails details = mInventory.getSkuDetails(model.sku);

                SkuDetails allDevicesDetails;
                if (model.sku.contains("monthly")) {
                    allDevicesDetails = mInventory.getSkuDetails(LicenseUtil.getSkuAllDevicesMonthly());
                } else {
                    allDevicesDetails = mInventory.getSkuDetails(LicenseUtil.getSkuAllDevicesYearly());
                }
                model.setPrice(details.getPriceValueBigD(), details.getPrice(), details.getPriceValue());
                model.setOrignalPrice(allDevicesDetails.getPriceValueBigD(), allDevicesDetails.getPrice(), allDevicesDetails.getPriceValue());
                if (details.getSku().equalsIgnoreCase(allDevicesDetails.getSku())) {
                    model.isHaveSamePrice = true;
                }

            }

            if (upgradeAdapter != null) {
                upgradeAdapter.notifyDataSetChanged();
            }
            return;
        }
    }


    /**
     * Registers this activity as NativeHelper's current one before the base resume. It loads the
     * price animation and plays it one second later, builds the plan grid once, and reapplies the
     * discounted or regular layout on every resume.
     */
    @Override
    protected void onResume() {

        addToEvents("onResume", "");
        NativeHelper.getInstnace().currentAcitvity = this;

        super.onResume();

        lottiegreatprice.setAnimation("best_price.json");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {


                lottiegreatprice.playAnimation();


            }
        }, 1000);

        if (upgradeAdapter == null) {
            setDefaults();
        }

        checkIfDiscountedView();
    }

    /**
     * Acts only when the intent has a trialmsg extra, and only once per instance. With showPopUp
     * present and true, it shows a dialog built from the intent's texts. Otherwise, including when
     * showPopUp is absent, it opens the redeem dialog after one second with the intent's
     * redeem_code.
     */
    private void showTrialMsg() {
        Intent parentIntent = getIntent();

        if (parentIntent != null && parentIntent.hasExtra("trialmsg") && !isTrialMsgShowed) {
            isTrialMsgShowed = true;

            if (parentIntent.hasExtra("showPopUp") && parentIntent.getBooleanExtra("showPopUp", true)) {


                String titleText = parentIntent.getStringExtra("trialmsgTitle");
                AppEndDialogueBuilder talretorDialogBuilder = new AppEndDialogueBuilder(this)
                        .setMessage(parentIntent.getStringExtra("trialmsg"));
                if (!TextUtils.isEmpty(titleText)) {
                    talretorDialogBuilder.setTitle(titleText);
                }
                // A cancel label adds a negative button that closes the screen, and sets both
                // button colours from PlistHelper.
                if (parentIntent.hasExtra("cancelBtn")) {
                    talretorDialogBuilder.setNegativeButton(parentIntent.getStringExtra("cancelBtn"));
                    talretorDialogBuilder.setCustomNegativeBtnColour(PlistHelper.IAPInterestedButtonBg);
                    talretorDialogBuilder.setCustomPositiveBtnColour(PlistHelper.IAPLaterButtonBg);

                    talretorDialogBuilder.setDialogClickListener(new AppEndDialogueBuilder.NegativeClickListener() {
                        @Override
                        public void onNegativeClick() {
                            finish();
                        }
                    });

                }

                // An ok label adds a positive button with its own colour and an empty click
                // handler.
                if (parentIntent.hasExtra("okBtn")) {


                    talretorDialogBuilder.setCustompOkBtnColour(PlistHelper.IAPOKButtonBg);
                    talretorDialogBuilder.setPositiveButton(parentIntent.getStringExtra("okBtn"));
                    talretorDialogBuilder.setDialogClickListener(new AppEndDialogueBuilder.PositiveClickListener() {
                        @Override
                        public void onPositivClick() {
                        }
                    });
                }
                talretorDialogBuilder.show();
            } else {
                // The redeem dialog opens after 1000 ms and reads redeem_code from the intent at
                // that moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MenuDrawerFragment.showRedeemDialog(UpgradeVpnActivity.this, getIntent().getStringExtra("redeem_code"));
                    }
                }, 1000);

            }
        }
    }


    /**
     * Continues the buy flow only when the accounts request code returns with its first result
     * granted; an empty result array counts as refusal. updateGoogleEmail runs before
     * processBuyClick.
     */
    @Override
    public void onRequestPermissionsResult(int reqestCode, String[] permissions, int[] grantResults) {
        addToEvents("onRequestPermissionsResult", "grantResults " + grantResults + " reqestCode " + reqestCode + " permissions " + permissions + "");
        if (REQ_CODE_ACCOUNTS == reqestCode &&
                grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateGoogleEmail();
            processBuyClick();
        }
    }

    /**
     * Whatever success is, it sets the global app-upgraded flag, shows msg and closes the screen.
     */
    @Override
    protected void backUpdated(boolean success, String msg) {
        addToEvents("backUpdated", " success " + success + " msg " + msg);
        GlobalVariables.getInstnace().isAppUpgraded = true;
        NativeHelper.getInstnace().showToast(this, msg, Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Renders one button per plan model. The list it holds is the activity's shared plan list, so
     * selection and price edits made there show after notifyDataSetChanged.
     */
    class UpgradeAdapter extends RecyclerView.Adapter<UpgradeAdapter.UpgradeBtnHolder> {
        private Context context;

        private ArrayList<UpgradeBtnModel> upgradeBtnModelArrayList = new ArrayList<>();

        /**
         * A null or empty list leaves the adapter with its own empty list and no items; otherwise
         * it keeps the caller's list object, not a copy.
         */
        public UpgradeAdapter(Context context, ArrayList<UpgradeBtnModel> sortedList) {
            this.context = context;
            if (sortedList == null || sortedList.size() == 0) {
                upgradeBtnModelArrayList.clear();
            } else {
                this.upgradeBtnModelArrayList = sortedList;
            }
        }

        @Override
        public int getItemCount() {
            return upgradeBtnModelArrayList.size();
        }

        /**
         * Styles each button from its model: pressed background and white text when selected. The
         * spinner is hidden once setPrice has filled the title. The struck-through text first gets
         * orignalPrice and is then overwritten with orignalTotalPrice plus /year or /month, such
         * as "$59.99/year". It is hidden when the plan is its own reference or when PlistHelper
         * asks to show actual prices.
         */
        @Override
        public void onBindViewHolder(@NonNull UpgradeBtnHolder upgradeBtnHolder, final int position) {
            upgradeBtnHolder.view.setBackgroundResource(upgradeBtnModelArrayList.get(position).selected ? R.drawable.bg_upgrade_monthly_btn_pressed : R.drawable.bg_upgrade_monthly_btn_unpressed);
            if (upgradeBtnModelArrayList.get(position).selected) {
                upgradeBtnHolder.tv_purchase_desc.setTextColor(ResourceHelper.getInstance().getColor(R.color.white));
                upgradeBtnHolder.tv_purchase_title_old.setTextColor(ResourceHelper.getInstance().getColor(R.color.white));
            } else {
                upgradeBtnHolder.tv_purchase_desc.setTextColor(ResourceHelper.getInstance().getColor(R.color.col_content_upgrade));
                upgradeBtnHolder.tv_purchase_title_old.setTextColor(ResourceHelper.getInstance().getColor(R.color.col_content_upgrade));

            }
            if (!TextUtils.isEmpty(upgradeBtnModelArrayList.get(position).title)) {
                upgradeBtnHolder.pb_upgrade.setVisibility(View.GONE);
            }
            upgradeBtnHolder.tv_purchase_title_old.setText(upgradeBtnModelArrayList.get(position).orignalPrice);

            upgradeBtnHolder.tv_purchase_title_old.setPaintFlags(upgradeBtnHolder.tv_purchase_title_old.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            upgradeBtnHolder.tv_purchase_desc.setText(upgradeBtnModelArrayList.get(position).desc);
            upgradeBtnHolder.tv_purchase_desc.setTypeface(null, Typeface.BOLD);

            if (upgradeBtnModelArrayList.get(position).isHaveSamePrice) {
                upgradeBtnHolder.tv_purchase_title_old.setVisibility(View.GONE);

            }

            if (PlistHelper.getInstance().isShowActual()) {
                upgradeBtnHolder.tv_purchase_title_old.setVisibility(View.GONE);
            }

            if (upgradeBtnModelArrayList.get(position).annual) {
                upgradeBtnHolder.tv_purchase_title_old.setText((upgradeBtnModelArrayList.get(position).orignalTotalPrice) + "/year");
            } else {
                upgradeBtnHolder.tv_purchase_title_old.setText((upgradeBtnModelArrayList.get(position).orignalTotalPrice) + "/month");

            }

            upgradeBtnHolder.tv_purchase_desc.setText(upgradeBtnModelArrayList.get(position).desc);


            // A tap clears every selection, selects this item, redraws all items, records its SKU
            // and starts the buy flow, using the position captured at bind time.
            upgradeBtnHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    for (UpgradeBtnModel upgradeBtnModel : upgradeBtnModelArrayList) {
                        upgradeBtnModel.setSelected(false);
                    }
                    upgradeBtnModelArrayList.get(position).setSelected(true);
                    notifyDataSetChanged();
                    selectedSku = upgradeBtnModelArrayList.get(position).sku;
                    onCheckAndBuyClick();

                }
            });

        }

        @Override
        public UpgradeBtnHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_purchase_buttons, viewGroup, false);
            return new UpgradeBtnHolder(itemView);
        }

        class UpgradeBtnHolder extends RecyclerView.ViewHolder {

            View view;
            TextView tv_purchase_title_old;
            TextView tv_purchase_desc;
            ProgressBar pb_upgrade;

            public UpgradeBtnHolder(@NonNull View itemView) {
                super(itemView);
                // The tappable card is the item layout's own ll_annually view, not the activity's
                // row with the same id.
                view = itemView.findViewById(R.id.ll_annually);
                pb_upgrade = itemView.findViewById(R.id.pb_upgrade);
                tv_purchase_title_old = itemView.findViewById(R.id.tv_purchase_title_old);
                tv_purchase_desc = itemView.findViewById(R.id.tv_purchase_desc);
                // isDiscounted is read when each holder is created; non-discounted screens hide
                // the original price.
                if (!isDiscounted) {
                    tv_purchase_title_old.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Display data for one plan: title is the per-month price text, desc the full price per
     * period, and the orignal fields the struck-through reference price.
     */
    class UpgradeBtnModel {
        String title;
        String desc;
        Double price;
        String sku;
        boolean selected;
        boolean isHaveSamePrice;

        String orignalPrice;
        String orignalTotalPrice;
        boolean annual;

        public UpgradeBtnModel(String sku) {
            // The stored SKU is LicenseUtil's actual SKU, but annual is decided from the SKU as
            // passed in: true when it contains "annual" or "yearly".
            this.sku = LicenseUtil.getActualSku(sku);
            if (sku.contains("annual") || sku.contains("yearly"))
                annual = true;
        }

        /**
         * The currency comes from deleting commas and the bare value from the formatted total:
         * "$1,234.50" with value text "1234.50" becomes "$1234.50", then "$". Yearly titles show
         * the total over 12 with at most two decimals and no trailing zeros: 59.99 / 12 gives "5",
         * 47.88 / 12 gives "3.99". Each call also hides the activity's loader.
         */
        public void setPrice(BigDecimal priceValue, String subscriptionPriceTotal, String priceValueText) {
            hideProgress();
            String currency = subscriptionPriceTotal.replace(",", "").replace(priceValueText, "").trim();

            this.price = priceValue.doubleValue();
            this.title = currency + (annual ? (new DecimalFormat("##.##").format(price / 12)) : priceValue) + "/month";
            this.desc = currency + priceValue + (annual ? "/year" : "/month");
        }

        public void setOrignalPrice(BigDecimal priceValue, String subscriptionPriceTotal, String priceValueText) {
            String currency = subscriptionPriceTotal.replace(",", "").replace(priceValueText, "").trim();

            // Uses the same currency derivation as setPrice; orignalPrice is per month for yearly
            // plans, while orignalTotalPrice keeps the full amount, and the grid finally shows
            // orignalTotalPrice.
            this.orignalPrice = currency + (annual ? (new DecimalFormat("##.##").format(priceValue.doubleValue() / 12)) : priceValue);
            this.orignalTotalPrice = currency + priceValue;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

}
