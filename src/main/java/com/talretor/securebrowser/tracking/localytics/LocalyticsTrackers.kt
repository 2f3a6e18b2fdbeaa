/*
 * Holds the analytics event and screen names as mutable fields with built-in defaults, and offers
 * static helpers that route each event, user attribute or profile value through one shared set of
 * entry points: setTracking, setDimension and setProfile. The helpers read names from one lazily
 * created shared instance at call time. A name overridden by setPlistData on that instance
 * therefore applies only to events fired after the override runs. The instance methods also
 * subscribe the device to Firebase Messaging topics, or remove it from them, based on VPN state,
 * registration, paid status and background state.
 */
package com.talretor.securebrowser.tracking.localytics

import android.content.Context
import android.text.TextUtils
import com.talretor.securebrowser.helpers.AuthenticationHelper
import com.talretor.securebrowser.helpers.sharedpref.UserPref
import com.talretor.securebrowser.parser.PList
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import com.talretor.securebrowser.vpn.util.TrafficController
import com.talretor.securebrowser.vpn.util.Util
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Keeps per-instance event names. The companion object reads them only through its shared
 * instance, so a separate instance built with LocalyticsTrackers() does not affect what the
 * helpers send.
 */
class LocalyticsTrackers {

    /**
     * These are var rather than val because setPlistData reassigns them. Each initial value
     * matches the fallback literal used there.
     */
    var EVENT_Settings = "Settings Browser"
    var EVENT_VPN_Page = "VPN Page"
    var EVENT_InAppPurchase = "IAP Page"
    var EVENT_VPNMenu = "Settings VPN"
    var EVENT_Upgrade_Button = "Upgrade Button"
    var EVENT_IAP_Success = "IAP Success"
    var EVENT_IAP_Leave = "IAP Leave"
    var EVENT_VPN_Page_First_Time = "VPN Page First Time"
    var EVENT_Browser_Page_First_Time = "Browser Page First Time"
    var EVENT_LocationChange = "Change Location"
    var EVENT_upgrade_from_location_change = "Upgrade from Change Location Fail"
    var EVENT_VPNConnect = "VPN Connect"
    var EVENT_VPNDisconnect = "VPN Disconnect"
    var EVENT_Logout = "Logout"
    var EVENT_Revenue = "Revenue"
    var EVENT_Share = "Share App"
    var EVENT_Desktop_Share = "Share Desktop"
    var EVENT_Rate = "Rate"
    var EVENT_Auto_Connect_Page = "Auto Connect Page"
    var EVENT_Auto_Connect_Change = "Auto Connect Change"
    var EVENT_Auto_Protect_Alert = "Auto Protect Alert"
    var EVENT_LOGIN="LOGIN"
    var EVENT_REGISTRATION="REGISTRATION"
    var EVENT_Onboarding_1 = "Onboarding - Features"
    var EVENT_Onboarding_2 = "Onboarding - Connect"
    var EVENT_Onboarding_3 = "Onboarding - Locations"
    var EVENT_Onboarding_4 = "Onboarding - Devices"
    var EVENT_First_Open = "First Open"
    var EVENT_Promo_Start = "Promo Start"
    var EVENT_Promo_End = "Promo End"
    var EVENT_Promo_one_day_left = "Last Promo Day Left"
    var EVENT_Promo_day_left = "Promo Days Left"
    var EVENT_Current_Subscription_Status = "Current Subscription Status"


    var EVENT_Browser_Page = "Browser Page"
    var EVENT_Browser_New_Tab = "Browser New Tab"
    var EVENT_Bookmarks = "Bookmarks"
    var EVENT_Browser_History = "Browser History"
    var EVENT_VPN_Off_with_Auto_Protect = "VPN Off with Auto Protect"
    var EVENT_EXHAUSTED_TRAFFIC = "Out Of Data"


    /**
     * setPlistData does not override the screen names, so they keep these values.
     */
    var SCREEN_BROWSER = "BROWSER"
    var SCREEN_UPGRADE = "UPGRADE"
    var SCREEN_IAP_MONTHLY= "IAP MONTHLY"
    var SCREEN_IAP_ANNUAL = "IAP ANNUAL"
    var SCREEN_LOGOUT ="LOGOUT"
    var SCREEN_SHARE ="SHARE"
    var SCREEN_RATE ="RATE"
    var SCREEN_ABOUT ="ABOUT"
    var SCREEN_HELP ="HELP"

