/*
 * Subclass of the Facebook LoginButton that FbSignInHandler takes as its button type; setFragment
 * passes straight through to LoginButton.
 */
package com.solvario.sociallogin.socialLogin

import android.content.Context
import androidx.fragment.app.Fragment
import com.facebook.login.widget.LoginButton

open class FbLoginBtn(context: Context) : LoginButton(context) {

    override fun setFragment(fragment: Fragment) {
        super.setFragment(fragment)
    }
    fun setNewClassMethod(){

    }
}
