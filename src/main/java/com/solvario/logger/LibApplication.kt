/*
 * Application subclass that stores itself in onCreate; reading instance before onCreate has run
 * throws UninitializedPropertyAccessException.
 */
package com.solvario.logger

import android.app.Application

class LibApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance1 = this
    }

    companion object {
        private lateinit var instance1: LibApplication
        val instance: LibApplication
            get() = instance1
    }
}