    var SCREEN_BROWSER_TRACKER = "BROWSER TRACKER"
    var SCREEN_BROWSER_SCAN = "BROWSER SCAN"
    var SCREEN_BROWSER_HISTORY = "BROWSER HISTORY"
    var SCREEN_BROWSER_BOOKMARKS = "BROWSER BOOKMARKS"
    var SCREEN_BROWSER_SETTINGS = "BROWSER SETTINGS"
    var SCREEN_BROWSER_MENU = "BROWSER MENU"
    var SCREEN_BROWSER_HELP = "BROWSER HELP"
    var SCREEN_BROWSER_SHARE = "BROWSER SHARE"
    var SCREEN_BROWSER_RATE = "BROWSER RATE"


    companion object {
        val TAG = LocalyticsTrackers::class.java.simpleName

        /**
         * Delegates to HOLDER, whose object is created on first access. The default lazy delegate
         * synchronizes that first read, so every caller shares the same instance.
         */
        val instance: LocalyticsTrackers by lazy { HOLDER.instance }

        /**
         * Convenience overload for events with no attributes. It forwards a new empty map to the
         * private setTracking.
         */
        fun setTracking(trackerName: String) {
            val map = HashMap<String,String>()
            setTracking(trackerName, map)
}

        /**
         * The args array is never read; the event is sent with an empty attribute map.
         */
        fun setTracking(trackerName: String, args: Array<String?>) {
            val map = HashMap<String,String>()

            setTracking(trackerName, map)
        }

        /**
         * Each no-argument helper below reads the current name from the shared instance when it is
         * called, rather than caching it. A later setPlistData call changes what the next call
         * sends.
         */
        fun setEVPNMenu() {
            setTracking(instance.EVENT_VPNMenu)
        }

        fun setESettings() {
            setTracking(instance.EVENT_Settings)
        }
        fun setEInAppPurchase() {
            setTracking(instance.EVENT_InAppPurchase)
        }
        fun setELogout() {
            setTracking(instance.EVENT_Logout)
        }
        fun setEVpnMain(){
            setTracking(instance.EVENT_VPN_Page)
        }
        /**
         * Revenue is not sent as a named event. All four values go unchanged to setLTV, and
         * EVENT_Revenue is not read here.
         */
        fun setERevenue(purchaseName : String, sku :String, type : String, price : Long){
            setLTV(purchaseName, sku, type, price)
        }
        fun setEVPNConnect(){
            setTracking(instance.EVENT_VPNConnect)
        }
        fun setEVPNDisconnect(){
            setTracking(instance.EVENT_VPNDisconnect)
        }
        fun setEDesktop_Share(){
            setTracking(instance.EVENT_Desktop_Share)
        }
        /**
         * The caller's map is passed straight through as the event attributes. The helper neither
         * copies nor edits it.
         */
        fun setELocationChange(status: HashMap<String,String>){
            setTracking(instance.EVENT_LocationChange,status)
        }
        fun setTrafficExhausted(status: HashMap<String,String>){
            setTracking(instance.EVENT_EXHAUSTED_TRAFFIC,status)
        }



        fun setEUpgrade_from_location_change(){
            setTracking(instance.EVENT_upgrade_from_location_change)
        }
        fun setEUpgrade_Button(){
            setTracking(instance.EVENT_Upgrade_Button)
        }
        fun setEIAP_Success(){
            setTracking(instance.EVENT_IAP_Success)
        }
        fun setEIAP_Leave(promo_id: HashMap<String, String>){
            setTracking(instance.EVENT_IAP_Leave,promo_id)
        }
        fun setEVPN_Page_First_Time(){
            setTracking(instance.EVENT_VPN_Page_First_Time)
        }
        fun setEBrowser_Page_First_Time(){
            setTracking(instance.EVENT_Browser_Page_First_Time)
        }
        fun setEShare(){
            setTracking(instance.EVENT_Share)
        }

        fun setAuto_Connect_Page(){
            setTracking(instance.EVENT_Auto_Connect_Page)
        }
        /**
         * Takes a read-only Map, unlike most map-taking helpers here, so callers may pass
         * mapOf(...) directly.
         */
        fun setAuto_Connect_Change(map: Map<String, String>){
            setTracking(instance.EVENT_Auto_Connect_Change, map)
        }
        fun setAuto_Protect_Alert(map: Map<String, String>){
            setTracking(instance.EVENT_Auto_Protect_Alert, map)
        }
        fun setERate(){
            setTracking(instance.EVENT_Rate)
        }
        fun setERegistration(){
            setTracking(instance.EVENT_REGISTRATION)
        }
        fun setELogin(){
            setTracking(instance.EVENT_LOGIN)
        }
        fun setEOnboarding1(){
            setTracking(instance.EVENT_Onboarding_1)
        }
        fun setEOnboarding2(){
            setTracking(instance.EVENT_Onboarding_2)
        }
        fun setEOnboarding3(){
            setTracking(instance.EVENT_Onboarding_3)
        }
        fun setEOnboarding4(){
            setTracking(instance.EVENT_Onboarding_4)
        }

        fun setFirstOpen(){
            setTracking(instance.EVENT_First_Open)
        }

        fun setBrowserPage(){
            setTracking(instance.EVENT_Browser_Page)
        }
        fun setBrowserNewTab(){
            setTracking(instance.EVENT_Browser_New_Tab)
        }
        fun setBookmarks(){
            setTracking(instance.EVENT_Bookmarks)
        }
        fun setBrowserHistory(){
            setTracking(instance.EVENT_Browser_History)
        }
        fun setVpnOffWithAutoProtect(){
            setTracking(instance.EVENT_VPN_Off_with_Auto_Protect)
        }
        fun setEPromoStart(status: HashMap<String,String>){
            setTracking(instance.EVENT_Promo_Start,status)
        }
        fun setEPromoEnd(status: HashMap<String,String>){
            setTracking(instance.EVENT_Promo_End,status)
        }
        fun setEPromo_one_day_left(status: HashMap<String,String>){
            setTracking(instance.EVENT_Promo_one_day_left,status)
        }

        /**
         * Sends under EVENT_Promo_day_left ("Promo Days Left"), not EVENT_Promo_one_day_left, even
         * though the method name mentions the last day.
         */
        fun setLastDayPromoWarning(values: HashMap<String, String>) {
            setTracking(instance.EVENT_Promo_day_left,values)
        }

        fun setCurrentSubscriptionStatus(values: HashMap<String, String>) {
            setTracking(instance.EVENT_Current_Subscription_Status,values)
        }


        /**
         * Only an exact, case-sensitive licenseType of "paid" counts as paid. For example, "Paid"
         * or "premium" is reported as "Free".
         */
        fun setUserType() {
            val isPaidUser = TrafficController.getInstance(TalretorVPNApplication.getInstance() as Context).licenseType == "paid"

            var valueToSend = ""
            valueToSend = when (isPaidUser) {
                true -> "Paid"
                false -> "Free"
            }
            // Slot 0 holds the free or paid label. The other helpers below use fixed slots 1 to 6
            // and 8 to 12.
            LocalyticsTrackers.setDimension(0, valueToSend)
        }

        /**
         * Even codes 0, 2 and 4 map to "Monthly" and odd codes 1, 3 and 5 map to "Annual".
         */
        fun setUserPaidType(type: Int) {

            var valueToSend = ""
            when (type) {
                0 -> valueToSend = "Monthly"
                1 -> valueToSend = "Annual"
                2 -> valueToSend = "Monthly"
                3 -> valueToSend = "Annual"
                4 -> valueToSend = "Monthly"
                5 -> valueToSend = "Annual"
                // Code 6 leaves without sending anything, so slot 1 keeps whatever value it had
                // before.
                6 -> return
            }

            // A code outside 0 to 6, such as 7, matches no branch, so the empty string is sent.
            LocalyticsTrackers.setDimension(1, valueToSend)
        }



        fun setUserRegisteredType() {
            var type = ""

            var registrationType = AuthenticationHelper.getInstnace().getTalretorUser().userRegisteredType
            // The value is lowercased before matching, so "FB" becomes "fb" and is reported as
            // "Facebook".
            registrationType = registrationType.toLowerCase()
            when (registrationType) {
                "facebook" -> type = "Facebook"
                "fb" -> type = "Facebook"
                "google" -> type = "Google"
                "email" -> type = "Email"
            }

            // Any type not listed above, including an empty one, falls back to "Email", so slot 2
            // is never sent empty.
            if (TextUtils.isEmpty(type)) {
                type = "Email"
            }
            setDimension(2, type)

        }

        fun setPaidSource() {
            var paidSource = AuthenticationHelper.getInstnace().getTalretorUser().source

            if (TextUtils.isEmpty(paidSource)) {
                paidSource = "Android"
            }
            // capitalize changes only the first character. For example, "ios" becomes "Ios" and
            // "ANDROID" stays as it is.
            paidSource = paidSource.capitalize()
            setDimension(5, paidSource)
        }

        /**
         * The caller's string goes into slot 6 without checking or normalizing it.
         */
        fun setLastCountryConnected(typeString : String) {
            setDimension(6,typeString)
        }

        /**
         * The count arrives as a string and is sent as a Long profile value. It defaults to 1 when
         * the string is empty.
         */
        fun setDevicesRegistered() {
            val devicesCount = AuthenticationHelper.getInstnace().getTalretorUser().devices_count
            var devices_count = 1L

            // A non-empty string that is not a whole number, such as "2.0", makes toLong throw
            // NumberFormatException.
            if (!TextUtils.isEmpty(devicesCount)) {
                devices_count = devicesCount.toLong()
            }
            setProfile("Devices Registered", devices_count)
        }

        /**
         * Applies the same empty-to-"Android" and capitalize steps as setPaidSource, but writes to
         * slot 3 instead of slot 5.
         */
        fun setUserRegisteredPlateformType() {
            var plateform = AuthenticationHelper.getInstnace().getTalretorUser().source
            if (TextUtils.isEmpty(plateform)) {
                plateform = "Android"
            }
            plateform = plateform.capitalize()
            setDimension(3, plateform)
        }

        /**
         * Reports slot 4 as "yes" or "no" from the UserPref isBrowser flag.
         */
        fun setBorrowerUser() {
            var value = "no"

            if (UserPref.getInstance().isBrowser) {
                value = "yes"
            }
            setDimension(4, value)
        }
        /**
         * Reports slot 8 as "yes" or "no" from the stored autoConnect preference.
         */
        fun setIsAutoConnectUser() {
            var value = "no"

            if (UserPref.getInstance().autoConnect) {
                value = "yes"
            }
            setDimension(8, value)
        }
        fun setIsDesktopUser() {
            var value = "no"

            val userPref = AuthenticationHelper.getInstnace().getTalretorUser().desktop_registered
            // The default is "no". A flag counts only when it is non-empty and equals "true" in
            // any letter case, so "TRUE" gives "yes" and "1" gives "no".
            if (!TextUtils.isEmpty(userPref) && userPref.toLowerCase() == "true") {
                value = "yes"
            }

            setDimension(9, value)
        }
        /**
         * Uses the same rule as the desktop check, with ios_registered written to slot 10.
         */
        fun setIsIosUser() {
            var value = "no"
            val userPref = AuthenticationHelper.getInstnace().getTalretorUser().ios_registered
            if (!TextUtils.isEmpty(userPref) && userPref.toLowerCase() == "true") {
                value = "yes"
            }

            setDimension(10, value)
        }
        /**
         * The logic is reversed from the desktop and iOS checks: the default is "yes".
         */
        fun setIsAndroidUser() {
            var value = "yes"

            val userPref = AuthenticationHelper.getInstnace().getTalretorUser().android_registered
            // Only a non-empty value other than "true" turns this into "no". An empty flag stays
            // "yes", and "False" gives "no".
            if (!TextUtils.isEmpty(userPref) && !(userPref.toLowerCase() == "true")) {
                value = "no"
            }
            setDimension(11, value)
        }
        /**
         * The caller's string is written to slot 12 as given.
         */
        fun setIsCancellSubscription(value : String) {
            setDimension(12, value)
        }


        /**
         * Every event helper in this object reaches this single overload, either directly or
         * through the no-attribute overloads above.
         */
        private fun setTracking(eventName: String, map: Map<String, String>) {

                  }

        private fun setLTV(purchaseName : String, sku :String, type : String, price : Long) {


        }

            /**
             * Callers pass a fixed slot number as count, not a quantity. It ranges from 0 to 12 in
             * this object.
             */
            fun setDimension(count: Int, value: String) {

            }

        /**
         * Holds the one instance handed out by the lazy instance property.
         */
        private object HOLDER {
            var instance = LocalyticsTrackers()
        }

        fun setScreenTracking(screenName:String){

        }


        /**
         * Numeric profile attribute. It is used for the install flag, the registered device count
         * and the traffic figure.
         */
        fun setProfile(name: String, value: Long) {

        }
        fun setProfile(name: String, value: String) {

        }



    }

