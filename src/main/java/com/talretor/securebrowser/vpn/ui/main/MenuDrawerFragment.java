/*
 * Builds the VPN side menu as a column of text rows and hosts the flow for redeeming a promotion
 * code. onCreateView inflates the layout and fills its container through addItems. addItems picks
 * rows from TrafficController's registered and paid state, the plist's redeem switch and the debug
 * build flag, and addItem labels each row and makes its tap end the activity with the item id. The
 * redeem methods are static and need only an Activity, so they work without this fragment. redeem
 * chains two server calls, first the code check and then the promo subscription, and reports each
 * failure as a toast.
 */
package com.talretor.securebrowser.vpn.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.talretor.securebrowser.BuildConfig;
import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.DateHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ToastHelper;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper;
import com.talretor.securebrowser.vpn.util.TrafficController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The VPN menu shown by VPNDrawer. A tap hands the item id (VPNDrawer.MoIdentifier) back to the
 * VPN screen as the drawer's result code and closes the drawer. Labels come from the config
 * plist's VPN menu; items show by login and licence state.
 */
public class MenuDrawerFragment extends Fragment {
    /**
     * Kept as a long so days * DAY_MILLIS is computed in long: 30 days gives 2,592,000,000 ms,
     * more than an int holds (2,147,483,647).
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static Fragment getInstance() {
        // Takes no arguments; all state is read when the view is created.
        return new MenuDrawerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu_drawer, container, false);
        view.findViewById(R.id.iv_backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen's back arrow goes through the activity's own back handling, the same
                // as the system back key.
                getActivity().onBackPressed();
            }
        });
        addItems(inflater, (LinearLayout) view.findViewById(R.id.ll_menu_container));
        return view;
    }

    private void addItems(LayoutInflater inflater, LinearLayout container) {
        // Login and licence state are read once, when the view is built, so the list does not
        // change while it is shown.
        TrafficController tc = TrafficController.getInstance(getContext());
        boolean registered = tc.isRegistered();
        boolean paid = tc.isPaid();
        // Unregistered users get login and register at the top; registered users get change
        // password and logout near the end, so the two pairs never appear together.
        if (!registered) {
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_login, "login", R.string.menu_login);
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_register, "register", R.string.register);
        }
        // Hidden once paid, whatever the registration state: a paid but unregistered user sees
        // login and register but no upgrade.
        if (!paid)
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_upgrade, "upgrade", R.string.upgrade);
        if (PlistHelper.getInstance().isEnable_redeem())
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_redeem_offer, "redeem_offer", R.string.menu_redeem_offer);
        // These rows are always added, in the order they appear on screen.
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_secure_browser, "secure_browser", R.string.menu_secure_browser);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_auto_connect, "auto_connect", R.string.auto_connect);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_trustednetworks, "trustednetworks", R.string.menu_trustednetworks);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_my_ip, "my_ip", R.string.menu_my_ip);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_settings, "settings", R.string.menu_settings);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_share, "share", R.string.menu_share);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_vs_desktop, "vs_desktop", R.string.menu_vs_desktop);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_rate, "rate", R.string.menu_rate);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_about, "about", R.string.menu_about);
        addItem(inflater, container, VPNDrawer.MoIdentifier.menu_help, "help", R.string.menu_help);
        if (registered) {
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_change_pwd, "change_pwd", R.string.menu_change_pwd);
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_logout, "logout", R.string.menu_logout);
        }
        // Debug rows pass an empty key, so addItem skips the plist and shows the string resource.
        if (BuildConfig.IsDebuging) {
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_submit_debug_report, "", R.string.menu_submit_debug_report);
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_make_you_token_expire, "", R.string.menu_make_you_token_expire);
            addItem(inflater, container, VPNDrawer.MoIdentifier.menu_make_you_time_expire, "", R.string.menu_make_you_time_expire);
            addItem(inflater, container, VPNDrawer.MoIdentifier.cancel_all_promos, "", R.string.menu_cancel_all_promos);
            addItem(inflater, container, VPNDrawer.MoIdentifier.menue_watch, "", R.string.menu_watch);
        }
    }

    /** The plist label for the key wins; without one the app's own label is shown. */
    private void addItem(LayoutInflater inflater, LinearLayout container, final int itemId, String key, int label) {
        TextView item = (TextView) inflater.inflate(R.layout.row_vpn_menu_item, container, false);
        // An empty key, or a key with no plist entry, falls back to the resource label; a plist
        // entry under "rate" replaces R.string.menu_rate with that entry's name.
        if (!TextUtils.isEmpty(key) && PlistHelper.getInstance().getVpnMenuMap().get(key) != null)
            item.setText(PlistHelper.getInstance().getVpnMenuMap().get(key).getName());
        else
            item.setText(label);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id becomes the activity's result code; a back press sets none, so the
                // activity then ends with the default RESULT_CANCELED.
                getActivity().setResult(itemId);
                getActivity().finish();
            }
        });
        container.addView(item);
    }

    public static void showRedeemDialog(Activity activity) {
        // An empty code leaves the input field blank.
        showRedeemDialog(activity, "");
    }

    /**
     * Asks for a promotion code (prefilled with the given one) and redeems it: the code is checked
     * by the server, the promotion becomes a promo subscription for its number of days, and the
     * licence is fetched again.
     */
    public static void showRedeemDialog(final Activity activity, String code) {
        final EditText input = new EditText(activity);
        // Single line, so the Enter key cannot put line breaks into the code.
        input.setSingleLine(true);
        input.setHint(R.string.redeem_code_hint);
        if (!TextUtils.isEmpty(code))
            input.setText(code);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.menu_redeem_offer)
                .setView(input)
                .setNegativeButton(R.string.alert_cancel, null)
                .setPositiveButton(R.string.redeem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Trimming drops spaces around a pasted code; a field that is blank after
                        // trimming gives a toast and sends no request, and the dialog closes
                        // either way.
                        String entered = input.getText().toString().trim();
                        if (TextUtils.isEmpty(entered))
                            ToastHelper.showToast(activity, activity.getString(R.string.redeem_code_empty), Toast.LENGTH_SHORT);
                        else
                            redeem(activity, entered);
                    }
                })
                .show();
    }

    public static void redeem(final Activity activity, String code) {
        NetworkManager.getInstance(activity).redeemCode(activity, code, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(JSONObject response) {
                try {
                    // The response must hold a data object with an id and attributes.days as text;
                    // a missing field throws JSONException and non-numeric days throws
                    // NumberFormatException, both caught below.
                    JSONObject promo = response.getJSONObject("data");
                    int days = Integer.parseInt(promo.getJSONObject("attributes").getString("days"));
                    // The expiry is now plus the promotion's days, so 7 days gives now +
                    // 604,800,000 ms, formatted for the server.
                    String expiresAt = DateHelper.getInstnace().getServerFormatDate(System.currentTimeMillis() + days * DAY_MILLIS);
                    // The promo subscription is only created after the code check succeeds; its
                    // own failure goes to showError.
                    SubscriptionHelper.getInstance().createPromoSubsc(activity, promo.getString("id"), expiresAt, new NetworkResultListener() {
                        @Override
                        public void executeOnSuccess(JSONObject jsonObject) {
                            // The toast prefers the message from the redeem response and falls
                            // back to the local success text.
                            ToastHelper.showToast(activity, response.optString("message", activity.getString(R.string.redeem_success)), Toast.LENGTH_LONG);
                            // The fetched flag is cleared before the licence is asked for again.
                            SubscriptionHelper.getInstance().setSubscriptionFetched(false);
                            VpnApisHelper.Companion.getInstance().updateLicence(true, true, activity, null);
                        }

                        @Override
                        public void executeOnError(VolleyError error) {
                            showError(activity, error);
                        }
                    });
                } catch (JSONException | NumberFormatException e) {
                    // If the response cannot be parsed, no promo subscription is created and the
                    // generic failure toast shows.
                    ToastHelper.showToast(activity, activity.getString(R.string.redeem_failed), Toast.LENGTH_LONG);
                }
            }

            @Override
            public void executeOnError(VolleyError error) {
                showError(activity, error);
            }
        });
    }

    private static void showError(Activity activity, VolleyError error) {
        String message = WebUtility.errorMessageForUser(error);
        // An empty error message falls back to the redeem-failed text.
        ToastHelper.showToast(activity, TextUtils.isEmpty(message) ? activity.getString(R.string.redeem_failed) : message, Toast.LENGTH_LONG);
    }
}
