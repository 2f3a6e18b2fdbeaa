/*
 * Turns deep-link intents and link strings into app navigation: opening the home, VPN, upgrade or
 * notification settings screens, or showing share, desktop and rate dialogs. A shared instance
 * comes from getInstance and must be given a context through init before use, and processIntent()
 * with no arguments also needs the intent from the two-argument init. Link text is stripped of its
 * identifier prefix and split on hyphens, and the first piece picks the action. Each open or call
 * method has a get counterpart that returns the Intent instead of starting it. Dialogs are posted
 * to a Handler with a delay rather than shown at once.
 */
package com.talretor.securebrowser.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler

import com.talretor.securebrowser.Appirater
import com.talretor.securebrowser.activity.HomeActivity
import com.talretor.securebrowser.helpers.NativeHelper
import com.talretor.securebrowser.helpers.PlistHelper
import com.talretor.securebrowser.helpers.ScreenNavigation
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import com.talretor.securebrowser.vpn.ui.main.VpnActivity
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper
import com.talretor.securebrowser.util.dialogs.NativeDialogs

class NotificationHandler {


    /**
     * Set by either init overload; because it is lateinit, any method that reads it before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Context
    /**
     * Only the two-argument init sets this, so processIntent() without arguments needs that
     * overload to have run first.
     */
    private lateinit var intent: Intent

    fun init(activity: Activity, intent: Intent) {
        this.activity = activity
        this.intent = intent
    }

    /**
     * Leaves intent unset, which is enough for processIntent(url) and the helper methods but not
     * for processIntent().
     */
    fun init(activity: Context) {
        this.activity = activity
    }

    fun isDeepLink(intent: Intent): Boolean {
        // Since && binds tighter than ||, the identifier-scheme test only qualifies the dataString
        // clause; any non-null data or the ll_deep_link_url extra is enough by itself.
        if (intent.data != null || intent.hasExtra("ll_deep_link_url") || intent.dataString != null && intent.dataString.toString()
                        .contains("invincibull://identifier")) {
            return true
        }
        if (intent.data != null && intent.data.toString().contains("invincibull://url=")) {
            return true
        }
        return false
    }

    fun processIntent(): Boolean {
        if (isDeepLink(intent)) {
            // Web links are declined with false so the caller can handle them, except those on the
            // page.link host, which go on to be parsed.
            if (intent?.data != null && (intent?.data.toString().startsWith("http") && !intent?.data.toString().startsWith("https://invincibull.page.link/"))) {
                return false
            }
        } else {
            return false
        }

        var dynamicLink = ""
        // The ll_deep_link_url extra takes precedence over the intent's data string.
        if (intent.hasExtra("ll_deep_link_url")) {
            dynamicLink = intent.getExtras().getString("ll_deep_link_url")
        } else {
            dynamicLink = intent?.dataString.toString()
        }


        val deeplink = dynamicLink.split("-")
        val linkId = dynamicLink.replace("invincibull://identifier=", "")
        // "vs-desktop" itself contains a hyphen, so it is matched on the whole stripped link;
        // taking the first hyphen piece would leave only "vs". An unmatched identifier does
        // nothing.
        when (val identifier = if (linkId == "vs-desktop") linkId else deeplink[0].replace("invincibull://identifier=", "")) {
            "about" -> {
                ScreenNavigation.getInstance().callHomeActivity(activity, "DKEY_ABOUT")
            }
            "share" -> {
                openVPNScreen(dynamicLink)
            }
            "promo" -> {
                // A promo link without a hyphenated suffix does nothing.
                if (deeplink.size > 1) {
                    ScreenNavigation.getInstance().callVPNScreenPromoDeepLink(activity, deeplink[1])
                }

            }
            "inapp" -> {
                openIAP(dynamicLink)
            }
            "vs-desktop" ->
                openVPNScreen(dynamicLink)
            "browser" -> {
                ScreenNavigation.getInstance().callHomeActivity(activity, "")
            }
            "vpn" -> {
                openVPNScreen(dynamicLink)
            }
            "rate" -> {
                callRate(identifier)
            }
            "settings" -> {
                ScreenNavigation.getInstance().callHomeActivity(activity, "DKEY_ABOUT")
            }
            "trustednetworks" -> {
                openVPNScreen(dynamicLink)

            }
            "enablepushnotifications" -> {
                openNotificationSetting()

            }
        }
        // True means the intent was handled as a deep link, whether or not any identifier matched.
        return true
    }

