/*
 * Stores the running Application in a static instance when onCreate runs, for code that has no
 * Context.
 */
package com.solvario.sociallogin.socialLogin

import android.app.Application

class LibApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit  var instance: LibApplication
            private set
    }
}
