/*
 * Maps app screens and user actions to configurable name strings and passes them to the
 * application object for reporting. Screen wrappers go through setSTracking, which hands the name
 * to TalretorVPNApplication and then to LocalyticsTrackers. Event wrappers go through setTracking
 * and setEventTracking, which reach only the application object. Every wrapper reads its string
 * from the shared singleton instance at call time. Names start as built-in strings and can be
 * replaced from two nodes of a PList by setPlistData, and later calls then send the replaced
 * names.
 */
package com.talretor.securebrowser.tracking.google_tracking

import com.talretor.securebrowser.parser.PList
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers
import com.talretor.securebrowser.vpn.TalretorVPNApplication

/**
 * Holds one mutable name string per screen and per event. The companion's wrappers read these
 * fields only through the singleton, never through any other GoogleTrackers object.
 */
class GoogleTrackers {
    /**
     * Holds the class's simple name, "GoogleTrackers".
     */
    val TAG = GoogleTrackers::class.java.simpleName

    companion object {
        /**
         * The nested object is initialised on its first access, and that creates the
         * GoogleTrackers the companion hands out.
         */
        private object HOLDER {
            var instance = GoogleTrackers()
        }

        /**
         * The lazy delegate resolves this once, on first read, and every later read returns the
         * same object. setPlistData must therefore be called on this instance for its overrides to
         * change what the wrappers send; calling it on another GoogleTrackers object leaves the
         * reported names unchanged.
         */
        val instance: GoogleTrackers by lazy { HOLDER.instance }

        /**
         * Reports the name as an event. Unlike setSTracking, nothing is sent to Localytics. Every
         * event wrapper below goes through this path, so events never reach Localytics from this
         * class.
         */
        fun setTracking(trackerName: String) {
            setEventTracking(trackerName)
        }

        /**
         * This is the screen report path, used by every setS wrapper. It sends the name to the
         * application object first and then to Localytics, so both receive the identical string on
         * each call.
         */
        fun setSTracking(trackerName: String) {
            // setTrcakerName is the application's own method name, used here as it stands.
            TalretorVPNApplication.getInstance().setTrcakerName(trackerName)

            //Localytics
            setLocalyticsScreenTracking(trackerName)
        }

        /**
         * Passes an empty string as the first argument. The E-wrappers reach it through
         * setTracking.
         */
        fun setEventTracking(trackerName: String) {
            TalretorVPNApplication.getInstance().setEventTrack("", trackerName)
        }

        /**
         * Private, so a Localytics screen report can only be reached through setSTracking.
         */
        private fun setLocalyticsScreenTracking(screen: String) {
            LocalyticsTrackers.setScreenTracking(screen)
        }



        // AppConfigLoading
        fun setSConfigLoadingTracking() {
            // Wrappers take no arguments; the string comes only from the matching SCREEN_ field.
            // Before any override this call sends "AppConfigLoading" to both the application
            // object and Localytics.
            setSTracking(instance.SCREEN_ConfigLoading)
        }

        // Onboarding_1
        fun setSOnboarding1() {
            setSTracking(instance.SCREEN_Onboarding_1)
        }

        // Onboarding_2
        fun setSOnboarding2() {
            setSTracking(instance.SCREEN_Onboarding_2)
        }

        // Onboarding_3
        fun setSOnboarding3() {
            setSTracking(instance.SCREEN_Onboarding_3)
        }

        // Onboarding_4
        fun setSOnboarding4() {
            setSTracking(instance.SCREEN_Onboarding_4)
        }

        // VPN Main
        fun setSVPNMain() {
            setSTracking(instance.SCREEN_VPN_Main)
        }

        // Browser
        fun setSBrowser() {
            setSTracking(instance.SCREEN_Browser)
        }

        // Tabs
        fun setSTabs() {
            setSTracking(instance.SCREEN_Tabs)
        }

        // History
        fun setSHistory() {
            setSTracking(instance.SCREEN_History)
        }

        // Bookmarks
        fun setSBookmarks() {
            setSTracking(instance.SCREEN_Bookmarks)
        }

        // Settings
        fun setSSettings() {
            setSTracking(instance.SCREEN_Settings)
        }

        // App Passcode Lock
        fun setSPasscode() {
            setSTracking(instance.SCREEN_Passcode)
        }

        // App Passcode Change
        fun setSPasscodeChange() {
            setSTracking(instance.SCREEN_PasscodeChange)
        }

        // Privacy
        fun setSPrivacy() {
            setSTracking(instance.SCREEN_Privacy)
        }

        // InAppPurchase
        fun setSInAppPurchase() {
            setSTracking(instance.SCREEN_InAppPurchase)
        }

        // Login
        fun setSLogin() {
            setSTracking(instance.SCREEN_Login)
        }

        // Email Login
        fun setSEmailLogin() {
            setSTracking(instance.SCREEN_EmailLogin)
        }

        // Email SignUp
        fun setSSignUp() {
            setSTracking(instance.SCREEN_SignUp)
        }

        // BlockedTrackers
        fun setSBlockedTrackers() {
            setSTracking(instance.SCREEN_BlockedTrackers)
        }

        // Trackers
        fun setSTrackers() {
            setSTracking(instance.SCREEN_Trackers)
        }

        // DangerousURL
        fun setSDangerousURL() {
            setSTracking(instance.SCREEN_DangerousURL)
        }

        // Help
        fun setSHelp() {
            setSTracking(instance.SCREEN_Help)
        }

        // About
        fun setSAbout() {
            setSTracking(instance.SCREEN_About)
        }

        // PrivacyPolicy
        fun setSPrivacyPolicy() {
            setSTracking(instance.SCREEN_PrivacyPolicy)
        }

        /**
         * From here on the screen wrappers carry no label comment but follow the same path: read
         * the field, then call setSTracking.
         */
        fun setSVirusResults() {
            setSTracking(instance.SCREEN_VirusResults)
        }

        fun setSVPNMenu() {
            setSTracking(instance.SCREEN_VPNMenu)
        }

        fun setSScannersReport() {
            setSTracking(instance.SCREEN_ScannersReport)
        }

        fun setSPrivateData() {
            setSTracking(instance.SCREEN_PrivateData)
        }

        fun setSSettingsVPN() {
            setSTracking(instance.SCREEN_SettingsVPN)
        }

        fun setSGET_STARTED() {
            setSTracking(instance.SCREEN_GET_STARTED)
        }

        /**
         * Spelled with a lowercase s, unlike the other screen wrappers, so callers must use this
         * exact name.
         */
        fun setsFacebookLogin() {
            setSTracking(instance.SCREEN_FacebookLogin)
        }

        fun setSFacebookSignUp() {
            setSTracking(instance.SCREEN_FacebookSignUp)
        }

        fun setSGoogleLogin() {
            setSTracking(instance.SCREEN_GoogleLogin)
        }

        fun setSGoogleSignUp() {
            setSTracking(instance.SCREEN_GoogleSignUp)
        }

        // setSFindMyIP
        fun setSFindMyIP() {
            setSTracking(instance.SCREEN_FindMyIP)
        }

        // setSHome
        fun setSHome() {
            setSTracking(instance.SCREEN_Home)
        }

        // setSLocationChange
        fun setSLocationChange() {
            // Reports the screen string "Location Change" by default, which differs from the event
            // string "LocationChange" sent by setELocationChange through the event path.
            setSTracking(instance.SCREEN_LocationChange)
        }

        // Private Data Preferences
        fun setSPrivateDataPref() { setSTracking(instance.SCREEN_PrivateDataPref) }




        // Login
        fun setELogin() {
            // Event wrappers use setTracking, so these names are reported as events. The "Login"
            // event and the initial "Login" screen name are the same string, so the kind of report
            // depends on which method is called.
            setTracking(instance.EVENT_Login)
        }

        // VPN_Connect
        fun setEVPNConnect() {
            // Sends the current EVENT_VPNConnect string. It stays "VPN_Connect" until the events
            // node supplies a value under the key "VPNConnect".
            setTracking(instance.EVENT_VPNConnect)
        }

        // VPN Menu Desktop Share Clicked
        fun setEDesktop_Share() {
            setTracking(instance.EVENT_Desktop_Share)
        }

        // setELocationChange
        fun setELocationChange() {
            // Same action area as setSLocationChange, but this reports an event with no Localytics
            // call, and its default string has no space.
            setTracking(instance.EVENT_LocationChange)
        }

        // Upgrade_Button
        fun setEUpgrade_Button() {
            setTracking(instance.EVENT_Upgrade_Button)
        }

        // VPN_Browser
        fun setEVPN_Browser() {
            setTracking(instance.EVENT_VPN_Browser)
        }

        // VPN_Only
        fun setEVPN_Only() {
            setTracking(instance.EVENT_VPN_Only)
        }

        // setERegistration
        fun setERegistration() {
            setTracking(instance.EVENT_Registration)
        }

        // Browser Menu Open
        fun setEHamburger_Menu_Open() {
            // The Hamburger_Menu wrappers send browser-menu strings by default. For example, this
            // one sends "Browser Menu Open", not a string that starts with "Hamburger".
            setTracking(instance.EVENT_Hamburger_Menu_Open)
        }

        // Browser Menu Closed
        fun setEHamburger_Menu_Closed() {
            setTracking(instance.EVENT_Hamburger_Menu_Closed)
        }

        // Hamburger Menu Vpn Clicked
        fun setEHamburger_Menu_Vpn() {
            setTracking(instance.EVENT_Hamburger_Menu_Vpn)
        }

        // setEHamburger_Menu_Bookmarks
        fun setEHamburger_Menu_Bookmarks() {
            setTracking(instance.EVENT_Hamburger_Menu_Bookmarks)
        }

        // setEHamburger_Menu_History
        fun setEHamburger_Menu_History() {
            setTracking(instance.EVENT_Hamburger_Menu_History)
        }

        // setEHamburger_Menu_Share
        fun setEHamburger_Menu_Share() {
            setTracking(instance.EVENT_Hamburger_Menu_Share)
        }

        // setEHamburger_Menu_Rate
        fun setEHamburger_Menu_Rate() {
            setTracking(instance.EVENT_Hamburger_Menu_Rate)
        }

        // setEHamburger_Menu_About
        fun setEHamburger_Menu_About() {
            setTracking(instance.EVENT_Hamburger_Menu_About)
        }

        // setEHamburger_Menu_Help
        fun setEHamburger_Menu_Help() {
            setTracking(instance.EVENT_Hamburger_Menu_Help)
        }

        // setEHamburger_Menu_Settings
        fun setEHamburger_Menu_Settings() {
            setTracking(instance.EVENT_Hamburger_Menu_Settings)
        }

        // setEVirus_Scan_Button
        fun setEVirus_Scan_Button() {
            setTracking(instance.EVENT_Virus_Scan_Button)
        }

        // setEBookmark_Button
        fun setEBookmark_Button() {
            setTracking(instance.EVENT_Bookmark_Button)
        }

        // setEVirus_Results
        fun setEVirus_Results() {
            setTracking(instance.EVENT_Virus_Results)
        }

        // setEHomeButton
        fun setEHomeButton() {
            setTracking(instance.EVENT_HomeButton)
        }

        // setEShare
        fun setEShare() {
            // By default this sends "VPN Menu Share Clicked", a different string from
            // setEHamburger_Menu_Share, so the two share actions stay apart in reports.
            setTracking(instance.EVENT_Share)
        }

        // setERate
        fun setERate() {
            setTracking(instance.EVENT_Rate)
        }

        // setEFacebook_login
        fun setEFacebook_login() {
            setTracking(instance.EVENT_Facebook_login)
        }

        // setEGoogle_login
        fun setEGoogle_login() {
            // This is the last event wrapper; like every setE method, it sends nothing to
            // Localytics.
            setTracking(instance.EVENT_Google_login)
        }



    }