    /**
     * Parses the url the same way as processIntent() but returns the Intent to start instead of
     * starting it. There is no "rate" branch, so rate links, unknown identifiers and a promo link
     * without a suffix all return null.
     */
    fun processIntent(url: String): Intent? {
        val deeplink = url.split("-")
        val linkId = url.replace("invincibull://identifier=", "")
        when (if (linkId == "vs-desktop") linkId else deeplink[0].replace("invincibull://identifier=", "")) {
            "about" -> {
                return ScreenNavigation.getInstance().getcallHomeActivity(activity, "DKEY_ABOUT")
            }
            "share" -> {
                return getopenVPNScreen(url)
            }
            "promo" -> {
                if (deeplink.size > 1) {
                    return ScreenNavigation.getInstance().getcallVPNScreenPromoDeepLink(activity, deeplink[1])
                }

            }
            "inapp" -> {
                return getopenIAP(url)
            }
            "vs-desktop" ->
                return getopenVPNScreen(url)
            "browser" -> {
                return ScreenNavigation.getInstance().getcallHomeActivity(activity, "")
            }
            "vpn" -> {
                return getopenVPNScreen(url)
            }
            "settings" -> {
                return ScreenNavigation.getInstance().getcallHomeActivity(activity, "DKEY_ABOUT")
            }
            "trustednetworks" -> {
                return getopenVPNScreen(url)


            }
            "enablepushnotifications" -> {
                return getopenNotificationSetting()

            }
        }
        return null
    }

