/*
 * Sends registration, login, purchase and renewal events to the Facebook App Events logger, each
 * with the user's email and name in a Bundle. init turns on app event logging and builds the
 * logger. getLogger builds it lazily if init was skipped or threw, so each log method works either
 * way. A companion-level enabled flag gates every log method; it is true by default, set through
 * plistConfig and shared by all instances, which are reached through the holder singleton.
 */
package com.solvario.sociallogin.tracking.facebook

import android.app.Application
import android.content.Context
import android.os.BadParcelableException
import android.os.Bundle

import com.solvario.sociallogin.InitLib
import com.solvario.sociallogin.R
import com.solvario.utils.DateHelper
import com.facebook.appevents.AppEventsLogger

import java.math.BigDecimal
import java.util.Currency

class FbTrackingConfig {
    /**
     * Any exception from activation or logger creation is printed and swallowed, leaving logger
     * null so that getLogger retries on the next log call.
     */
    fun init(context: Application) {
        try {
            // Activation reads InitLib.context rather than the Application passed in.
            AppEventsLogger.activateApp(InitLib.context)

            logger = AppEventsLogger.newLogger(context, context.getString(R.string.facebook_app_id))
        } catch (e: BadParcelableException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var logger: AppEventsLogger? = null

    /**
     * Creates the logger on first use with the app id from R.string.facebook_app_id and caches it
     * in the field; later calls return the cached logger whatever context is passed.
     */
    fun getLogger(context: Context): AppEventsLogger? {
        if (logger == null)
            logger = AppEventsLogger.newLogger(context, context.getString(R.string.facebook_app_id))
        return logger
    }

    fun logRegistration(context: Context, email: String, userName: String) {
        if (!enabled)
            return
        logger = getLogger(context)
        val params = Bundle()
        params.putString("Talretor UserEmail", email)
        params.putString("Talretor UserName", userName)
        // Logs the standard Facebook completed-registration event with no parameters, then a
        // custom event carrying the email and name.
        logger!!.logEvent("fb_mobile_complete_registration")
        logger!!.logEvent("VPN USER REGISTERED", params)
    }

    fun logLogin(context: Context, email: String, userName: String) {
        if (!enabled)
            return
        logger = getLogger(context)
        val params = Bundle()
        params.putString("Talretor UserEmail", email)
        params.putString("Talretor UserName", userName)

        logger!!.logEvent("VPN USER LOGIN", params)
    }

    fun logPurchase(
        context: Context,
        email: String,
        userName: String,
        purchaseStart: String,
        purchaseEnd: String,
        subId: String,
        subInterval: String,
        sbsAmount: Double
    ) {
        if (!enabled)
            return
        logger = getLogger(context)
        val params = Bundle()
        params.putString("Talretor UserEmail", email)
        params.putString("Talretor UserName", userName)
        params.putString("Subs Start", purchaseStart)
        params.putString("Subs Ends", purchaseEnd)
        params.putString("Subs Id", subId)
        params.putString("Subs Interval", subInterval)
        params.putDouble("Subs Amount", sbsAmount)

        // The amount is always reported in USD; BigDecimal.valueOf uses the double's string form,
        // so 9.99 stays 9.99 rather than a long binary expansion.
        logger!!.logPurchase(
            BigDecimal.valueOf(sbsAmount),
            Currency.getInstance("USD"), params
        )

        // The same bundle, amount included, is also sent as a custom event.
        logger!!.logEvent("VPN SUBSCRIBED", params)
    }

    fun logPurchaseRenew(
        context: Context,
        email: String,
        userName: String,
        subId: String,
        sbsAmount: Double,
        subInterval: String
    ) {
        if (!enabled)
            return
        logger = getLogger(context)
        val params = Bundle()
        params.putString("Talretor UserEmail", email)
        params.putString("Talretor UserName", userName)
        // The renewal date is the current time formatted by DateHelper, not a value passed in by
        // the caller.
        params.putString("Subs Renews", DateHelper.getInstnace().getServerFormatDate(System.currentTimeMillis()))
        params.putString("Subs Id", subId)
        params.putDouble("Subs Amount", sbsAmount)
        params.putString("Subs Interval", subInterval)

        logger!!.logPurchase(
            BigDecimal.valueOf(sbsAmount),
            Currency.getInstance("USD"), params
        )

        logger!!.logEvent("Renewal", params)
    }

    /**
     * Sets whether tracking is enabled and the Facebook app id
     * */
    fun plistConfig(enabled: Boolean, appId: String) {
        // Writes the companion fields, so the setting applies to every instance, not just this
        // one.
        FbTrackingConfig.enabled = enabled
        FbTrackingConfig.appId = appId
    }

    companion object {
        private var appId: String? = null
        /**
         * Events are logged until plistConfig sets this to false.
         */
        private var enabled = true

        /**
         *Singleton
         * */
        fun getInstance(): FbTrackingConfig {
            return FbTrackingConfigHolder.instance
        }
    }

    /**
     * The object is created on first access through getInstance, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private object FbTrackingConfigHolder {
        val instance = FbTrackingConfig()
    }
}
