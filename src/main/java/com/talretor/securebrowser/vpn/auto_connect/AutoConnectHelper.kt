/*
 * Decides whether to bring the VPN up on its own when the device is on a Wi-Fi network that is not
 * in the user's trusted list, and then drives that attempt. A status change enters through
 * whenStatusChanged. The SSID check and preference gates lead to startAutoConnect, which either
 * presses the home fragment's VPN button when VpnActivity is live, or binds BrariliaOpenVpnService
 * and fetches the licence, refreshing the login first if needed. A successful licence fetch lands
 * in networkResultListener, which checks usage against the traffic limit and, if there is room,
 * starts a connection to the default server through VpnUtil. State is shared across these steps
 * through the instance fields (currentContext, jobService, mService from the binding) and the
 * companion flags.
 */
package com.talretor.securebrowser.vpn.auto_connect

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.text.TextUtils
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.android.volley.VolleyError
import com.brarilia.common.id.HardwareId
import com.brarilia.common.utils.HashUtility
import com.talretor.securebrowser.R
import com.talretor.securebrowser.activity.SplashScreen
import com.talretor.securebrowser.activity.TutorialActivity
import com.talretor.securebrowser.helpers.AuthenticationHelper
import com.talretor.securebrowser.helpers.NativeHelper
import com.talretor.securebrowser.helpers.PlistHelper
import com.talretor.securebrowser.helpers.ToastHelper
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper
import com.talretor.securebrowser.helpers.logger.Logger
import com.talretor.securebrowser.helpers.security.WifiSecurityHelper
import com.talretor.securebrowser.helpers.sharedpref.UserPref
import com.talretor.securebrowser.jobScheduler.ScheduleJobService
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import com.talretor.securebrowser.vpn.controller.JsonConfigParser
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient
import com.talretor.securebrowser.vpn.controller.network.NetworkManager
import com.talretor.securebrowser.vpn.controller.network.NetworkResultListener
import com.talretor.securebrowser.vpn.eventbus.LicenceFetched
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService
import com.talretor.securebrowser.vpn.ui.authentication.SetupAccountActivity
import com.talretor.securebrowser.vpn.ui.main.VpnActivity
import com.talretor.securebrowser.vpn.ui.main.VpnApisHelper
import com.talretor.securebrowser.vpn.ui.main.VpnHomeFragment
import com.talretor.securebrowser.vpn.ui.promo.PromoHelper
import com.talretor.securebrowser.vpn.util.AutoClose
import com.talretor.securebrowser.vpn.util.TalretorVpnPrefs
import com.talretor.securebrowser.vpn.util.TrafficController
import com.talretor.securebrowser.vpn.util.VpnUtil

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import de.greenrobot.event.EventBus

import java.util.HashMap

import org.json.JSONObject

/**
 * Meant to be used through the companion's shared instance, so every caller sees the same context,
 * job service and binding; the public constructor still allows separate copies.
 */
class AutoConnectHelper : VpnStatus.ByteCountListener {
    /**
     * Set by startAutoConnect; while it is null the licence listener does nothing, so a licence
     * fetched before any auto-connect attempt triggers no traffic check or connection.
     */
    var currentContext: Context? = null
    /**
     * Refreshed by checkIfTrusted on every status change; it stays at the last read value, which
     * is empty when no SSID could be read.
     */
    private var currentSsid: String = ""
    /**
     * Set only in whenStatusChanged, when the caller's context is a ScheduleJobService. While it
     * is null createAutoConnectNofication returns at once and startOpenVpnThread falls back to the
     * application context.
     */
    private var jobService: ScheduleJobService? = null
    /**
     * Recomputed on each call to checkIfLimitReached; while true, updateTrafficUI does not call
     * makeVpnConnection.
     */
    private var isReachedTrafficLimit = false
    /**
     * Assigned only in initVpn; launchVPN and startOpenVpnThread read it, so reaching them before
     * initVpn throws UninitializedPropertyAccessException.
     */
    private lateinit var mSelectedProfile: VpnProfile
    /**
     * Filled by getDefaultServerVpnId together with the region below. A failed lookup leaves the
     * previous values, so they stay at 0 and empty until the first successful lookup.
     */
    private var mSelectedServerId: Long = 0
    private var mSelectedServerRegion: String =""
    private var licenFailedCount: Int = 0
    /**
     * Set to true when an attempt is deferred because the splash or tutorial screen is in front;
     * this class never reads it or clears it.
     */
    var waitingHomeForAutoConnect: Boolean = false
    /**
     * While true, initVpnIfNot does not press the VPN button, even if the VPN is down.
     */
    var isUserDisconnectedAutoConnection: Boolean = false
    /**
     * Starts true and is turned false the first time usage crosses the low-data threshold,
     * whatever the promo call returns, so the low-data promo is tried at most once per helper
     * instance.
     */
    private var isLowDataReached: Boolean = true