    // Event names come from the plist when present, otherwise the defaults are used.
    fun setPlistData(plist: PList) {
        // When the plist has no "localytics.events" section, nothing is reassigned and earlier
        // names stay.
        if (plist.get("localytics.events") != null) {
            val localytics = plist.get("localytics.events")
            // Each missing key falls back to the literal default, not to the field's current
            // value. Calling this twice with a plist lacking a key resets that name to its
            // default.
            EVENT_VPNMenu = localytics?.get("VPNMenu")?.data ?: "Settings VPN"
            EVENT_InAppPurchase = localytics?.get("InAppPurchase")?.data ?: "IAP Page"
            EVENT_Settings = localytics?.get("Settings")?.data ?: "Settings Browser"
            EVENT_VPN_Page = localytics?.get("VPN_Page")?.data ?: "VPN Page"
            EVENT_Desktop_Share = localytics?.get("Desktop_Share")?.data ?: "Share Desktop"
            EVENT_LocationChange = localytics?.get("LocationChange")?.data ?: "Change Location"
            EVENT_upgrade_from_location_change = localytics?.get("upgrade_from_location_change")?.data ?: "Upgrade from Change Location Fail"
            EVENT_Logout = localytics?.get("Logout")?.data ?: "Logout"
            EVENT_Revenue = localytics?.get("Revenue")?.data ?: "Revenue"
            EVENT_Rate = localytics?.get("Rate")?.data ?: "Rate"
            EVENT_Share = localytics?.get("Share")?.data ?: "Share App"
            EVENT_Upgrade_Button = localytics?.get("Upgrade_Button")?.data ?: "Upgrade Button"
            EVENT_IAP_Success = localytics?.get("IAP_Success")?.data ?: "IAP Success"
            EVENT_IAP_Leave = localytics?.get("IAP_Leave")?.data ?: "IAP Leave"
            EVENT_VPN_Page_First_Time = localytics?.get("VPN_Page_First_Time")?.data ?: "VPN Page First Time"
            EVENT_Browser_Page_First_Time = localytics?.get("Browser_Page_First_Time")?.data ?: "Browser Page First Time"
            EVENT_VPNConnect = localytics?.get("VPNConnect")?.data ?: "VPN Connect"
            EVENT_VPNDisconnect = localytics?.get("VPNDisconnect")?.data ?: "VPN Disconnect"
            EVENT_Auto_Connect_Page = localytics?.get("Auto_Connect_Page")?.data ?: "Auto Connect Page"
            EVENT_Auto_Connect_Change = localytics?.get("Auto_Connect_Change")?.data ?: "Auto Connect Change"
            EVENT_Auto_Protect_Alert = localytics?.get("Auto_Protect_Alert")?.data ?: "Auto Protect Alert"
            // The plist keys for login and registration are lowercase ("login", "registration"),
            // unlike the field names.
            EVENT_LOGIN = localytics?.get("login")?.data ?: "LOGIN"
            EVENT_REGISTRATION = localytics?.get("registration")?.data ?: "REGISTRATION"
            EVENT_Onboarding_1 = localytics?.get("Onboarding_1")?.data ?: "Onboarding - Features"
            EVENT_Onboarding_2 = localytics?.get("Onboarding_2")?.data ?: "Onboarding - Connect"
            EVENT_Onboarding_3 = localytics?.get("Onboarding_3")?.data ?: "Onboarding - Locations"
            EVENT_Onboarding_4 = localytics?.get("Onboarding_4")?.data ?: "Onboarding - Devices"
            EVENT_First_Open = localytics?.get("First_Open")?.data ?: "First Open"
            EVENT_Promo_Start = localytics?.get("Promo_Start")?.data ?: "Promo Start"
            EVENT_Promo_End = localytics?.get("Promo_End")?.data ?: "Promo End"
            // This fallback matches the field's initial value ("Last Promo Day Left"), so a plist
            // section lacking this key keeps the default event name.
            EVENT_Promo_one_day_left = localytics?.get("Last_Promo_Day_Left")?.data ?: "Last Promo Day Left"
            EVENT_Promo_day_left = localytics?.get("Promo_Days_Left")?.data ?: "Promo Days Left"
            EVENT_Current_Subscription_Status = localytics?.get("Current_Subscription_Status")?.data ?: "Current Subscription Status"

            EVENT_Browser_Page = localytics?.get("Browser_Page")?.data ?: "Browser Page"
            EVENT_Browser_New_Tab = localytics?.get("Browser_New_Tab")?.data ?: "Browser New Tab"
            EVENT_Bookmarks = localytics?.get("Bookmarks")?.data ?: "Bookmarks"
            EVENT_Browser_History = localytics?.get("Browser_History")?.data ?: "Browser History"


            EVENT_VPN_Off_with_Auto_Protect = localytics?.get("VPN_Off_with_Auto_Protect")?.data ?: "VPN Off with Auto Protect"
            EVENT_EXHAUSTED_TRAFFIC = localytics?.get("Out_Of_Data")?.data ?: "Out Of Data"


        }
    }

