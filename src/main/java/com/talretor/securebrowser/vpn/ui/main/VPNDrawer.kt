/*
 * Hosts the menu drawer fragment and holds the social sign-in handlers that logoutFb signs out.
 * onCreate registers this activity with the helper, initialises Google sign-in and adds the menu
 * fragment; startForResult opens it with request code 30. Resume and stop toggle the application's
 * background flag, so the app counts as in the foreground only between those two calls. Slide
 * animations mark entry from the right and exit on back.
 */
package com.talretor.securebrowser.vpn.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.solvario.sociallogin.socialLogin.FbSignInHandler
import com.solvario.sociallogin.socialLogin.GoogleSignInHandler
import com.talretor.securebrowser.R
import com.talretor.securebrowser.helpers.NativeHelper
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

open class VPNDrawer : AppCompatActivity(), GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
    /**
     * Numeric ids for menu entries; every value is distinct, with the debug and promo actions
     * starting at 106.
     */
    class MoIdentifier {

        companion object {
            const val menu_logout = 1
            const val menu_upgrade = 2
            const val menu_secure_browser = 3
            const val menu_share = 4
            const val menu_rate = 5
            const val menu_about = 6
            const val menu_help = 7
            const val menu_my_ip = 8
            const val menu_settings = 9
            const val menu_change_pwd = 10
            const val menu_vs_desktop = 11
            const val menu_login = 12
            const val menu_register = 13
            const val menu_auto_connect = 14
            const val menu_trustednetworks = 15
            const val menu_redeem_offer = 16
            const val menu_submit_debug_report = 106
            const val menu_make_you_token_expire = 107
            const val menu_make_you_time_expire = 108
            const val cancel_all_promos = 109
            const val testing_Location_promo = 110
            const val menue_watch = 111
        }


    }

    private var mGoogleApiClient:GoogleApiClient? = null
    private lateinit var googleSignInHandler:GoogleSignInHandler

    companion object {

        const val Drawer_Result:Int = 30

        fun startForResult(activity:Activity) {
            val intent = Intent(activity, VPNDrawer::class.java)
            activity.startActivityForResult(intent, Drawer_Result)
        }
    }

    override fun onCreate(savedInstanceState:Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_drawer)

        // Points the helper at this activity; the assignment happens on each creation, not on
        // resume.
        NativeHelper.getInstnace().currentAcitvity = this
        overridePendingTransition(R.anim.enter_from_right, R.anim.enter_to_left)

        googleSignInHandler = GoogleSignInHandler()
        // Initialisation must happen here, before logoutFb, which calls logout on this handler.
        googleSignInHandler!!.handle_initialization(this)
        // This uses add rather than replace, so after a recreation the fragment manager's restored
        // menu fragment stays and this one is added on top.
        supportFragmentManager.beginTransaction().add(R.id.frame_container, MenuDrawerFragment.getInstance
        ()).commitAllowingStateLoss()
    }

    override fun onResume() {
        super.onResume()
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, false)
    }

    override fun onStop() {
        // The flag is set before super.onStop, whereas onResume sets it after super.onResume.
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, true)
        super.onStop()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right)
    }

    fun logoutFb() {
        FbSignInHandler.LogoutUser()
        // Facebook logout runs first, so one call ends both sessions.
        googleSignInHandler!!.logout()
    }

    override fun onConnected(bundle:Bundle?) {

    }

    override fun onConnectionFailed(p0:ConnectionResult) {
    }

    override fun onConnectionSuspended(p0:Int) {
    }
}