    /**
     * Opens the system notification settings for this app, started from the application instance
     * rather than from the stored context.
     */
    fun openNotificationSetting() {
        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        // The legacy package and uid extras are added on SDK 22 to 25.
        if (Build.VERSION.SDK_INT > 21 && Build.VERSION.SDK_INT < 26) {
            intent.putExtra("app_package", TalretorVPNApplication.getInstance().getPackageName())
            intent.putExtra("app_uid", TalretorVPNApplication.getInstance().getApplicationInfo().uid)
        }
        // The package extra is added from SDK 26.
        if (Build.VERSION.SDK_INT > 25) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", TalretorVPNApplication.getInstance().getPackageName())
        }
        // Started from the application context, which has no task of its own, so it needs a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        TalretorVPNApplication.getInstance().startActivity(intent)
    }

    /**
     * Same settings intent as openNotificationSetting, but without FLAG_ACTIVITY_NEW_TASK and
     * without starting it, so the caller chooses how to launch it.
     */
    fun getopenNotificationSetting(): Intent {
        val intent = Intent()
        intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
        if (Build.VERSION.SDK_INT > 21 && Build.VERSION.SDK_INT < 26) {
            intent.putExtra("app_package", TalretorVPNApplication.getInstance().getPackageName())
            intent.putExtra("app_uid", TalretorVPNApplication.getInstance().getApplicationInfo().uid)
        }
        if (Build.VERSION.SDK_INT > 25) {
            intent.putExtra("android.provider.extra.APP_PACKAGE", TalretorVPNApplication.getInstance().getPackageName())
        }
        return intent
    }

    /**
     * Unlike processIntent, deep here is the whole link after the prefix, so "inapp-2" stays
     * "inapp-2" and reaches the else branch. Branches that build nothing fall through to the final
     * null.
     */
    fun getopenVPNScreen(url: String): Intent? {
        var deep = url.replace("invincibull://identifier=", "")
        // When the active screen list is empty, the full url is passed to ScreenNavigation, which
        // receives it together with the VPN screen request; otherwise the link is dispatched here.
        if (ScreenNavigation.getActiveScreenList().size > 0) {
            when (deep) {
                "share" -> {

                }
                "browser" -> {
                    return ScreenNavigation.getInstance().getcallHomeActivity(activity, "")
                }
                "vpn" -> {
                    return ScreenNavigation.getInstance().getcallVPNScreen(activity)
                }
                "trustednetworks" -> {

                }
                "vs-desktop" -> {

                }
                "about" -> {
                    return ScreenNavigation.getInstance().getcallHomeActivity(activity, "DKEY_ABOUT")
                }
                "rate" -> {

                }
                "inapp" -> {
                    return VpnHomeFragment.upgradeIntent(activity, false, true, true)
                }
                else -> {

                    // "inapp-<n>" carries a discount index
                    if (deep.contains("inapp")) {
                        try {
                            // Example: "inapp-2" gives index 2. A non-numeric suffix such as
                            // "inapp-x" throws NumberFormatException, and the catch then falls
                            // back to the plain upgrade intent, as it does for any exception from
                            // the promo calls.
                            val index = Integer.parseInt(deep.replace("inapp-", ""))
                            val upgradeIntent = VpnHomeFragment.getUpgradeIntent(activity)
                            val discountedArray = PromoHelper.getDiscountedArray(index)
                            // The discounted array for this index is fetched before an ended promo
                            // is cleared.
                            if (PromoHelper.isPromoEnded() == true) {
                                PromoHelper.setCurrentActivePromo(null)
                            }
                            return VpnHomeFragment.getDiscountedIntent(upgradeIntent, discountedArray, "", "", "0")
                        } catch (e: Exception) {
                            return VpnHomeFragment.upgradeIntent(activity, false, true, true)
                        }
                    }
                }
            }
        } else {

            // The original url is passed on, not the stripped identifier.
            return ScreenNavigation.getInstance().getcallVPNScreen(activity, url)
        }
        return null
    }

    /**
     * Launching counterpart of getopenVPNScreen: the share, trustednetworks, vs-desktop, rate and
     * settings branches act here instead of returning nothing.
     */
    fun openVPNScreen(url: String) {
        var deep = url.replace("invincibull://identifier=", "")
        if (ScreenNavigation.getActiveScreenList().size > 0) {
            when (deep) {
                "share" -> {
                    showShareDialog()
                }
                "browser" -> {
                    ScreenNavigation.getInstance().callHomeActivity(activity, "")
                }
                "vpn" -> {
                    ScreenNavigation.getInstance().callVPNScreen(activity)
                }
                "trustednetworks" -> {
                    VpnHomeFragment.onClickAutoConnect(activity)
                }
                "vs-desktop" -> {
                    showVsDialog()
                }
                "about" -> {
                    ScreenNavigation.getInstance().callHomeActivity(activity, "DKEY_ABOUT")
                }
                "rate" -> {
                    showRateWidget()
                }
                "settings" -> {
                    (HomeActivity.getInstance() as HomeActivity).openSettingScreen()
                }
                "inapp" -> {
                    activity.startActivity(VpnHomeFragment.upgradeIntent(activity, false, true, true))
                }
                else -> {

                    // "inapp-<n>" carries a discount index
                    if (deep.contains("inapp")) {
                        try {
                            val index = Integer.parseInt(deep.replace("inapp-", ""))
                            // The discounted screen is started before an ended promo is cleared,
                            // so this launch still uses the current promo data.
                            activity.startActivity(VpnHomeFragment.getDiscountedIntent(VpnHomeFragment.getUpgradeIntent(activity), PromoHelper.getDiscountedArray(index), "", "", "0"))
                            if (PromoHelper.isPromoEnded() == true) {
                                PromoHelper.setCurrentActivePromo(null)
                            }
                        } catch (e: Exception) {
                            activity.startActivity(VpnHomeFragment.upgradeIntent(activity, false, true, true))
                        }
                    }
                }
            }


        } else {
            // With no active screens, the full url goes to ScreenNavigation, as in
            // getopenVPNScreen.
            ScreenNavigation.getInstance().callVPNScreen(activity, url)
        }


    }


    /**
     * Handler() binds to the calling thread's looper, so this must run on a thread that has one,
     * normally the main thread. The dialog appears 800 ms later over the current activity, with an
     * editor for the preferences file named package name plus ".appirater", opened in private mode
     * (0).
     */
    fun showRateWidget() {
        Handler().postDelayed({
            Appirater.showRateDialog(NativeHelper.getInstnace().currentAcitvity, activity?.getSharedPreferences((activity?.packageName + ".appirater"), 0)?.edit())
        }, 800)


    }

    fun showShareDialog() {
        // Same 800 ms delay as the rate widget before the share action runs.
        Handler().postDelayed({
            VpnHomeFragment.onClickVpnAppShare()
        }, 800)

    }

    fun showVsDialog() {
        Handler().postDelayed({
            // The dialog is built on the activity that NativeHelper reports as current when the
            // delay ends, not the stored context.
            NativeDialogs.getShareDesktopAppDialog(NativeHelper.getInstnace().currentAcitvity as Context, PlistHelper.getInstance().vsScreenPopUpText)
        }, 800)

    }

    fun showVsDesktopDialog() {
        Handler().postDelayed({
            // Same delayed desktop dialog as showVsDialog.
            NativeDialogs.getShareDesktopAppDialog(NativeHelper.getInstnace().currentAcitvity as Context, PlistHelper.getInstance().vsScreenPopUpText)
        }, 800)

    }

    fun openIAP(url: String) {
        // In-app links go through the VPN screen dispatch, which handles both "inapp" and
        // "inapp-<n>".
        openVPNScreen(url)

    }

    fun getopenIAP(url: String): Intent? {

        return getopenVPNScreen(url)

    }

    fun openVPN() {
        // Opens the VPN screen with no link attached.
        ScreenNavigation.getInstance().callVPNScreen(activity)
    }

    fun callRate(path: String) {

        // When neither the home nor the VPN activity passes checkActivity, the last screen is
        // opened first and the rate dialog waits 2000 ms plus the 800 ms inside showRateWidget,
        // about 2.8 s in all; otherwise only the 800 ms applies.
        if (!NativeHelper.getInstnace().checkActivity(HomeActivity.getInstance()) && !NativeHelper.getInstnace().checkActivity(VpnActivity.getInstance())) {
            ScreenNavigation.getInstance().initLastScreen(activity, "")
            Handler().postDelayed({
                showRateWidget()
            }, 2000)
        } else {
            showRateWidget()
        }
    }

    companion object {
        /**
         * The holder object is initialised on first access, so the shared instance is created on
         * the first getInstance call and the same one is returned after that.
         */
        fun getInstance() = NotificationHandlerHolder.instance

        private object NotificationHandlerHolder {
            val instance = NotificationHandler()
        }
    }


}
