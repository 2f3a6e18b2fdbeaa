package com.talretor.securebrowser.vpn.ui.promo

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.android.volley.VolleyError
import com.talretor.securebrowser.helpers.DateHelper
import com.talretor.securebrowser.helpers.NativeHelper
import com.talretor.securebrowser.helpers.logger.Logger
import com.talretor.securebrowser.model.RedeemListData
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers
import com.talretor.securebrowser.util.AppConfig
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder
import com.talretor.securebrowser.vpn.controller.network.NetworkManager
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener
import com.talretor.securebrowser.vpn.eventbus.AllPromoFetched
import com.talretor.securebrowser.vpn.eventbus.DiscountedPromoAvailable
import com.talretor.securebrowser.vpn.eventbus.SubscriptionUpdated
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil
import com.talretor.securebrowser.vpn.ui.main.MenuDrawerFragment
import com.talretor.securebrowser.vpn.ui.main.VpnApisHelper
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment
import com.talretor.securebrowser.vpn.util.TrafficController
import de.greenrobot.event.EventBus
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Promotions of the VPN. The promotion list comes from the server (promos endpoint). A promotion
 * runs between its start and end dates ("0000-00-00 00:00:00" = open) and is either
 * - a profile event ("profile_event"): free unlimited use for its number of days, given as a promo
 *   subscription when its event happens (profile_event_type "location_change" or "low_data"),
 * - a discount ("iap_discount"): discounted subscription SKUs offered on the upgrade screen, when
 *   its event happens or, without an event type, to every free user,
 * - a code ("redeem_code"), redeemed through the redeem dialog or a promo deep link.
 * A promotion that was already given to the user (a running or cancelled promo subscription with
 * its id) is not given again.
 */
class PromoHelper private constructor() {

    private var allPromoList: ArrayList<RedeemListData>? = null
    private var fetchingPromos = false
    private var failedDeepLinkingTry = false
    private val lastDayWarned = HashSet<String>()

