/*
 * Keeps a user's VPN subscriptions in shared maps keyed by source ("google", "promo") and keeps
 * them in step with the backend and with Google Play. initRequiredSubsUpdation fetches the
 * subscription list from the backend. A background thread then checks each Google subscription
 * against its Play purchase record and sends cancellation updates or renewals, and ends promo
 * subscriptions that have expired. Other entry points create paid or promo subscriptions, fetch
 * cancelled subscriptions, and list the device's auto-renewing Play purchases. Results reach
 * callers through EventBus events and listener callbacks, and logout clears the maps and the
 * fetched flags.
 */
package com.talretor.securebrowser.vpn.subscriptions;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.solvario.utils.DateHelper;
import com.talretor.securebrowser.custom_exceptions.ULMSubscriptionCreatedNonFetal;
import com.talretor.securebrowser.helpers.AuthenticationHelper;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.jobScheduler.ScheduleHitConfig;
import com.talretor.securebrowser.model.TalretorUser;
import com.talretor.securebrowser.model.RedeemListData;
import com.talretor.securebrowser.tracking.facebook.FbTrackingConfig;
import com.talretor.securebrowser.tracking.kochava.KochavaTracking;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.tracking.mixpanel.SubscriptionTrack;
import com.talretor.securebrowser.util.AndroidPublisherValidation;
import com.talretor.securebrowser.util.AppConfig;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;
import com.talretor.securebrowser.vpn.controller.JsonConfigParser;
import com.talretor.securebrowser.vpn.controller.JsonCreater;
import com.talretor.securebrowser.vpn.controller.network.NetworkManager;
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener;
import com.talretor.securebrowser.vpn.eventbus.AllSubscFetched;
import com.talretor.securebrowser.vpn.eventbus.CancelledsubsFetched;
import com.talretor.securebrowser.vpn.eventbus.SubscriptionUpdated;
import com.talretor.securebrowser.vpn.helpers.JsonConstans;
import com.talretor.securebrowser.vpn.licensing.models.billing.IabResult;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.utils.IabHelper;
import com.talretor.securebrowser.vpn.licensing.utils.PurchaseHelper;
import com.talretor.securebrowser.vpn.mixpanel.Tracking;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;
import com.talretor.securebrowser.vpn.ui.main.VpnApisHelper;
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment;
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper;
import com.talretor.securebrowser.vpn.util.TrafficController;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One shared instance is created by the holder class at the bottom and reached through
 * getInstance, so every caller reads and changes the same maps and flags.
 */
public class SubscriptionHelper extends JsonConstans {

    /**
     * Tag passed to every Logger call in this class.
     */
    private static final String TAG = SubscriptionHelper.class.getSimpleName();
    private static final String CANCELLED = "cancelled";
    private static final String RUNNING = "running";
    /**
     * Shown as a long toast by createSubc when a purchase could not reach the server because of a
     * network, connection or timeout error and was handed to the scheduler instead.
     */
    private static final String ScheduleHItMsg = "We are updating ur earlier purchase, Soon you " +
            "licence will update too";
    /**
     * Active subscriptions grouped by source. getMyDeviceSubs, shouldCancelPromo and
     * cancelAllPromos read the "google" and "promo" keys, and treat a missing key as a null list.
     */
    private HashMap<String, ArrayList<Subscriptions>> subscriptionsHashMap = new HashMap<>();
    /**
     * Only the "promo" key of this map is read. It is set to an empty list when the cancelled
     * fetch fails with a 404, so callers get an empty list rather than null.
     */
    private HashMap<String, ArrayList<Subscriptions>> cancelledSubscriptionsHashMap = new HashMap<>();
    /**
     * cancelAllPromos ends promos only when this map is non-empty right after parsing the
     * all-promo response.
     */
    private HashMap<String, ArrayList<Subscriptions>> allPromoSubscriptionsHashMap = new HashMap<>();
    private ArrayList<RedeemListData> redeemListDataArrayList;
    /**
     * Set after the cancelled fetch finishes, on success or error, and cleared only by logout.
     * While it is set, getAllCanceledSubscriptionsList serves the cached list and does not fetch
     * again.
     */
    private boolean isCanceledSubscriptionFetched = false;
    /**
     * Guard against overlapping cancelled-subscription requests. It is cleared in both callbacks.
     */
    private boolean isCanceledSubscriptionFetching = false;
    /**
     * Set as soon as initRequiredSubsUpdation starts a fetch, not when the response arrives, and
     * cleared by logout.
     */
    public boolean subscriptionFetched;
    /**
     * True while the getAllSubs request is in flight. Both callbacks clear it.
     */
    public boolean updatingSubs;

