/*
 * Records itself in onCreate so getInstance can return it; calling getInstance earlier throws.
 */
package com.solvario.utils

import android.app.Application

class LibApplication : Application() {
    companion object {
        private lateinit var instance1: LibApplication
        fun getInstance(): LibApplication = instance1
    }

    override fun onCreate() {
        super.onCreate()
        instance1 = this
    }
}