    // SCREENS
    var SCREEN_ConfigLoading = "AppConfigLoading"
    /**
     * The four onboarding names are the only screen fields that setPlistData falls back to at
     * their current value rather than at a literal.
     */
    var SCREEN_Onboarding_1 = "Onboarding - Features"
    var SCREEN_Onboarding_2 = "Onboarding - Connect"
    var SCREEN_Onboarding_3 = "Onboarding - Locations"
    var SCREEN_Onboarding_4 = "Onboarding - Devices"
    var SCREEN_VPN_Main = "VPN_Main"
    var SCREEN_Browser = "Browser"
    var SCREEN_Tabs = "Tabs"
    var SCREEN_History = "History"
    var SCREEN_Bookmarks = "Bookmarks"
    var SCREEN_Settings = "Settings"
    var SCREEN_Passcode = "App Passcode Lock"
    var SCREEN_PasscodeChange = "App Passcode Change"
    var SCREEN_InAppPurchase = "InAppPurchase"
    var SCREEN_Privacy = "Privacy"
    /**
     * Shares the text "Login" with EVENT_Login; the two are still separate fields with separate
     * plist keys.
     */
    var SCREEN_Login = "Login"
    var SCREEN_EmailLogin = "Email Login"
    var SCREEN_SignUp = "Email SignUp"
    var SCREEN_BlockedTrackers = "BlockedTrackers"
    var SCREEN_Trackers = "Trackers"
    var SCREEN_DangerousURL = "DangerousURL"
    var SCREEN_Help = "Help"
    var SCREEN_About = "About"
    var SCREEN_PrivacyPolicy = "PrivacyPolicy"
    var SCREEN_VirusResults = "VirusResults"
    var SCREEN_PrivateDataPref = "PrivateDataPref"
    var SCREEN_LocationChange = "Location Change"
    var SCREEN_Home = "Browser Home"
    /**
     * The default ends in a lowercase p, while setPlistData looks the name up under "FindMyIP".
     */
    var SCREEN_FindMyIP = "FindMyIp"
    var SCREEN_VPNMenu = "VPN Menu"
    var SCREEN_GET_STARTED = "Get Started"
    var SCREEN_ScannersReport = "Full Virus Scanners Report"
    var SCREEN_PrivateData = "Private Data Settings"
    var SCREEN_SettingsVPN = "Settings VPN ON Demand"
    var SCREEN_FacebookLogin = "Facebook Login"
    var SCREEN_FacebookSignUp = "Facebook SignUp"
    var SCREEN_GoogleLogin = "Google Login"
    var SCREEN_GoogleSignUp = "Google SignUp"