    companion object {
        private val TAG = PromoHelper::class.java.simpleName
        private const val PROMO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        private val INSTANCE = PromoHelper()

        @JvmStatic
        fun getInstance(): PromoHelper = INSTANCE

        /** True while the user is on a promo subscription. */
        var isPromoActive = false

        /** Set once the user's promotions were checked; cleared to check again. */
        var isPromoChecked = false

        /** The discount promotion offered to the user, if any. */
        var discountedRedeemListData: RedeemListData? = null

        private var activePromo: RedeemListData? = null

        /** The promotion of the user's running promo subscription. */
        fun getCurrentActivePromo(): RedeemListData? = activePromo

        fun setCurrentActivePromo(promo: RedeemListData?) {
            activePromo = promo
        }

        /**
         * The discounted SKUs (yearly, monthly, all devices) for a discount of 25, 33, 50 or 75
         * percent; other values are refused.
         */
        fun getDiscountedArray(percent: Int): ArrayList<String> {
            return when (percent) {
                25 -> arrayListOf(LicenseUtil.getSkuAllDevicesYearly25(), LicenseUtil.getSkuAllDevicesMonthly25())
                33 -> arrayListOf(LicenseUtil.getSkuAllDevicesYearly33(), LicenseUtil.getSkuAllDevicesMonthly33())
                50 -> arrayListOf(LicenseUtil.getSkuAllDevicesYearly50(), LicenseUtil.getSkuAllDevicesMonthly50())
                75 -> arrayListOf(LicenseUtil.getSkuAllDevicesYearly75(), LicenseUtil.getSkuAllDevicesMonthly75())
                else -> throw IllegalArgumentException("no discount of $percent% (25, 33, 50 or 75 only)")
            }
        }

        /** Whether the current active promotion has ended; null without one. */
        fun isPromoEnded(): Boolean? {
            val promo = activePromo ?: return null
            return !isPromoRunning(promo, System.currentTimeMillis())
        }

        /** A promotion date in millis (UTC); -1 for an open ("0000-...") or unreadable date. */
        private fun promoDate(date: String?): Long {
            if (date.isNullOrEmpty() || date.startsWith("0000")) return -1
            val format = SimpleDateFormat(PROMO_DATE_FORMAT, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return try {
                format.parse(date)?.time ?: -1
            } catch (e: ParseException) {
                -1
            }
        }

        /** Started (or no start date) and not ended (or no end date) at the given time. */
        @JvmStatic
        fun isPromoRunning(promo: RedeemListData, now: Long): Boolean {
            val start = promoDate(promo.attributes.start_date)
            val end = promoDate(promo.attributes.end_date)
            return (start < 0 || start <= now) && (end < 0 || now <= end)
        }

        /** Expiry, in the server format, of a promo subscription of the promotion's days from now. */
        @JvmStatic
        fun getPromoExpiry(promo: RedeemListData, now: Long): String {
            val days = promo.attributes.days.toIntOrNull() ?: 0
            return DateHelper.getInstnace().getServerFormatDate(now + days * DAY_MILLIS)
        }
    }

    fun getFailedDeepLinkingTry(): Boolean = failedDeepLinkingTry

    /** Now in the server date format (the format of subscription dates). */
    fun getCurrentDateStr(): String = DateHelper.getInstnace().getServerFormatDate(System.currentTimeMillis())

    /** The promotions last loaded; loads them when none are there yet. */
    fun getAllPromoList(context: Context): List<RedeemListData>? {
        if (allPromoList == null) getAllRedeemOffers(context)
        return allPromoList
    }

    /**
     * Loads the promotions running now, keeps them (also for SubscriptionHelper), posts
     * AllPromoFetched and checks what the user may be offered.
     */
    fun getAllRedeemOffers(context: Context?) {
        if (context == null || fetchingPromos || !AppConfig.promo_offer) return
        fetchingPromos = true
        NetworkManager.getInstance(context).homeRedeem(context, object : NetworkResultListener {
            override fun executeOnSuccess(jsonObject: JSONObject?) {
                fetchingPromos = false
                val promos = RedeemListData.parseRedeemList(jsonObject)
                allPromoList = promos
                VpnApisHelper.isPromoListFetched = true
                SubscriptionHelper.getInstance().updateRedeemList(promos)
                EventBus.getDefault().post(AllPromoFetched())
                checkForUserValidity(context)
            }

            override fun executeOnError(error: VolleyError?) {
                fetchingPromos = false
                Logger.logE(TAG, "promos not loaded " + error?.message)
                EventBus.getDefault().post(AllPromoFetched())
            }
        })
    }

    /** True when a running or cancelled promo subscription of the user carries this promotion. */
    private fun isPromoUsed(promoId: String, cancelled: List<com.talretor.securebrowser.vpn.subscriptions.Subscriptions>): Boolean {
        val running = SubscriptionHelper.getInstance().subscriptionsHashMap["promo"] ?: ArrayList()
        return (running + cancelled).any { it.comp_flg == promoId }
    }

    /** Running promotions of a type (and event type, when given) not yet given to the user. */
    private fun offers(context: Context, type: String, eventType: String?): List<RedeemListData> {
        val promos = allPromoList ?: return emptyList()
        val cancelled = SubscriptionHelper.getInstance().getAllCanceledSubscriptionsList(context, false) ?: return emptyList()
        val now = System.currentTimeMillis()
        return promos.filter {
            it.attributes.promo_type == type && (eventType == null || it.attributes.profile_event_type == eventType)
                    && isPromoRunning(it, now) && !isPromoUsed(it.id, cancelled)
        }
    }

    /**
     * Once per check (see isPromoChecked), when the licence, the user and the promotions are
     * known: a free user is offered the first running discount promotion that waits for no event.
     * The cancelled subscriptions are needed first; when they are still being fetched the check
     * runs again on their arrival (CancelledsubsFetched).
     */
    fun checkForUserValidity(context: Context?) {
        if (context == null || isPromoChecked || !AppConfig.promo_offer) return
        if (!VpnApisHelper.instance.shouldCheckPromoValidaity(context)) return
        if (SubscriptionHelper.getInstance().getAllCanceledSubscriptionsList(context, false) == null) return
        isPromoChecked = true
        if (TrafficController.getInstance(context).isPaid) return
        val discount = offers(context, "iap_discount", "").firstOrNull { it.attributes.iapDiscount.android.isNotEmpty() }
        if (discount != null) {
            offerDiscount(discount)
        }
    }

    private fun offerDiscount(promo: RedeemListData) {
        discountedRedeemListData = promo
        EventBus.getDefault().post(DiscountedPromoAvailable(promo))
    }

    /**
     * Gives the promotion as a promo subscription of its days; the licence is fetched again and
     * the screens hear SubscriptionUpdated (start).
     */
    private fun activatePromo(context: Context, promo: RedeemListData) {
        SubscriptionHelper.getInstance().createPromoSubsc(context, promo.id, getPromoExpiry(promo, System.currentTimeMillis()),
                object : NetworkResultListener {
                    override fun executeOnSuccess(jsonObject: JSONObject?) {
                        isPromoActive = true
                        activePromo = promo
                        SubscriptionHelper.getInstance().setSubscriptionFetched(false)
                        EventBus.getDefault().post(SubscriptionUpdated(promo.id, true, promo.attributes.popup == "1"))
                        VpnApisHelper.instance.updateLicence(true, true, context)
                    }

                    override fun executeOnError(error: VolleyError?) {
                        Logger.logE(TAG, "promo " + promo.id + " not activated " + error?.message)
                    }
                })
    }

    /**
     * For a free user whose data is running low: the running "low_data" promotion not yet given
     * (a free period, or a discount offer). False when there is none.
     */
    fun lowDataPromoActivation(context: Context?): Boolean {
        if (context == null || !AppConfig.promo_offer || TrafficController.getInstance(context).isPaid) return false
        val freePeriod = offers(context, "profile_event", "low_data").firstOrNull()
        if (freePeriod != null) {
            activatePromo(context, freePeriod)
            return true
        }
        val discount = offers(context, "iap_discount", "low_data").firstOrNull { it.attributes.iapDiscount.android.isNotEmpty() }
        if (discount != null) {
            offerDiscount(discount)
            return true
        }
        return false
    }

    /**
     * Whether a free user may change the location through a running "location_change" promotion
     * not yet given; with activate the promotion is given now.
     */
    fun ifLocationChangePromoOffer(activity: Activity?, activate: Boolean): Boolean {
        if (activity == null || !AppConfig.promo_offer) return false
        val promo = offers(activity, "profile_event", "location_change").firstOrNull() ?: return false
        if (activate) {
            activatePromo(activity, promo)
        }
        return true
    }

    /**
     * The popup (when the promotion has one) that a promotion started or ended; the end popup's
     * button leads to the upgrade screen.
     */
    fun showPopupOnPromoEndStart(context: Context?, promoId: String?, start: Boolean) {
        val promo = allPromoList?.firstOrNull { it.id == promoId } ?: return
        if (context == null || promo.attributes.popup != "1") return
        val title = if (start) promo.attributes.popup_begin_title else promo.attributes.popup_end_title
        val text = if (start) promo.attributes.popup_begin_text else promo.attributes.popup_end_text
        val dialog = AppEndDialogueBuilder(context).setMessage(text)
        if (!TextUtils.isEmpty(title)) dialog.setTitle(title)
        if (!start && !TextUtils.isEmpty(promo.attributes.popup_button_text)) {
            dialog.setPositiveButton(promo.attributes.popup_button_text)
            dialog.setDialogClickListener(object : AppEndDialogueBuilder.PositiveClickListener {
                override fun onPositivClick() {
                    context.startActivity(VpnHomeFragment.upgradeIntent(context, false, false, false))
                }
            })
        }
        dialog.show()
    }

    /** Tracks, once per promotion, that its promo subscription ends within a day. */
    fun onOneDayleftToEndPromo(promoId: String?) {
        if (promoId == null || !lastDayWarned.add(promoId)) return
        LocalyticsTrackers.setLastDayPromoWarning(hashMapOf("Promo_ID" to promoId, "Days_Left" to "1"))
    }

    /**
     * A promo deep link (extra "promo_id" = code) opens the redeem dialog with the code once the
     * user is signed in; until then the try counts as failed and is repeated on resume.
     */
    fun checkIfDeepLinking(activity: Activity?) {
        if (activity == null || !NativeHelper.getInstnace().checkActivity(activity)) return
        val code = activity.intent?.getStringExtra("promo_id")
        if (TextUtils.isEmpty(code)) {
            failedDeepLinkingTry = false
            return
        }
        if (!TrafficController.getInstance(activity).isRegistered) {
            failedDeepLinkingTry = true
            return
        }
        failedDeepLinkingTry = false
        activity.intent.removeExtra("promo_id")
        MenuDrawerFragment.showRedeemDialog(activity, code)
    }
}
