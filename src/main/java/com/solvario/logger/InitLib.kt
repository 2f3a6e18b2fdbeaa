/*
 * Holds one shared Context that Logger.saveToFile reads, so initLib must run before any file
 * logging.
 */
package com.solvario.logger

import android.content.Context

class InitLib {
    companion object {
        lateinit var context : Context
        fun initLib(context : Context){
            Companion.context=context
        }
    }
}