    public HashMap<String, ArrayList<Subscriptions>> getAllPromoSubscriptionsHashMap() {
        return allPromoSubscriptionsHashMap;
    }

    /**
     * Empties only the active map. The fetched flags and the other maps are left as they are.
     */
    public void clearSubscriptionData() {
        subscriptionsHashMap.clear();
    }

    /**
     * The JVM initializes the holder class the first time it is accessed, so the instance is
     * created exactly once and only on first use.
     */
    public static SubscriptionHelper getInstance() {
        return SubsCriptionHelperHolder.Instance;
    }

    /**
     * Builds the Play Developer API v2 subscription-purchase URL for the app package from the SKU
     * and the subscription id used as purchase token. For example, SKU "m1" and id "tok" give
     * ".../purchases/subscriptions/m1/tokens/tok?access_token=...".
     */
    public static String getGoogleUrlForVarification(Subscriptions subscriptions) {
        return "https://www.googleapis.com/androidpublisher/v2/applications/"
                + "com.talretor.securebrowser"
                + "/purchases/subscriptions/" + subscriptions.getSku_id() + "/tokens/" +
                subscriptions.getSubscription_id() + "?access_token=" + "YOUR_ACCESS_TOKEN";

    }

    /**
     * isCanceledSubscriptionFetching and updatingSubs are not reset here, so a request already in
     * flight still clears its own flag when it returns.
     */
    public void logout() {
        isCanceledSubscriptionFetched = false;
        subscriptionFetched = false;
        subscriptionsHashMap.clear();
        cancelledSubscriptionsHashMap.clear();
        allPromoSubscriptionsHashMap.clear();
    }

    public boolean ifSubscriptionIsFetched() {
        return subscriptionFetched;
    }

    public void setSubscriptionFetched(boolean subscriptionFetched) {
        this.subscriptionFetched = subscriptionFetched;
    }

    public HashMap<String, ArrayList<Subscriptions>> getSubscriptionsHashMap() {
        return subscriptionsHashMap;
    }

    public boolean isCanceledSubscriptionFetched() {
        return isCanceledSubscriptionFetched;
    }

    /**
     * Returns the cached promo cancelled list once fetched. Otherwise it starts
     * getAllSubsCancelled and returns null, and the caller should wait for CancelledsubsFetched
     * and ask again. It also returns null when the fetch finished but no "promo" entry was stored.
     */
    public ArrayList<Subscriptions> getAllCanceledSubscriptionsList(Context context, boolean
            isToShowToastAfterFetch) {
        if (isCanceledSubscriptionFetched)
            return cancelledSubscriptionsHashMap.get("promo");
        else
            getAllSubsCancelled(context, isToShowToastAfterFetch);

        return null;
    }

    /**
     * Replaces the map reference itself. The getters return these live maps, not copies.
     */
    public void setSubscriptionsHashMap(HashMap<String, ArrayList<Subscriptions>>
                                                subscriptionsHashMap) {
        this.subscriptionsHashMap = subscriptionsHashMap;
    }

    public void setAllPromoSubscriptionsHashMap(HashMap<String, ArrayList<Subscriptions>>
                                                        allPromoSubscriptionsHashMap) {
        this.allPromoSubscriptionsHashMap = allPromoSubscriptionsHashMap;
    }