    // EVENTS
    var EVENT_VPN_Only = "VPN_Only"
    var EVENT_VPN_Browser = "VPN_Browser"
    var EVENT_Upgrade_Button = "Upgrade_Button"
    var EVENT_LocationChange = "LocationChange"
    var EVENT_Desktop_Share = "VPN Menu Desktop Share Clicked"
    var EVENT_VPNConnect = "VPN_Connect"
    var EVENT_Login = "Login"
    var EVENT_Registration = "Registration"
    var EVENT_Hamburger_Menu_Open = "Browser Menu Open"
    var EVENT_Hamburger_Menu_Closed = "Browser Menu Closed"
    var EVENT_Hamburger_Menu_Vpn = "Hamburger Menu Vpn Clicked"
    var EVENT_Hamburger_Menu_Bookmarks = "Hamburger Menu Bookmarks Clicked"
    var EVENT_Hamburger_Menu_History = "Hamburger Menu History Clicked"
    var EVENT_Hamburger_Menu_Share = "Hamburger Menu Share Clicked"
    var EVENT_Hamburger_Menu_Rate = "Hamburger Menu Rate Clicked"
    var EVENT_Hamburger_Menu_About = "Hamburger Menu About Clicked"
    var EVENT_Hamburger_Menu_Help = "Hamburger Menu Help Clicked"
    var EVENT_Hamburger_Menu_Settings = "Hamburger Menu Settings Clicked"
    var EVENT_Virus_Scan_Button = "Virus_Scan_Button"
    var EVENT_Bookmark_Button = "Bookmark_Button"
    var EVENT_Virus_Results = "Virus_Results"
    var EVENT_HomeButton = "HomeButton"
    var EVENT_Share = "VPN Menu Share Clicked"
    var EVENT_Rate = "VPN Menu Rate Clicked"
    var EVENT_Facebook_login = "Facebook_login"
    var EVENT_Google_login = "Google_login"