    fun installEvent() {

        // Sets the "VitalSecurity User" profile to 1 or 0 from isNewInstall. Any other value sets
        // nothing.
        when (UserPref.getInstance().isNewInstall) {
            1 -> {
                setProfile("VitalSecurity User", 1L)
            }
            0 -> {
                setProfile("VitalSecurity User", 0L)

            }
        }
    }


    fun addVPNONEvent() {
        // Only registered users are subscribed to "VPN_ON" and have their traffic profile
        // refreshed.
        if(TrafficController.getInstance(TalretorVPNApplication.getInstance() as Context).isRegistered) {
            FirebaseMessaging.getInstance().subscribeToTopic("VPN_ON")
            updateTrafficProfile()
        }
    }

    /**
     * Guarded by the same registration check, so calling it from addVPNOFFEvent does nothing for
     * unregistered users.
     */
    fun updateTrafficProfile() {
        if(TrafficController.getInstance(TalretorVPNApplication.getInstance() as Context).isRegistered) {
            setProfile("Traffic Usage", getConsumedTraffic())
        }
    }

    fun getTotalTraffic(): Long {
        val TotalTraffic = TrafficController.getInstance(TalretorVPNApplication.getInstance() as Context).totalTraffic
        // The raw total is converted by Util.humanReadableByteCountLong and then capped below. For
        // example, 1500 is reported as 1000 and 250 is passed through.
        var humanreadableTraffic = Util.humanReadableByteCountLong(TotalTraffic)

        if(humanreadableTraffic > 1000){
            humanreadableTraffic = 1000.toLong()
        }
        return humanreadableTraffic
    }