    /**
     * Replaces the cancelled map that getAllCanceledSubscriptionsList and the 404 path read.
     */
    public void setAllCancelledSubscriptionsHashMap(HashMap<String, ArrayList<Subscriptions>>
                                                            subscriptionsHashMap) {
        this.cancelledSubscriptionsHashMap = subscriptionsHashMap;
    }

    /**
     * Does nothing unless TrafficController reports a paid user. The fetched flag is set before
     * the request goes out, so it means "requested" rather than "received".
     */
    public void initRequiredSubsUpdation(final Context context, final boolean
            isToShowToastAfterFetch) {
        if (!TrafficController.getInstance(context).isPaid())
            return;

        SubscriptionHelper.getInstance().setSubscriptionFetched(true);
        updatingSubs = true;
        // The flag is raised before the call, and each callback of getAllSubs lowers it.
        getAllSubs(context, isToShowToastAfterFetch);
    }

    /**
     * Both callbacks post AllSubscFetched, so listeners are never left waiting. Only a successful
     * response goes on to the Play check in getMyDeviceSubs. updatingSubs is cleared right after
     * getMyDeviceSubs returns, which happens once its worker thread has started, not when that
     * thread finishes.
     */
    private void getAllSubs(final Context context, final boolean isToShowToastAfterFetch) {

        NetworkManager.getInstance(context).fetchSubs(isToShowToastAfterFetch, context,
                new NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(final JSONObject response) {
                        JsonConfigParser.parseJsonAllSubs(response, true, false);
                        EventBus.getDefault().post(new AllSubscFetched());
                        // Runs after the response has been parsed and the event posted, so the
                        // device check sees the map as it stands after parsing.
                        getMyDeviceSubs(context);
                        updatingSubs = false;
                    }

                    @Override
                    public void executeOnError(VolleyError error) {
                        EventBus.getDefault().post(new AllSubscFetched());
                        NativeHelper.getInstnace().showToast(context, error);
                        updatingSubs = false;
                    }
                });
    }

    /**
     * Returns at once if a request is already running, so repeated calls send only one request.
     */
    public void getAllSubsCancelled(final Context context, boolean shouldShowToast) {

        if (isCanceledSubscriptionFetching)
            return;

        isCanceledSubscriptionFetching = true;

        NetworkManager.getInstance(context).fetchCancelledSubs(context, new NetworkResultListener
                () {
            @Override
            public void executeOnSuccess(final JSONObject response) {
                JsonConfigParser.parseJsonAllSubs(response, true, true);
                isCanceledSubscriptionFetched = true;
                EventBus.getDefault().post(new CancelledsubsFetched());
                isCanceledSubscriptionFetching = false;
            }

            @Override
            public void executeOnError(VolleyError error) {
                String message = WebUtility.getMessage(error);
                // A 404 in the error message is taken to mean there are no cancelled
                // subscriptions, and an empty promo list is cached. Any other error leaves the map
                // unchanged.
                if (!TextUtils.isEmpty(message) && message.contains(":404")) {
                    cancelledSubscriptionsHashMap.put("promo", new ArrayList<Subscriptions>());
                }

                // Marked as fetched even after an error, so getAllCanceledSubscriptionsList will
                // not retry until logout.
                isCanceledSubscriptionFetched = true;
                EventBus.getDefault().post(new CancelledsubsFetched());
                isCanceledSubscriptionFetching = false;

            }
        }, shouldShowToast);
    }

    /**
     * Both lists are read on the calling thread. The checks then run on a new thread because
     * getPurchase and the update requests involve network work. Nothing starts if both lists are
     * absent.
     */
    private void getMyDeviceSubs(final Context context) {

        if (subscriptionsHashMap != null) {
            final ArrayList<Subscriptions> subscriptionsArrayList = subscriptionsHashMap.get
                    ("google");
            final ArrayList<Subscriptions> promoSubscriptionsArrayList = subscriptionsHashMap.get
                    ("promo");
            if (subscriptionsArrayList != null || promoSubscriptionsArrayList != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (subscriptionsArrayList != null) {
                            for (Subscriptions subscriptions : subscriptionsArrayList) {

                                if (subscriptions != null) {
                                    // Ids ending in "_tempP" are not looked up on Play. If such an
                                    // entry is "running", it is sent through updateSubs with a
                                    // null purchase, which is the cancellation path.
                                    if (!subscriptions.getSubscription_id().endsWith("_tempP")) {
                                        // Blocking Play lookup by SKU and token. A null result is
                                        // only logged in updateIfRequired.
                                        SubscriptionPurchase subscriptionPurchase =
                                                AndroidPublisherValidation.getInstance()
                                                        .getPurchase(context, subscriptions
                                                                        .getSku_id(), subscriptions
                                                                        .getSubscription_id());

                                        updateIfRequired(context, subscriptionPurchase,
                                                subscriptions);
                                    } else if (subscriptions.getStatus().equals(RUNNING)) {
                                        updateSubs(context, subscriptions.getSubscription_id(),
                                                null, subscriptions.getSku_id());
                                    }
                                }
                            }
                        }

                        // Promo handling needs the remote promo offer switch and a promo list that
                        // existed when the thread was created. shouldCancelPromo then reads the
                        // map again.
                        if (AppConfig.Companion.getPromo_offer()) {
                            if (promoSubscriptionsArrayList != null) {
                                shouldCancelPromo(context);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    public void updateRedeemList(ArrayList<RedeemListData> redeemListDataArrayList) {
        this.redeemListDataArrayList = redeemListDataArrayList;
    }

    /**
     * On success it clears VpnHomeFragment.isToHitCanclePromo, parses the response, and, if any
     * promo subscriptions came back and an active "promo" list exists, ends each active promo
     * through updatePromoSubs. Errors are ignored and the flag stays set.
     */
    public void cancelAllPromos(final Context context, final boolean
            isToshowPopUpOfEndPromo) {
        NetworkManager.getInstance(context).fetchAllPromoSubs(context, new NetworkResultListener() {
            @Override
            public void executeOnSuccess(final JSONObject response) {
                VpnHomeFragment.isToHitCanclePromo = false;
                JsonConfigParser.parseJsonAllSubs(response, false, false);
                if (allPromoSubscriptionsHashMap.size() > 0) {
                    if (subscriptionsHashMap != null && subscriptionsHashMap.size() > 0) {
                        ArrayList<Subscriptions> data = subscriptionsHashMap.get
                                ("promo");
                        if (data != null) {
                            for (Subscriptions subscriptions : data) {
                                updatePromoSubs(context, subscriptions.getSubscription_id(), subscriptions.getComp_flg(), isToshowPopUpOfEndPromo);
                            }
                        }
                    }
                }
            }

            @Override
            public void executeOnError(VolleyError error) {
            }
        });
    }

    /**
     * Each promo is tested twice, independently. Within one day of expiry, PromoHelper gets the
     * promo id. If the expiry day, with the time dropped, is not reported as after today's date,
     * the promo is ended with the end-promo popup flag. A promo that expires today can therefore
     * trigger both.
     */
    private void shouldCancelPromo(Context context) {
        if (subscriptionsHashMap != null) {
            ArrayList<Subscriptions> ls = subscriptionsHashMap.get("promo");

            if (ls != null && ls.size() > 0) {
                for (Subscriptions subscriptions : ls) {
                    if (DateHelper.getInstnace().isNotMoreThan1DayDiff(PromoHelper.Companion.getInstance().getCurrentDateStr(), subscriptions.getExpires_at())) {
                        PromoHelper.Companion.getInstance().onOneDayleftToEndPromo(subscriptions.getComp_flg());
                    }

                    if (!DateHelper.getInstnace().isFutureDate(DateHelper.getInstnace().getDateWithoutTime(subscriptions.getExpires_at()), DateHelper.getInstnace().getDateWithoutTime(PromoHelper.Companion.getInstance().getCurrentDateStr()))) {
                        updatePromoSubs(context, subscriptions.getSubscription_id(), subscriptions
                                .getComp_flg(), true);
                    }
                }
            }
        }
    }

    /**
     * There are three outcomes. A null Play record is only logged. A record that Play reports as
     * cancelled or expired, while the backend still says running, is sent as a cancellation (null
     * purchase). Otherwise, if shouldRenewed agrees, the subscription is updated with the Play
     * record and a renewal is created.
     */
    private void updateIfRequired(final Context context, final SubscriptionPurchase
            subscriptionPurchase, final Subscriptions subscriptions) {

        if (subscriptionPurchase == null) {
            Logger.logE(TAG, "purchase is null i.e. ");
        } else if ((AndroidPublisherValidation.getInstance().isSubsCancelled(subscriptionPurchase)
                || AndroidPublisherValidation.getInstance().isSubsExpires(subscriptionPurchase)) && RUNNING
                .equalsIgnoreCase(subscriptions.getStatus())) {
            updateSubs(context, subscriptions.getSubscription_id(), null, subscriptions.getSku_id
                    ());
        } else {
            if (!shouldRenewed(subscriptionPurchase, subscriptions))
                return;

            updateSubs(context, subscriptions.getSubscription_id(), subscriptionPurchase,
                    subscriptions.getSku_id());

            // Runs only after updateSubs has been started for the same subscription with a
            // non-null purchase.
            createRenewSubs(context, subscriptions.getSku_id(), subscriptions.getSubscription_id
                    (), subscriptionPurchase, AuthenticationHelper.getInstnace().getUserName
                    (context));

        }
    }

    /**
     * Decides whether Play shows a renewal the backend has not recorded. With stored expiry at day
     * 30 and Play expiry at day 60, a never-renewed subscription whose Play start roughly matches
     * created_at returns true. A previously renewed one also returns true, because day 60 is later
     * and more than 3 days off. A drift of 2 days returns false in both cases.
     */
    private boolean shouldRenewed(SubscriptionPurchase subscriptionPurchase, Subscriptions
            subscriptions) {

        // The literal text "null" and an empty value both count as never renewed.
        if (subscriptions.getRenewed_at().equals("null") || TextUtils.isEmpty(subscriptions
                .getRenewed_at())) {
            /**
             * Never renewed: the purchase started at about the creation time
             * and its expiry is more than 3 days off the stored one
             */

            if (com.talretor.securebrowser.helpers.DateHelper.getInstnace().isApproxSameTime(subscriptionPurchase
                    .getStartTimeMillis(), subscriptions.getCreated_at()) &&
                    com.talretor.securebrowser.helpers.DateHelper.getInstnace().isMoreThan3DaysDiff(subscriptionPurchase
                            .getExpiryTimeMillis(), subscriptions.getExpires_at())
                    ) {
                // Both conditions hold: the Play start time matches creation and the expiry has
                // moved by more than 3 days.
                return true;
            }

        } else {
            /**
             * Renewed before: the new expiry lies after the stored one
             * and is more than 3 days off it
             */

            if (com.talretor.securebrowser.helpers.DateHelper.getInstnace().isFutureDate(subscriptionPurchase
                    .getExpiryTimeMillis(), com.talretor.securebrowser.helpers.DateHelper.getInstnace().getLongFromDate
                    (subscriptions.getExpires_at())) && com.talretor.securebrowser.helpers.DateHelper.getInstnace().isMoreThan3DaysDiff(subscriptionPurchase
                    .getExpiryTimeMillis(), subscriptions.getExpires_at())) {
                // The Play expiry is later than the stored one, not just different, and by more
                // than 3 days.
                return true;
            }

        }

        // All other cases, including small clock differences, leave the subscription unchanged.
        return false;
    }

    /**
     * Sends a renew event with the SKU and its price from PurchaseHelper. An empty SKU sends
     * nothing.
     */
    private void trackRenewSubs(String purchasedSku) {
        if (!TextUtils.isEmpty(purchasedSku)) {
            String purchaseAmount = String.valueOf(PurchaseHelper.getPurchaseAmount(purchasedSku));
            SubscriptionTrack subscriptionTrack = new SubscriptionTrack();
            subscriptionTrack.putProperty("SUBSCRIPTION_AMOUNT",
                    purchaseAmount);
            subscriptionTrack.putProperty("PURCHASED_SKU", purchasedSku);
            Tracking.trackEvent(Tracking.EVENT_PURCHASE_RENEW, subscriptionTrack);
        }
    }

    /**
     * Sends the cancellation-style update body (null purchase, flag true) for a promo
     * subscription. On success it logs the promo end with its Promo_ID only when the popup flag is
     * set, posts SubscriptionUpdated carrying the promo id and flag, and refreshes the licence.
     * Errors are ignored.
     */
    private void updatePromoSubs(final Context context, final String subscriptionId, final
    String promoId, final boolean isToShowEndPromoPopUp) {
        NetworkManager.getInstance(context).updateSubs(context, JsonCreater.getInstance()
                        .getUpdateSubscription(null, true),
                subscriptionId, new NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(final JSONObject response) {

                        if (isToShowEndPromoPopUp) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("Promo_ID", promoId);
                            LocalyticsTrackers.Companion.setEPromoEnd(map);
                        }

                        EventBus.getDefault().post(new SubscriptionUpdated(promoId, false, isToShowEndPromoPopUp));
                        VpnApisHelper.Companion.getInstance().updateLicence(true, true, context);

                    }

                    @Override
                    public void executeOnError(VolleyError error) {
                    }
                });

    }

    /**
     * A null purchase marks a cancellation: the Localytics cancel flag is set and the body is
     * built with the second argument true. On success every call posts SubscriptionUpdated,
     * refreshes the licence and shows the server response. Renewal tracking to Mixpanel, Kochava
     * and Facebook runs only when a purchase was given.
     */
    private void updateSubs(final Context context, final String subscriptionId, final
    SubscriptionPurchase subscriptionPurchase,
                            final String sku) {

        if (subscriptionPurchase == null) {

            LocalyticsTrackers.Companion.setIsCancellSubscription("yes");
        }

        NetworkManager.getInstance(context).updateSubs(context, JsonCreater.getInstance()
                        .getUpdateSubscription(subscriptionPurchase, subscriptionPurchase == null),
                subscriptionId, new NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(final JSONObject response) {

                        EventBus.getDefault().post(new SubscriptionUpdated());
                        VpnApisHelper.Companion.getInstance().updateLicence(true, true, context);
                        NativeHelper.getInstnace().showToast(context, response);
                        if (subscriptionPurchase != null) {
                            trackRenewSubs(sku);
                            KochavaTracking.getInstance().trackSubsRenew(sku);
                            FbTrackingConfig.getInstance().logPurchaseRenew(TalretorVPNApplication
                                            .getInstance()
                                    , sku);
                        }
                    }

                    @Override
                    public void executeOnError(VolleyError error) {
                        NativeHelper.getInstnace().showToast(context, error);
                    }
                });

    }

    /**
     * Entry point for the scheduled job. It rebuilds the Purchase and username from the bundle,
     * and a null bundle does nothing. Network, no-connection and timeout errors schedule the
     * purchase again and show ScheduleHItMsg. Other errors only show a toast.
     */
    public void createSubc(Bundle bundle) {
        Logger.logE(TAG, "scheduled job started");
        if (bundle != null) {
            Purchase purchase = new Purchase(bundle);
            String username = bundle.getString("BKEY_USERNAME");

            createSubs(TalretorVPNApplication.getInstance(), purchase, username, new NetworkResultListener() {
                @Override
                public void executeOnSuccess(final JSONObject response) {

                    EventBus.getDefault().post(new SubscriptionUpdated());
                    VpnApisHelper.Companion.getInstance().updateLicence(true, true, TalretorVPNApplication.getInstance());
                    // The report object is built with the response and the request body, and it is
                    // constructed, not thrown.
                    new ULMSubscriptionCreatedNonFetal(false, purchase.getSku(), response.toString(), JsonCreater.getInstance().getCreateSubscription(purchase, username).toString(), true);
                }

                @Override
                public void executeOnError(VolleyError error) {

                    Logger.logE(TAG, WebUtility.getMessage(error));
                    if (error instanceof NetworkError || error instanceof NoConnectionError || error instanceof TimeoutError) {
                        ScheduleHitConfig.getInstance().schedulePurchase(purchase, username);
                        NativeHelper.getInstnace().showToast(ScheduleHItMsg, Toast.LENGTH_LONG);
                    } else
                        NativeHelper.getInstnace().showToast(null, error);
                }
            });
        }
    }

    /**
     * Runs on a new thread because the Play lookup blocks. The purchase is sent to the backend
     * only after Play returns a record for its SKU and token. Otherwise the listener gets
     * executeOnError on this worker thread with an "Unable validate Purchase" error, and tracking
     * is skipped.
     */
    public void createSubs(final Context context, final Purchase purchase, final String username,
                           final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SubscriptionPurchase subscriptionPurchase = AndroidPublisherValidation
                        .getInstance().getPurchase(context, purchase.getSku(),
                                purchase.getToken());
                if (subscriptionPurchase != null) {
                    // The Play expiry is copied into the Purchase before it is passed to tracking
                    // and to getCreateSubscription.
                    purchase.setmExpiryTimeMillis(subscriptionPurchase.getExpiryTimeMillis());
                    Tracking.trackEvent(Tracking.EVENT_PURCHASE, new SubscriptionTrack(purchase));
                    FbTrackingConfig.getInstance().logPurchase(TalretorVPNApplication.getInstance(), purchase);
                    KochavaTracking.getInstance().trackPurchase(purchase);
                    LocalyticsTrackers.Companion.setEIAP_Success();
                    LocalyticsTrackers.Companion.setERevenue(purchase.getSku(), purchase.getSku(), PurchaseHelper.getExpireInterval(purchase.getSku()),
                            PurchaseHelper.getPurchaseAmount(purchase));

                    NetworkManager.getInstance(context).createSubs(context, JsonCreater.getInstance()
                            .getCreateSubscription(purchase, username), networkResultListener);
                } else {
                    networkResultListener.executeOnError(new VolleyError("Unable validate " +
                            "Purchase"));
                }
            }
        }).start();

    }

    public void createPromoSubsc(final Context context, final String promoId, final String
            expires_at, final NetworkResultListener networkResultListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userEmail = AuthenticationHelper.getInstnace().getUserEmail(context);

                if (!TextUtils.isEmpty(userEmail)) {
                    userEmail = userEmail.replace(".", "");
                    userEmail = userEmail.replace("@", "");
                } else {
                    AuthenticationHelper.getInstnace().fetchUser(context, new NetworkResultListener() {
                        @Override
                        public void executeOnSuccess(JSONObject response) {
                            TalretorUser finUser = new TalretorUser(response);
                            AuthenticationHelper.getInstnace().setTalretorUser(finUser);
                            // Sets the Localytics user flag only if it is not already set.
                            if (!UserPref.getInstance().getUserSendLocalytics()) {
                                UserPref.getInstance().setUserSendLocalytics(true);
                            }
                            NetworkManager.getInstance(context).createSubs(context, JsonCreater.getInstance()
                                    .getPromoSubs(promoId, expires_at,AuthenticationHelper.getInstnace()
                                            .getUserName(context)), networkResultListener);
                        }

                        @Override
                        public void executeOnError(VolleyError error) {
                        }
                    });
                    // the subscription is created once the user is fetched
                    return;
                }
                NetworkManager.getInstance(context).createSubs(context, JsonCreater.getInstance()
                        .getPromoSubs(promoId, expires_at, userEmail), networkResultListener);
            }
        }).start();


    }

    /**
     * Logs revenue for the SKU, then posts the renewal. On success the same request body is
     * rebuilt so it can go into the report object. Errors are only logged.
     */
    private void createRenewSubs(final Context context, final String sku, final String subsId,
                                 final SubscriptionPurchase subscriptionPurchase, final String
                                         username) {

        LocalyticsTrackers.Companion.setERevenue(sku, sku, PurchaseHelper.getExpireInterval(sku), PurchaseHelper.getPurchaseAmount(sku));

        NetworkManager.getInstance(context).createRenew(context, JsonCreater.getInstance()
                .getRenewSubscription(sku, subsId, username, subscriptionPurchase), new
                NetworkResultListener() {
                    @Override
                    public void executeOnSuccess(final JSONObject response) {
                        Logger.logE(TAG, "createRenewSubs Successful");

                        new ULMSubscriptionCreatedNonFetal(true, sku, response.toString(), JsonCreater.getInstance().getRenewSubscription(sku, subsId, username, subscriptionPurchase).toString(), false);

                    }

                    @Override
                    public void executeOnError(VolleyError error) {
                        Logger.logE(TAG, "createRenewSubs Error " + WebUtility.getMessage(error));
                    }
                });
    }


    /**
     * Does nothing in browser mode unless the last page is 1, or if checkActivity rejects the
     * activity. Billing setup starts from a new thread. If setup fails or no service is bound, the
     * callback is never called, so callers must not rely on always getting an answer.
     */
    public void getDeviceSubscriptions(final Activity activity, final SubscriptionAvailable
            subscriptionAvailable) {

        if ((UserPref.getInstance().getIsBrowser() && UserPref.getInstance().getMYLastpage()
                != 1)) {
            return;
        }

        if (NativeHelper.getInstnace().checkActivity(activity)) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final IabHelper mIabHelper = new IabHelper(activity);
                    mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        @Override
                        public void onIabSetupFinished(IabResult result) {
                            if (!result.isSuccess()) {
                                return;
                            }

                            // Quit if the billing service is not available.
                            if (mIabHelper.getmService() == null)
                                return;


                            final IInAppBillingService mService = mIabHelper.getmService();

                            ArrayList<String> itemList = new ArrayList<>();
                            itemList.add(LicenseUtil.getSkuAllDevicesMonthly());
                            itemList.add(LicenseUtil.getSkuAllDevicesYearly());
                            itemList.add(LicenseUtil.getSkuThisDevicesMonthly());
                            itemList.add(LicenseUtil.getSkuThisDevicesYearly());

                            Bundle queryItems = new Bundle();
                            queryItems.putStringArrayList("ITEM_ID_LIST", itemList);
                            try {

                                // Billing API version 3 query for owned "subs" items. A null
                                // continuation token asks for the first page only.
                                Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "subs", null);
                                int response = ownedItems.getInt("RESPONSE_CODE");

                                ArrayList<String> myPurchases = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                                ArrayList<String> mPurchases = new ArrayList<String>();


                                // SKUs are collected only from purchases whose autoRenewing field
                                // is "true". With no purchases, the callback gets an empty list.
                                if (myPurchases != null && myPurchases.size() != 0) {
                                    for (String s : myPurchases) {
                                        JSONObject object = new JSONObject(s);
                                        String sku = object.getString("productId");
                                        // getString throws if the field is missing. The catch
                                        // below then reports an empty list for the whole batch,
                                        // even if earlier entries were valid.
                                        String autoRenewing = object.getString("autoRenewing");
                                        if ("true".equalsIgnoreCase(autoRenewing)) {
                                            mPurchases.add(sku);
                                        }

                                    }

                                    subscriptionAvailable.subscriptionAvailable(mPurchases);
                                } else {
                                    subscriptionAvailable.subscriptionAvailable(mPurchases);
                                }

                            } catch (Exception e) {
                                // Any failure, including a remote-call or JSON error, is reported
                                // as no subscriptions.
                                subscriptionAvailable.subscriptionAvailable(new ArrayList<String>());
                            }


                        }
                    });
                }
            }).start();


        }

    }

    /**
     * Called from the billing setup listener. This class does not post the call to the main
     * thread.
     */
    public interface SubscriptionAvailable {
        void subscriptionAvailable(ArrayList<String> mPurchases);
    }


    /**
     * Lazy holder for the singleton. Its field is first read in getInstance.
     */
    private static final class SubsCriptionHelperHolder {
        private static final SubscriptionHelper Instance = new SubscriptionHelper();

    }
}