    /**
     * Overwrites the name fields from two optional nodes of the given PList:
     * "googleanalytics.screennames" for screens and "googleanalytics.events" for events. If a node
     * is missing, that whole group keeps its present values. Within a node that is present, each
     * missing entry falls back as traced below. Nothing is reported from here.
     */
    fun setPlistData(plist: PList) {
        // The node is looked up once for this null check and again for the assignment below. The
        // ?. operators on each read still guard against a null node or entry.
        if (plist.get("googleanalytics.screennames") != null) {
            val googleScreenNames = plist.get("googleanalytics.screennames")

            // Falls back to a literal, not to the current value. If a first call sets this to
            // "Loading" and a later node lacks "ConfigLoading", the field returns to
            // "AppConfigLoading". Every screen line below except the onboarding ones behaves this
            // way.
            SCREEN_ConfigLoading = googleScreenNames?.get("ConfigLoading")?.data ?: "AppConfigLoading"
            // Falls back to the field's own current value, so an override from an earlier call
            // survives a later node that lacks "Onboarding_1". With no earlier override it stays
            // "Onboarding - Features".
            SCREEN_Onboarding_1 = googleScreenNames?.get("Onboarding_1")?.data ?: SCREEN_Onboarding_1
            SCREEN_Onboarding_2 = googleScreenNames?.get("Onboarding_2")?.data ?: SCREEN_Onboarding_2
            SCREEN_Onboarding_3 = googleScreenNames?.get("Onboarding_3")?.data ?: SCREEN_Onboarding_3
            SCREEN_Onboarding_4 = googleScreenNames?.get("Onboarding_4")?.data ?: SCREEN_Onboarding_4
            // Here the plist key and the default string are both "VPN_Main". On many other lines
            // they differ; for example, the key "EmailLogin" maps to the default "Email Login".
            SCREEN_VPN_Main = googleScreenNames?.get("VPN_Main")?.data ?: "VPN_Main"
            SCREEN_Browser = googleScreenNames?.get("Browser")?.data ?: "Browser"
            SCREEN_Tabs = googleScreenNames?.get("Tabs")?.data ?: "Tabs"
            SCREEN_History = googleScreenNames?.get("History")?.data ?: "History"
            SCREEN_Bookmarks = googleScreenNames?.get("Bookmarks")?.data ?: "Bookmarks"
            SCREEN_Settings = googleScreenNames?.get("Settings")?.data ?: "Settings"
            // With "Passcode" absent this becomes "App Passcode Lock", the same as the initial
            // value.
            SCREEN_Passcode = googleScreenNames?.get("Passcode")?.data ?: "App Passcode Lock"
            SCREEN_PasscodeChange = googleScreenNames?.get("PasscodeChange")?.data ?: "App Passcode Change"
            SCREEN_InAppPurchase = googleScreenNames?.get("InAppPurchase")?.data ?: "InAppPurchase"
            SCREEN_Privacy = googleScreenNames?.get("Privacy")?.data ?: "Privacy"
            // With "Login" absent the fallback is the initial "Login".
            SCREEN_Login = googleScreenNames?.get("Login")?.data ?: "Login"
            SCREEN_EmailLogin = googleScreenNames?.get("EmailLogin")?.data ?: "Email Login"
            SCREEN_SignUp = googleScreenNames?.get("SignUp")?.data ?: "Email SignUp"
            SCREEN_BlockedTrackers = googleScreenNames?.get("BlockedTrackers")?.data ?: "BlockedTrackers"
            SCREEN_Trackers = googleScreenNames?.get("Trackers")?.data ?: "Trackers"
            SCREEN_DangerousURL = googleScreenNames?.get("DangerousURL")?.data ?: "DangerousURL"
            SCREEN_Help = googleScreenNames?.get("Help")?.data ?: "Help"
            SCREEN_About = googleScreenNames?.get("About")?.data ?: "About"
            SCREEN_PrivacyPolicy = googleScreenNames?.get("PrivacyPolicy")?.data ?: "PrivacyPolicy"
            SCREEN_VirusResults = googleScreenNames?.get("VirusResults")?.data ?: "VirusResults"
            SCREEN_LocationChange = googleScreenNames?.get("LocationChange")?.data ?: "Location Change"
            SCREEN_PrivateDataPref = googleScreenNames?.get("PrivateDataPref")?.data ?: "PrivateDataPref"
            // The key "Home" sets the screen whose default is "Browser Home", and setSHome reports
            // that string.
            SCREEN_Home = googleScreenNames?.get("Home")?.data ?: "Browser Home"
            SCREEN_VPNMenu = googleScreenNames?.get("VPNMenu")?.data ?: "VPN Menu"
            SCREEN_ScannersReport = googleScreenNames?.get("ScannersReport")?.data ?: "Full Virus Scanners Report"
            SCREEN_PrivateData = googleScreenNames?.get("PrivateData")?.data ?: "Private Data Settings"
            // Reads its own "SettingsVPN" key, separate from SCREEN_PrivateData.
            SCREEN_SettingsVPN = googleScreenNames?.get("SettingsVPN")?.data ?: "Settings VPN ON Demand"
            // The key keeps the underscore form "GET_STARTED", while the default text is "Get
            // Started".
            SCREEN_GET_STARTED = googleScreenNames?.get("GET_STARTED")?.data ?: "Get Started"
            SCREEN_FacebookLogin = googleScreenNames?.get("FacebookLogin")?.data ?: "Facebook Login"
            SCREEN_FacebookSignUp = googleScreenNames?.get("FacebookSignUp")?.data ?: "Facebook SignUp"
            // Each Google screen reads its own key, separate from SCREEN_FacebookSignUp.
            SCREEN_GoogleLogin = googleScreenNames?.get("GoogleLogin")?.data ?: "Google Login"
            SCREEN_GoogleSignUp = googleScreenNames?.get("GoogleSignUp")?.data ?: "Google SignUp"
            // The key and the default differ only in the case of the final letter: "FindMyIP" is
            // looked up, and "FindMyIp" is the fallback.
            SCREEN_FindMyIP = googleScreenNames?.get("FindMyIP")?.data ?: "FindMyIp"
        }

        // Handled independently of the screen node. A PList that carries only events changes event
        // names and leaves every SCREEN_ field as it was.
        if (plist.get("googleanalytics.events") != null) {
            // This local holds the events node, and every EVENT_ line below reads from it.
            val googleScreenNames = plist.get("googleanalytics.events")

            // With "Share" absent this becomes the initial "VPN Menu Share Clicked".
            EVENT_Share = googleScreenNames?.get("Share")?.data ?: "VPN Menu Share Clicked"
            EVENT_Rate = googleScreenNames?.get("Rate")?.data ?: "VPN Menu Rate Clicked"
            // Each event line falls back to a literal equal to the field's initial value. A later
            // call whose node lacks a key therefore resets any earlier override for that event.
            EVENT_HomeButton = googleScreenNames?.get("HomeButton")?.data ?: "HomeButton"
            EVENT_Hamburger_Menu_Open = googleScreenNames?.get("Hamburger_Menu_Open")?.data ?: "Browser Menu Open"
            EVENT_Hamburger_Menu_Closed = googleScreenNames?.get("Hamburger_Menu_Closed")?.data ?: "Browser Menu Closed"
            EVENT_Hamburger_Menu_Vpn = googleScreenNames?.get("Hamburger_Menu_Vpn")?.data ?: "Hamburger Menu Vpn Clicked"
            EVENT_Hamburger_Menu_Bookmarks = googleScreenNames?.get("Hamburger_Menu_Bookmarks")?.data ?: "Hamburger Menu Bookmarks Clicked"
            // The fallback here is the initial History string.
            EVENT_Hamburger_Menu_History = googleScreenNames?.get("Hamburger_Menu_History")?.data ?: "Hamburger Menu History Clicked"
            EVENT_Hamburger_Menu_Share = googleScreenNames?.get("Hamburger_Menu_Share")?.data ?: "Hamburger Menu Share Clicked"
            EVENT_Hamburger_Menu_Rate = googleScreenNames?.get("Hamburger_Menu_Rate")?.data ?: "Hamburger Menu Rate Clicked"
            EVENT_Hamburger_Menu_About = googleScreenNames?.get("Hamburger_Menu_About")?.data ?: "Hamburger Menu About Clicked"
            EVENT_Hamburger_Menu_Help = googleScreenNames?.get("Hamburger_Menu_Help")?.data ?: "Hamburger Menu Help Clicked"
            EVENT_Hamburger_Menu_Settings = googleScreenNames?.get("Hamburger_Menu_Settings")?.data ?: "Hamburger Menu Settings Clicked"
            // The key "Desktop_Share" maps to the default "VPN Menu Desktop Share Clicked", which
            // setEDesktop_Share sends.
            EVENT_Desktop_Share = googleScreenNames?.get("Desktop_Share")?.data ?: "VPN Menu Desktop Share Clicked"
            EVENT_VPN_Only = googleScreenNames?.get("VPN_Only")?.data ?: "VPN_Only"
            EVENT_VPN_Browser = googleScreenNames?.get("VPN_Browser")?.data ?: "VPN_Browser"
            EVENT_Upgrade_Button = googleScreenNames?.get("Upgrade_Button")?.data ?: "Upgrade_Button"
            // Read under "VPNConnect", although the default event string is "VPN_Connect".
            EVENT_VPNConnect = googleScreenNames?.get("VPNConnect")?.data ?: "VPN_Connect"
            // This "Login" key lives in the events node. It can rename the event without touching
            // SCREEN_Login, which is set from the screen node's own "Login" key.
            EVENT_Login = googleScreenNames?.get("Login")?.data ?: "Login"
            EVENT_Registration = googleScreenNames?.get("Registration")?.data ?: "Registration"
            EVENT_Virus_Results = googleScreenNames?.get("Virus_Results")?.data ?: "Virus_Results"
            EVENT_Virus_Scan_Button = googleScreenNames?.get("Virus_Scan_Button")?.data ?: "Virus_Scan_Button"
            EVENT_Bookmark_Button = googleScreenNames?.get("Bookmark_Button")?.data ?: "Bookmark_Button"
            // The event key and default are both "LocationChange", with no space, unlike the
            // screen default "Location Change".
            EVENT_LocationChange = googleScreenNames?.get("LocationChange")?.data ?: "LocationChange"
            EVENT_Facebook_login = googleScreenNames?.get("Facebook_login")?.data ?: "Facebook_login"
            // These event names reach only the application object, through the setE wrappers; none
            // of them go to Localytics.
            EVENT_Google_login = googleScreenNames?.get("Google_login")?.data ?: "Google_login"
        }
    }
}