    /**
     * Same conversion and 1000 cap as getTotalTraffic, applied to consumed traffic. This is the
     * value updateTrafficProfile sends as "Traffic Usage".
     */
    fun getConsumedTraffic(): Long {
        val ConsumedTraffic = TrafficController.getInstance(TalretorVPNApplication.getInstance() as Context).consumedTraffic

        var  humanreadableTraffic = Util.humanReadableByteCountLong(ConsumedTraffic)
        if(humanreadableTraffic > 1000){
            humanreadableTraffic = 1000.toLong()
        }
        return humanreadableTraffic
    }

    /**
     * Pairs with removeFromBackground on the same "Background" topic.
     */
    fun addToBackgroundChannels() {
        FirebaseMessaging.getInstance().subscribeToTopic("Background")
    }
    fun removeFromBackground() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("Background")
    }


    /**
     * Unsubscribes from "VPN_ON" with no registration check, so it is applied even if the
     * subscribe step was skipped.
     */
    fun addVPNOFFEvent() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("VPN_ON")
        updateTrafficProfile()
    }

    fun subscribePaidUser(context:Context) {
        val trafficController = TrafficController.getInstance(context)
        // Uses the passed context rather than the application instance. Paid users leave both free
        // topics and free users join both, so the two topics always change together.
        if(trafficController.isPaid){
            FirebaseMessaging.getInstance().unsubscribeFromTopic("FreeUsers")
            FirebaseMessaging.getInstance().unsubscribeFromTopic("Free")
        }else{
            FirebaseMessaging.getInstance().subscribeToTopic("FreeUsers")
            FirebaseMessaging.getInstance().subscribeToTopic("Free")
        }
    }

}