    /**
     * Success handler for the licence fetches in autoLoginIfRequested. It runs the traffic check
     * that may connect, and when VpnActivity is the current activity it also posts LicenceFetched
     * so the screen can pick up the response. executeOnError is empty, so a failed fetch ends the
     * attempt without any message.
     */
    val networkResultListener = object : NetworkResultListener {
        override fun executeOnSuccess(response: JSONObject?) {
            if (currentContext != null) {
                updateTrafficUI(currentContext!!)

                if (NativeHelper.getInstnace().currentAcitvity != null) {
                    if (NativeHelper.getInstnace().currentAcitvity is VpnActivity) {
                        EventBus.getDefault().post(LicenceFetched(response,true))
                    }
                }

            }
        }
        override fun executeOnError(error: VolleyError?) {
        }
    }

    /**
     * Binding is asynchronous, so mService stays null until onServiceConnected runs; until then
     * isVpnConnected and isVpnConnecting both report false.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mService = (service as BrariliaOpenVpnService.LocalBinder).service
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mService = null
        }
    }
    val TAG = AutoConnectHelper::class.java.simpleName

    override fun updateByteCount(bytesIn: Long, bytesOut: Long, diffIn: Long, diffOut: Long) {
        val trafficController =
            TrafficController.getInstance(TalretorVPNApplication.getInstance())
        val traffic = trafficController.getTraffic()
        val limit = trafficController.getTrafficLimit()
    }


    /**
     * instance is created lazily through HOLDER on first access. startedAutoConnecting blocks new
     * attempts for 3 seconds after one starts, and isAutoConnection is set once runVPN has
     * requested a connection.
     */
    companion object {
        val instance: AutoConnectHelper by lazy { HOLDER.instance }
        var startedAutoConnecting: Boolean = false
        var isAutoConnection = false

        private object HOLDER {
            var instance = AutoConnectHelper()
        }
    }

    fun getCurrentSsid(): String {
        return currentSsid
    }

    fun setCurrentSsid(currentSsid: String) {
        this.currentSsid = currentSsid
    }

    /**
     * Request code 0, immutable. REORDER_TO_FRONT brings an existing VpnActivity forward
     * instead of stacking a new one.
     */
    private fun getMainActivityPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, VpnActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        return PendingIntent.getActivity(
            context, 0,
            intent, PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Requires jobService, because the notification is posted through it and then used to put that
     * service in the foreground. Only msg is shown. On Android O and later the channel is created
     * before posting; creating a channel whose id already exists does not add a second one.
     */
    fun createAutoConnectNofication(
        msg: String,
        msgIfNotCalledByService: String
    ) {
        if (jobService == null) return
        val notificationManager =
            jobService!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "Invincibill VPN"
            val mChannel = NotificationChannel(
                "com.invincibull.vpn",
                name,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager?.createNotificationChannel(mChannel)
        }
        val tbuilder =
            NotificationCompat.Builder(jobService!!, "com.invincibull.vpn")

        tbuilder.setContentTitle(
            (ResourceHelper.getInstance().getString(R.string.notifcation_title_notconnect))
        )

        tbuilder.setContentText(msg)
        tbuilder.setStyle(NotificationCompat.BigTextStyle().bigText(msg))

        // Decodes the launcher icon and scales it to 128 by 128 pixels, without filtering, for the
        // large icon.
        tbuilder.setLargeIcon(
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(
                    TalretorVPNApplication.getInstance().getResources(),
                    R.mipmap.app_icon
                ), 128, 128, false
            )
        )

        // onlyAlertOnce keeps repeated posts under the same id from sounding again, and autoCancel
        // removes the notification when the user taps it to open VpnActivity.
        tbuilder.setOnlyAlertOnce(true)
        tbuilder.setOngoing(false)
        tbuilder.setAutoCancel(true)
        tbuilder.setContentIntent(getMainActivityPendingIntent(jobService!!.getBaseContext()))
        tbuilder.setSmallIcon(R.drawable.notification_icon)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) lpNotificationExtras(tbuilder)

