/*
 * initLib stores the Application, which FbSignInHandler uses to look up its messages, then passes
 * it to FbSignInHandler.initLib and FbTrackingConfig's init.
 */
package com.solvario.sociallogin

import android.app.Application
import android.content.Context
import com.solvario.sociallogin.socialLogin.FbSignInHandler
import com.solvario.sociallogin.tracking.facebook.FbTrackingConfig

class InitLib(context: Context) {
    companion object {
        lateinit var context: Application

        fun initLib(context: Application) {
            Companion.context=context
            FbSignInHandler.initLib(context)
            FbTrackingConfig.getInstance().init(context)
        }
    }
}
