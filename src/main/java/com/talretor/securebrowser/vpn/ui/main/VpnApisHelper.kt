/*
 * Fetches the VPN license through NetworkManager, caps repeated failed attempts, handles the
 * response on a background thread and reports the outcome on the default EventBus. The companion
 * flags are shared state: updateLicence reads and sets the license ones, and refreshApis clears
 * them so the next call goes back to the network. currentLicense keeps the last type and expiry,
 * so tracking, scheduling and the caller's success callback run only when the license differs. Two
 * helper checks decide whether promos can be validated and whether an expired-token auto-login
 * should stop a fetch.
 */
package com.talretor.securebrowser.vpn.ui.main

import android.content.Context
import android.text.TextUtils
import com.android.volley.VolleyError
import com.talretor.securebrowser.helpers.AuthenticationHelper
import com.talretor.securebrowser.helpers.sharedpref.UserPref
import com.talretor.securebrowser.jobScheduler.ScheduleHitConfig
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers
import com.talretor.securebrowser.util.AppConfig
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import com.talretor.securebrowser.vpn.controller.JsonConfigParser
import com.talretor.securebrowser.vpn.controller.network.NetworkManager
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener
import com.talretor.securebrowser.vpn.eventbus.LicenceFetched
import com.talretor.securebrowser.vpn.eventbus.LicenceFetchedFailed
import com.talretor.securebrowser.vpn.eventbus.LicenceFetchedVPN
import com.talretor.securebrowser.vpn.subscriptions.SubscriptionHelper
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper
import com.talretor.securebrowser.vpn.util.TrafficController
import de.greenrobot.event.EventBus
import org.json.JSONObject

class VpnApisHelper {

    /**
     * Incremented before every request and not reset in this class. Once it reaches 3, non-forced
     * calls post LicenceFetchedFailed, and an error may fall back to local data.
     */
    var licenFailedCount: Int = 0
    /**
     * When true, a success posts LicenceFetchedVPN and hands the response to the caller's
     * listener, returning before the license-change check.
     */
    var waitingLicenceForVpnConnect = false
    var currentLicense: CurrentLicense? = null

    companion object {
        var isLicenseFetched = false
        var licenseAlreadyFetched = false
        var isUserFetched = false
        var isPromoListFetched = false

        /**
         * Single shared instance, created lazily through the holder object.
         */
        val instance: VpnApisHelper by lazy { HOLDER.instance }

        private object HOLDER {
            var instance = VpnApisHelper()
        }
    }

    /**
     * True only when the license has been fetched, at least one promo is stored and a user is
     * signed in.
     */
    fun shouldCheckPromoValidaity(context: Context): Boolean {
        val promoList = PromoHelper.getInstance().getAllPromoList(context)
        val isPromoPresent = promoList != null && promoList.size > 0
        if (isLicenseFetched && isPromoPresent) {
            if (AuthenticationHelper.getInstnace().talretorUser != null) return true
        }
        return false
    }
    /**
     * A registered user with an expired token returns true, and updateLicence then returns without
     * fetching.
     */
    fun shouldAutoLogin(context: Context): Boolean {
        if (TrafficController.getInstance(context).isRegistered) {
            if (UserPref.getInstance().isTokenExpires) return true
        }
        return false
    }

    private fun getLicense(isToServerHit: Boolean, context: Context, listener: NetworkResultListener?) {
        // Cleared before each request, so it reads false until a success path sets it again.
        isLicenseFetched = false
        NetworkManager.getInstance(context).fetchLicence(isToServerHit, context, listener)
    }

    @JvmOverloads
    fun updateLicence(isToServerHit: Boolean, force: Boolean, context: Context, networkResultListener: NetworkResultListener? = null) {
        // An earlier success short-circuits a non-forced call, which only marks the license as
        // fetched.
        if (licenseAlreadyFetched && !force) {
            isLicenseFetched = true
            return
        }
        if (shouldAutoLogin(context)) return
        // After three failed attempts the count is 3, so a non-forced call posts a failure without
        // a request. A forced call skips this check and still increments the count.
        if (licenFailedCount >= 3 && !force) {
            EventBus.getDefault().post(LicenceFetchedFailed())
            return
        }
        licenFailedCount++
        getLicense(isToServerHit, context, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                // Parsing and follow-up work run on a new thread, so listeners and EventBus
                // subscribers are called off the network callback's thread.
                Thread(Runnable {
                    licenseAlreadyFetched = true
                    // While a temporary purchase token is stored, parsing is skipped and
                    // TrafficController keeps its earlier values.
                    if (TextUtils.isEmpty(UserPref.getInstance().tempPurchaseToken))
                        JsonConfigParser.parseJsonLicense(TalretorVPNApplication.getInstance(), response)
                    if (waitingLicenceForVpnConnect) {
                        EventBus.getDefault().post(LicenceFetchedVPN())
                        if (networkResultListener != null) {
                            networkResultListener.executeOnSuccess(response)
                            return@Runnable
                        }
                    }
                    val licenseType = TrafficController.getInstance(TalretorVPNApplication.getInstance()).licenseType
                    val licenseExpiry = TrafficController.getInstance(TalretorVPNApplication.getInstance()).licenseExpiry
                    // A null currentLicense counts as new, so the first success after refreshApis
                    // always takes the update branch.
                    val ifNewLicense= !ifLicenseSame(licenseType!!, licenseExpiry)
                    if (ifNewLicense) {
                        updateCurrentLicense(licenseType, licenseExpiry)
                        AppConfig.LocalDataHelper.updateLicenseJson(response)
                        LocalyticsTrackers.setUserType()
                        if (TrafficController.getInstance(context).isRegistered) {
                            ScheduleHitConfig.getInstance().scheduleWifiStatusChange()
                        }
                        // Set true only on this changed-license branch.
                        isLicenseFetched = true
                        networkResultListener?.executeOnSuccess(response)
                    }
                    // The event is flagged as changed when the call was forced or the license
                    // differs.
                    EventBus.getDefault().post(LicenceFetched(response, force || ifNewLicense))
                    if (!SubscriptionHelper.getInstance().ifSubscriptionIsFetched())
                        SubscriptionHelper.getInstance().initRequiredSubsUpdation(context, isToServerHit)
                }).start()
            }

            override fun executeOnError(error: VolleyError) {
                networkResultListener?.executeOnError(error)
                // Once failures reach 3 and local JSON support is on, bundled data is posted as
                // the license, flagged as unchanged.
                if (licenFailedCount >= 3 && AppConfig.supportOfLocalJsons) {
                    isLicenseFetched = true
                    EventBus.getDefault().post(LicenceFetched(AppConfig.LocalDataHelper.getOneGBUser(), false))
                }
            }
        })
    }

    /**
     * After this reset, the next updateLicence hits the network and treats its result as a new
     * license.
     */
    fun refreshApis() {
        isLicenseFetched = false
        licenseAlreadyFetched = false
        currentLicense = null
    }

    fun ifLicenseSame(type: String, expiry: String): Boolean {
        if (currentLicense != null)
            if (currentLicense!!.type == type && currentLicense!!.expiry == expiry)
                return true
        return false
    }

    fun updateCurrentLicense(type: String, expiry: String) {
        // If either value is empty, the previous currentLicense is kept.
        if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(expiry)) {
            currentLicense = CurrentLicense(type, expiry)
        }
    }
    class CurrentLicense(val type: String, val expiry: String) {
    }
}