        val notification = tbuilder.build()

        // The non-null assertion throws if the system returned no NotificationManager.
        notificationManager!!.notify(1, notification)

        // Uses the same id 1 as the notify call above, so the foreground notification replaces the
        // posted one instead of adding a second.
        jobService?.startForeground(
            1,
            notification
        )
    }

    @TargetApi(21)
    private fun lpNotificationExtras(nbuilder: NotificationCompat.Builder) {
        nbuilder.setCategory(Notification.CATEGORY_SERVICE)
        nbuilder.setLocalOnly(true)
    }

    /**
     * Turning autoConnect off makes whenStatusChanged skip every later attempt until the
     * preference is turned back on; the change is also reported with the value "off".
     */
    fun onManuallDisconnectAutoConnect(context: Context, vpnHomeFragment: VpnHomeFragment) {
        UserPref.getInstance().autoConnect = false
        val map = HashMap<String, String>()
        map["value"] = "off"
        LocalyticsTrackers.setAuto_Protect_Alert(map)

    }

    /**
     * Acts only on Wi-Fi. It skips the attempt if one started less than 3 seconds ago, if
     * auto-connect is off, if the tutorial has not been shown, or if the SSID is trusted;
     * non-Wi-Fi changes do nothing. jobService is captured before startAutoConnect so that the
     * notification and service-start paths can use it later.
     */
    fun whenStatusChanged(context: Context) {
        when (WifiSecurityHelper.getInstance().isWifiNetwork(context)) {
            true -> {
                if (!startedAutoConnecting) {
                    if (UserPref.getInstance().autoConnect)
                        if (UserPref.getInstance().isTutorialScreenShowed)
                            // Besides the check itself, this call stores the current SSID on the
                            // shared instance.
                            if (!instance.checkIfTrusted(context)) {
                                if (context is ScheduleJobService) jobService = context
                                startAutoConnect(context)
                            }
                }
            }
            else -> {

            }
        }
    }

    /**
     * An empty SSID shows a toast and counts as untrusted, so the attempt still goes ahead. The
     * list match is exact and case-sensitive: SSID "Home" against a stored "home" gives false.
     */
    fun checkIfTrusted(context: Context): Boolean {
        val networks: Array<String>
        currentSsid =
            WifiSecurityHelper.getInstance().getSsid(context)
        if (TextUtils.isEmpty(currentSsid)) {
            ToastHelper.showToast("ssid is null ", Toast.LENGTH_SHORT)
            return false
        } else {
            networks = UserPref.getInstance().trustedNetworks
        }
        return networks.contains(currentSsid)
    }

    /**
     * When the splash or tutorial screen is in front, it only sets the waiting flag and returns.
     * Otherwise the no-argument Handler uses the calling thread's Looper, so this must run on a
     * thread that has one; after 3000 ms it clears the re-entry guard.
     */
    private fun startAutoConnect(context: Context) {
        if (NativeHelper.getInstnace().currentAcitvity != null) {
            if (NativeHelper.getInstnace().currentAcitvity is SplashScreen
                || NativeHelper.getInstnace().currentAcitvity is TutorialActivity
            ) {

                waitingHomeForAutoConnect = true
                return
            }
        }

        currentContext = context
        startedAutoConnecting = true
        Handler().postDelayed({
            startedAutoConnecting = false
        }, 3000)
        initVpnIfNot(context)
        makeLocalyticsEvent(context)

    }

    /**
     * When VpnActivity is live and its home fragment is added, it either presses the VPN button
     * (setup screen closed, VPN down, user has not disconnected) or does nothing, and returns in
     * both cases. Only when that screen is not available does it bind the service and start the
     * licence refresh.
     */
    private fun initVpnIfNot(context: Context) {
        licenFailedCount = 0

        if(NativeHelper.getInstnace().checkActivity(VpnActivity.getInstance())){
           if (  VpnActivity.getInstance().vpnHomeFragment.isAdded) {
               //if setup activity not currently opened
               if (!SetupAccountActivity.isSetupAccountLive) {
                   if ( VpnActivity.getInstance().vpnHomeFragment.isAdded) {
                       if (!isVpnConnected() && !isUserDisconnectedAutoConnection) {
                           VpnActivity.getInstance().vpnHomeFragment.clickVPNBtnOnUi()
                           return

                       }
                   }
               }
                   // Reached whenever the home fragment is added, so a visible home screen always
                   // keeps the background binding path from running, even when the button is not
                   // pressed.
                   return
           }
        }

            var intent = Intent(
                context,
                BrariliaOpenVpnService::class.java
            )
            intent.action =
                "de.blinkt.openvpn.START_SERVICE"

            // Binds through the application context so that the binding is not tied to the
            // lifetime of the passed context; BIND_AUTO_CREATE creates the service if it is not
            // running.
            context.applicationContext.bindService(
                intent,
                mConnection,
                Context.BIND_AUTO_CREATE
            )

            // Runs straight after bindService returns, so if the licence answers before the
            // binding completes, mService is still null and the VPN counts as neither connected
            // nor connecting.
            onResumeRefresh(context)


    }

    /**
     * Looks the profile up by key first and then by name. If both lookups fail it logs an error
     * and returns, leaving mSelectedProfile unset.
     */
    fun initVpn(context: Context, key: String) {
        var lastConnectedProfile: VpnProfile? =
            ProfileManager.get(context, key)
        if (lastConnectedProfile == null) {
            lastConnectedProfile =
                ProfileManager.getInstance(context).getProfileByName("")
        }
        if (lastConnectedProfile == null) {
            Logger.logE(TAG, ("unable to retrieve profile to connect"))
            return
        }
        mSelectedProfile = lastConnectedProfile
        launchVPN(context)
    }

    /*
    * Start VPN
    * */
    private fun launchVPN(context: Context) {
        // Does nothing unless the VPN-permission flag is already set. The username is a fixed
        // prefix plus the SHA-1 of the device's hardware id, so it is the same on every run on
        // that device.
        if (  UserPref.getInstance().isUserHadGivenVPNPermission) {
            UserPref.getInstance().setUserHadGivenVPNPermission(true)
            /*
        * Using device secure Id
        * */
            val user =
                "0211-" + HashUtility.sha1(HardwareId.get(context))

            mSelectedProfile.mUsername = user

            //pw is for non-registered setup
            if (TrafficController.getInstance(context).isRegistered) {
                mSelectedProfile.mTransientPW =
                    TalretorVpnPrefs.getAuthToken(TalretorVPNApplication.getInstance())
            } else {
                mSelectedProfile.mTransientPW = user
            }

            ToastHelper.showToast(
                jobService,
                ResourceHelper.getInstance().getString(R.string.Auto_connecting_VPN), Toast.LENGTH_SHORT
            )

            // Each call starts a new thread; nothing here stops two starts from running at once.
            startOpenVpnThread().start()
        }
    }

    /**
     * Starts the service from the job service's base context when one is set, otherwise from the
     * application context. On Android O and later it uses startForegroundService, which requires
     * the service to call startForeground shortly after it starts. Either catch branch posts the
     * public-Wi-Fi notification, which only appears when jobService is set.
     */
    private inner class startOpenVpnThread : Thread() {
        override fun run() {
            try {
                if (jobService != null) {

                    // prepareStartService builds the start intent from the profile, and setClass
                    // then points it explicitly at BrariliaOpenVpnService.
                    val intent = mSelectedProfile.prepareStartService(jobService)
                    intent.setClass(
                        jobService!!.getBaseContext(),
                        BrariliaOpenVpnService::class.java
                    )
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        jobService?.getBaseContext()?.startForegroundService(intent)
                    } else {
                        jobService?.getBaseContext()?.startService(intent)
                    }

                } else if (TalretorVPNApplication.getInstance() != null) {
                    val intent = mSelectedProfile.prepareStartService(
                        TalretorVPNApplication.getInstance()
                    )
                    intent.setClass(
                        TalretorVPNApplication.getInstance(),
                        BrariliaOpenVpnService::class.java
                    )

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        TalretorVPNApplication.getInstance().startForegroundService(intent)
                    } else {
                        TalretorVPNApplication.getInstance().startService(intent)
                    }
                }


            } catch (e: IllegalStateException) {
                // Android 8 and later throws IllegalStateException when a background app calls
                // startService.
                createAutoConnectNofication(
                    ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg),
                    ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg)
                )
            }
            catch (e: Exception) {
                createAutoConnectNofication(
                    ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg),
                    ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg)
                )
            }
        }
    }

    private fun makeLocalyticsEvent(context: Context) {

    }


    /**
     * The region saved as last used is whatever getDefaultServerVpnId left in
     * mSelectedServerRegion, which may be from an earlier lookup if this one found nothing.
     */
    private fun runVPN(context: Context) {
         mSelectedServerId = getDefaultServerVpnId(context)
        TalretorVpnPrefs.saveLastUsedServer(
            TalretorVPNApplication.getInstance(),
            mSelectedServerRegion
        )
        VpnUtil.startVpnConnection(context, mSelectedServerId,true)
        isAutoConnection = true
    }


    /**
     * Reads the region under "default_server", queries the content provider for it and takes _id
     * from the first row. If the preference is empty, the cursor is null or it has no rows, the
     * previous mSelectedServerId is returned, which is 0 before any success. The cursor is closed
     * whenever it was non-null.
     */
    private fun getDefaultServerVpnId(context: Context): Long {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        var selectedServerRegion: String? =
            pref.getString("default_server", null)
        if (!TextUtils.isEmpty(selectedServerRegion)) {
            val cursor = ContentProviderClient().getServer(
                context,
                selectedServerRegion
            )
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    mSelectedServerId =
                        cursor.getLong(cursor.getColumnIndex("_id"))
                    mSelectedServerRegion = selectedServerRegion!!
                }
                AutoClose.closeSilently(cursor)
            }
        }
        return mSelectedServerId
    }


    /**
     * When the service reports no process running, it shows the notification instead of
     * connecting. Otherwise it connects only if the VPN is neither connected nor connecting and no
     * auto-login is pending.
     */
    private fun makeVpnConnection(context: Context) {
        if (BrariliaOpenVpnService.noProcessRunning) {
            val string = ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg)

            createAutoConnectNofication(
                (string),
                ResourceHelper.getInstance().getString(R.string.you_are_in_public_wifi_msg)
            )
        } else {
            if (! isVpnConnected() && ! isVpnConnecting()) {
                if (! VpnApisHelper.instance.shouldAutoLogin(context)) {
                    runVPN(context)
                }
            }
        }
    }

    private fun onResumeRefresh(context: Context) {

        autoLoginIfRequested(context)
    }

    /**
     * Both connecting levels count: the server has replied, or no reply yet.
     */
    private fun isVpnConnecting(): Boolean {
        return mService != null && (mService?.connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED || mService?.connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
    }

    protected var mService: BrariliaOpenVpnService? = null


    fun isVpnConnected(): Boolean {
        return mService != null && mService?.connectionStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
    }


    /**
     * Does nothing while a connection is in progress. Traffic is the stored amount plus the new
     * amount. Zero traffic, a zero limit and no registration are taken as no usage data yet and
     * end the attempt; a registered user with a zero limit goes on to connect.
     */
    private fun updateTrafficUI(context: Context) {

        if (!isVpnConnecting()) {
            val trafficController =
                TrafficController.getInstance(
                    TalretorVPNApplication.getInstance()
                )
            val traffic = trafficController.getTraffic() + trafficController.getNewTraffic()
            val limit: Long = trafficController.getTrafficLimit()

            if (traffic == 0L && limit == 0L && !trafficController.isRegistered) {
                return
            } else {

                checkIfLimitReached(context, traffic, limit)
                if (!isReachedTrafficLimit) {
                    makeVpnConnection(context)
                }
            }
        }
    }

    /**
     * When a login refresh is needed it clears the logout flag and refreshes the token; success
     * leads to the licence fetch, and failure clears the login state and shows a session-expired
     * toast. Without a pending refresh the licence is fetched at once.
     */
    protected fun autoLoginIfRequested(context: Context) {
        if (VpnApisHelper.instance.shouldAutoLogin(context)) {
            VpnActivity.UserLogout = false
            AuthenticationHelper.getInstnace()
                .initRefreshToken(object : AuthenticationHelper.AutoLoginResult {
                    override fun autoLoginResults(result: Boolean) {

                        when (result) {
                            true -> {
                                NetworkManager.getInstance(context)
                                    .fetchBrariliaLicence(context, networkResultListener)
                            }
                            false -> {
                                VpnHomeFragment.preLogoutPref(context)
                                Toast.makeText( context,ResourceHelper.getInstance().getString(R.string.user_session_expired),Toast.LENGTH_SHORT).show()

                            }

                        }
                    }
                })
        } else {
            NetworkManager.getInstance(context)
                .fetchBrariliaLicence(context, networkResultListener)
        }
    }


    /**
     * Disconnects through VpnUtil when the VPN is up; a VPN still connecting is left as it is.
     */
    fun reachedTrafficLimit(context: Context) {
        if (isVpnConnected()) {
            VpnUtil.stopVpnConnection(context, mService)
        }
        if (!isVpnConnected() && !isVpnConnecting()) {

        }
    }


    /**
     * The percentage is floored to two decimals: traffic 1 and limit 3 give 33.333…, times 100 is
     * 3333.33, floored to 3333, divided by 100 is 33.33. With data_tank_min of 10, the low-data
     * promo is tried from 90 percent, and at 100 percent or more the VPN is stopped. A limit of
     * zero or less never counts as reached.
     */
    private fun checkIfLimitReached(context: Context, traffic: Long, limit: Long) {
        if (limit > 0) {
            val percentage =
                kotlin.math.floor((traffic.toDouble()) * 100 / (limit.toDouble()) * 100) / 100
            // Cleared on every check, so a limit raised above current usage lets connections
            // resume.
            isReachedTrafficLimit = false
            try {
                // An exception from reading the threshold is caught here, so the 100 percent check
                // below still runs.
                if (percentage >= 100 - PlistHelper.getInstance().getData_tank_min().toDouble()) {
                    if (isLowDataReached) {
                        if (PromoHelper.getInstance().lowDataPromoActivation(context)) {
                            isLowDataReached=false
                            Logger.logE("low_data", "Activated")
                        } else {
                            isLowDataReached=false
                            Logger.logE("low_data", "unavailable")
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (percentage >= 100) {
                isReachedTrafficLimit = true
                reachedTrafficLimit(context)
            }
        } else {
            isReachedTrafficLimit = false
        }
    }

    //Bandwidth Manager
    private inner class FetchTrafficConsumption : NetworkResultListener {
        /**
         * The response is parsed only when no temporary purchase token is stored; otherwise it is
         * ignored.
         */
        override fun executeOnSuccess(response: JSONObject?) {

            if (TextUtils.isEmpty(
                    UserPref.getInstance().tempPurchaseToken
                )
            ) {

                JsonConfigParser.parseJsonTrafficConsumption(
                    TalretorVPNApplication.getInstance(),
                    response
                )
            }
        }

        /**
         * Errors are only printed; the stored traffic consumption is left unchanged.
         */
        override fun executeOnError(error: VolleyError?) {
            error?.printStackTrace()
        }
    }
}
