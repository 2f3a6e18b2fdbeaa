/*
 * Wraps Play services Google Sign-In around a GoogleApiClient bound to one FragmentActivity, and
 * turns a sign-in activity result into a SocialUserProfile. handle_initialization must run first,
 * because it builds the client that every other method uses. hanlde_onStartConfig and
 * handle_onStopConfig connect and disconnect that client. onClickSignInButton hands back the
 * intent to launch, and performTaskOnActivityResult reads what that intent returns.
 * onConnectionFailed shares mShouldResolve and mIsResolving with the sign-in path, so it starts a
 * resolution only after a sign-in click and never while another is pending.
 */
package com.solvario.sociallogin.socialLogin

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import com.solvario.logger.Logger
import com.solvario.sociallogin.socialLogin.models.SocialUserProfile
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient

class GoogleSignInHandler : GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    /**
     * The caller must start the sign-in intent with request code RC_SIGN_IN (0); RESULT_OK is the
     * platform's Activity.RESULT_OK.
     */
    private var RC_SIGN_IN = 0//use your own id
    private var RESULT_OK = android.app.Activity.RESULT_OK

    private var frag: FragmentActivity? = null

    /**
     * Null until handle_initialization runs, so logout and the start and stop methods check it
     * before use.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * mIsResolving is true while a resolution screen started by onConnectionFailed is pending.
     * mShouldResolve is set by a sign-in click and cleared on connect or on a non-OK result.
     */
    private var mIsResolving = false
    private var mShouldResolve = false

    /**
     * Profile from the latest RC_SIGN_IN result, reset to null at the start of each such result.
     */
    private var personProfile: SocialUserProfile? = null
    private var result: GoogleSignInResult? = null

    override fun onConnected(bundle: Bundle?) {
        // Once connected, a later failure won't start a resolution until the user clicks sign in
        // again.
        mShouldResolve = false
        val signInResult = result

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Logger.logD("signup", "onConnectionFailed:" + connectionResult)
        // Skips resolving unless sign-in was requested and none is already running, so repeated
        // failures open only one resolution screen.
        if (!mIsResolving && mShouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    // The outcome returns through the activity result, where
                    // performTaskOnActivityResult clears mIsResolving and reconnects.
                    connectionResult.startResolutionForResult(frag, RC_SIGN_IN)
                    mIsResolving = true
                } catch (e: IntentSender.SendIntentException) {
                    Logger.logE("singup handler", "Could not resolve ConnectionResult." + e)
                    // Launching failed, so the flag is cleared and the connection retried, which
                    // may bring another failure back here.
                    mIsResolving = false
                    if (mGoogleApiClient != null) mGoogleApiClient!!.connect()
                }

            }
        }
    }

    fun handle_initialization(fragmentActivity: FragmentActivity) {
        frag = fragmentActivity
        // Email, profile and ID token are requested because performTaskOnActivityResult copies
        // each of them from the account.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_SERVER_CLIENT_ID")
                .requestProfile()
                .build()
        // enableAutoManage connects and disconnects with the activity and reports unresolved
        // failures to this handler.
        mGoogleApiClient = GoogleApiClient.Builder(fragmentActivity)
                .enableAutoManage(fragmentActivity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .build()

    }

    fun logout() {
        if (mGoogleApiClient != null && mGoogleApiClient!!.isConnected)
            Auth.GoogleSignInApi.signOut(mGoogleApiClient)

    }

    override fun onConnectionSuspended(i: Int) {

    }

    fun hanlde_onStartConfig() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient?.connect()
        }

    }

    fun handle_onStopConfig() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient!!.disconnect()
        }
    }

    fun onClickSignInButton(): Intent {
        mShouldResolve = true
        mGoogleApiClient?.connect()
        Logger.logE("google signup", "siging in")
        return Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient)
    }


    /**
     * Signs out with an empty callback and returns false in every case.
     */
    fun onClickSignOutButton(): Boolean {
        // Sign out button clicked
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback {
            }
        return false;
    }

    private fun onSignOutClicked() {
    }

    fun performTaskOnActivityResult(requestCode: Int, resultCode: Int, data: Intent): SocialUserProfile? {
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed sign-in stops further automatic resolution, while RESULT_OK
            // leaves mShouldResolve unchanged.
            if (resultCode != RESULT_OK) {
                mShouldResolve = false
            }
            mIsResolving = false
            mGoogleApiClient?.connect()

            result = Auth.GoogleSignInApi.getSignInResultFromIntent(data)
            // Cleared first, so a result with no account returns null instead of the previous
            // profile.
            personProfile = null
            val acct: GoogleSignInAccount? = result?.signInAccount
            if (acct != null) {
                personProfile = SocialUserProfile()
                personProfile?.socialType = "gg_id"
                personProfile?.socialId = acct.id as String
                personProfile?.token_id = acct.idToken as String

                // With no email, one is built from the id plus the Google social suffix. For
                // example, id 123 gives 123 followed by that suffix, which
                // SocialUserProfile.emailEndsWithSocialId recognises.
                if (TextUtils.isEmpty(acct.email)) {
                    personProfile?.email = acct.id!! + "@google-social.com"
                } else
                    personProfile?.email = acct.email as String

                // Names are copied only when non-empty, so missing ones keep the profile's
                // empty-string default.
                if (!TextUtils.isEmpty(acct.givenName)) {
                    personProfile?.firstName = acct.givenName as String
                }

                if (!TextUtils.isEmpty(acct.familyName)) {
                    personProfile?.lastName = acct.familyName as String
                }
            }
        }

        // Returned for any request code, so a code other than RC_SIGN_IN yields the profile from
        // the last sign-in.
        return personProfile

    }

    companion object {
    }


}
