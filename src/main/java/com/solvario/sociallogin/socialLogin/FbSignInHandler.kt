/*
 * Runs Facebook login and turns the result into a SocialUserProfile passed to a listener.
 * handle_initialization must run first: it stores the activity, creates the CallbackManager and
 * records whether a live token exists. onClickSignInButton logs out, starts a read-permission
 * login from the button's fragment and registers the callbacks. The host must forward activity
 * results through performTaskOnActivityResult so those callbacks fire. On success, an asynchronous
 * Graph me-request fetches id, name and email, and getFacebookData maps the response into the
 * profile.
 */
package com.solvario.sociallogin.socialLogin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.solvario.logger.Logger
import com.solvario.sociallogin.InitLib
import com.solvario.sociallogin.R
import com.solvario.sociallogin.socialLogin.models.SocialUserProfile
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays

class FbSignInHandler {
    private var activity: Activity? = null
    private var loginButton: LoginButton? = null
    private var callbackManager: CallbackManager? = null
    private val EMAIL = "email"
    /**
     * Only the log message in onClickSignInButton reads this; it does not change the login flow.
     */
    private var loggedIn: Boolean = false
    /**
     * Holds the most recently built profile. getFacebookData writes it, and both outcomes in
     * getUserDetails pass its current value to the listener.
     */
    private var socialUserProfile: SocialUserProfile? = null
    private var loginManager: LoginManager? = null


    /**
     * Called once per finished attempt: success gives a profile and an empty message, cancel and
     * SDK errors give null, and a failed profile build gives the held profile with an error
     * message.
     */
    interface FBResultListener {
        fun onResult(socialUserProfiles: SocialUserProfile?, success: Boolean, msg: String)
    }

    companion object {
        /**
         * Clears the SDK's current session. onClickSignInButton calls it before every login, so
         * each click starts a new login instead of reusing the session.
         */
        fun LogoutUser() {
            LoginManager.getInstance().logOut()
        }

        public fun initLib(context: Context) {}

    }

    fun setFragment(fragment: Fragment, btn: FbLoginBtn) {
        btn.setFragment(fragment)
    }

    public fun handle_initialization(activity: Activity) {
        this.activity = activity
        // Creates a fresh manager on every call; onClickSignInButton registers its callback with
        // whichever manager exists at click time.
        callbackManager = CallbackManager.Factory.create()

        // True only for a live token.
        loggedIn = if (AccessToken.getCurrentAccessToken() != null) {
            !AccessToken.getCurrentAccessToken().isExpired
        } else {
            false
        }
    }

    fun onClickSignInButton(loginButton: FbLoginBtn, listener: FBResultListener) {
        Logger.logE("Fb", "login clicked...." + loggedIn + loginButton)

        LogoutUser()
        // The login screen is hosted by the fragment that was set on the button through
        // setFragment.
        LoginManager.getInstance()
            .logInWithReadPermissions(
                loginButton.fragment,
                Arrays.asList("public_profile", "email")
            )
        // Registering after starting the login still works, because the result arrives later
        // through performTaskOnActivityResult.
        loginButton.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                Logger.logE("fb", "log in successful")
                getUserDetails(loginResult,listener)
            }

            override fun onCancel() {
                val msg = InitLib.context.getString(R.string.user_cancel_authentication)
                listener.onResult(null, false, msg)
                Logger.logE("fb", "cancelled......")
            }

            override fun onError(exception: FacebookException) {
                // The SDK's own message is used when present; a null or empty one falls back to
                // the generic parsing-error string.
                if (!exception.message.isNullOrEmpty()) {
                    val msg = exception.message as String
                    listener.onResult(null, false, msg)
                } else {
                    val msg = InitLib.context.getString(R.string.error_while_parsing_user_detail)
                    listener.onResult(null, false, msg)
                }
                Logger.logE("fb", "error$exception")

            }
        })
    }

    /**
     * Must be called from the host's onActivityResult, or none of the login callbacks fire. Before
     * handle_initialization it does nothing.
     */
    fun performTaskOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (callbackManager != null) callbackManager!!.onActivityResult(
            requestCode,
            resultCode,
            data
        )

    }

    private fun getUserDetails(loginResult: LoginResult, listener: FBResultListener) {
        // The lambda runs after the network request completes, so the listener is called after
        // getUserDetails has already returned.
        val data_request = GraphRequest.newMeRequest(loginResult.accessToken) { json_object, response ->

            try {
                 // getFacebookData catches JSONException itself, so only other exceptions reach
                 // the catch below.
                 socialUserProfile =
                    getFacebookData(json_object, loginResult.accessToken.token, loginResult.accessToken.userId)

                 listener.onResult(
                     socialUserProfile,
                     true, ""
                 )
            } catch (e: Exception) {

                listener.onResult(
                     socialUserProfile,
                     false, InitLib.context.getString(R.string.error_while_parsing_user_detail)
                 )
                e.printStackTrace()
            }
        }
        val permission_param = Bundle()
        // Only id, name and email are requested, so first_name and last_name are normally absent
        // and the name field ends up in firstName.
        permission_param.putString("fields", "id,name,email")
        data_request.parameters = permission_param
        data_request.executeAsync()
    }


    /**
     * Optional fields are checked with has, so missing ones become empty strings. A missing id
     * throws JSONException, which is printed, and the held profile is returned unchanged.
     */
    private fun getFacebookData(
        `object`: JSONObject,
        tokenId: String,
        userId: String
    ): SocialUserProfile? {
        try {
            val id = `object`.getString("id")

            var email = ""
            if (`object`.has("email")) {
                email = `object`.getString("email")
            }
            val socialId = `object`.getString("id")
            var firstName = ""
            var lastName = ""
            if (`object`.has("first_name")) {
                firstName = `object`.getString("first_name")
            }
            if (`object`.has("last_name")) {
                lastName = `object`.getString("last_name")
            }
            // name overrides first_name. For example, {"id":"1","name":"Ann Lee"} gives firstName
            // "Ann Lee" and lastName "".
            if (`object`.has("name")) {
                firstName = `object`.getString("name")
            }

            // A new profile is built on every successful parse and replaces the one held before.
            socialUserProfile = SocialUserProfile()
            socialUserProfile?.socialType = "fb_id"
            // socialId comes from the access token's userId, not from the response's id field.
            socialUserProfile?.socialId = userId
            socialUserProfile?.token_id = tokenId
            socialUserProfile?.firstName = firstName
            socialUserProfile?.lastName = lastName
            socialUserProfile?.email = email

        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return socialUserProfile
    }
}
