/*
 * Stores one shared Context; reading it before initLib runs throws an exception.
 */
package com.solvario.utils

import android.content.Context

class InitLib(context: Context) {
    companion object{
        lateinit var context: Context
        fun initLib(context: Context){
            InitLib.context = context
        }
    }
}
