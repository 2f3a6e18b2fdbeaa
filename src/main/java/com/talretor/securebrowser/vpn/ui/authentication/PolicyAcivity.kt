/*
 * Shows a terms screen that must be accepted before sign-up, and reports the outcome to its caller
 * through the activity result. onCreate binds the checkbox, the back row and the sign-up button,
 * then turns two fixed ranges of the terms text into links. The sign-up button returns RESULT_OK
 * and finishes only while the checkbox is ticked; otherwise a dialog shows the skip message. The
 * back row sets RESULT_CANCELED before handing off to the normal back handling. Each link first
 * checks connectivity, and when offline (and the helper's check on this activity passes) it shows
 * a toast instead of opening the web view screen.
 */
package com.talretor.securebrowser.vpn.ui.authentication

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.brarilia.common.utils.NetworkConnectionManager
import com.talretor.securebrowser.R
import com.talretor.securebrowser.activity.NormaWebviewActivity
import com.talretor.securebrowser.helpers.NativeHelper
import com.talretor.securebrowser.helpers.PlistHelper
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers
import com.talretor.securebrowser.util.dialogs.AppEndDialogueBuilder

class PolicyAcivity : AppCompatActivity() {
    /**
     * Its checked state is the only gate for returning RESULT_OK from the sign-up button.
     */
    private lateinit var cb_eulaSocial:CheckBox
    private lateinit var btn_signup:TextView
    private lateinit var llBack:LinearLayout
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_policy_check)
        cb_eulaSocial = findViewById(R.id.cb_eula)
        btn_signup = findViewById(R.id.btn_signup)
        llBack = findViewById(R.id.ll_back)
        llBack.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view:View) {
                onBackClick()
            }
        })
        setPrivacyAndEulaClickable(findViewById<TextView>(R.id.tv_eula))
        btn_signup.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view:View) {
                // When the box is unticked, validateEulaCheckBox has already shown the dialog, so
                // the screen stays open and the result is unchanged.
                if (validateEulaCheckBox()) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        })
    }

    private fun onBackClick() {
        // The result is set before onBackPressed, so it is already in place if the default back
        // handling finishes the activity.
        setResult(Activity.RESULT_CANCELED)
        onBackPressed()
    }

    private fun validateEulaCheckBox():Boolean {
        // The dialog is shown as a side effect; the return value reads the checkbox again.
        if (!cb_eulaSocial.isChecked()) {
            var materialDialogView:AppEndDialogueBuilder = AppEndDialogueBuilder(this@PolicyAcivity)
            materialDialogView.setMessage(PlistHelper.getInstance().getEulaSkipMsgText())
                    .setPositiveButton("Ok").show()
        }
        return cb_eulaSocial.isChecked()
    }

    private fun setPrivacyAndEulaClickable(textView:TextView) {
        val eula:ClickableSpan = object:ClickableSpan() {
            override fun onClick(widget:View) {
                if (!showNoNetworkDialogIfNoConnectivity()) gotoEulaUrl()
            }

            override fun updateDrawState(ds:TextPaint) {
                super.updateDrawState(ds)
                // Turning off the span's default underline leaves the separate UnderlineSpan, over
                // the same range, as the only underline.
                ds.isUnderlineText = false
            }
        }
        val privacy:ClickableSpan = object:ClickableSpan() {
            override fun onClick(widget:View) {
                if (!showNoNetworkDialogIfNoConnectivity()) gotoPrivacyUrl()
            }

            override fun updateDrawState(ds:TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        val ss:SpannableString
        ss = SpannableString(getString(R.string.by_registering_you_aggre_to_the_eula))
        val eulaUnderlineSpan:UnderlineSpan
        eulaUnderlineSpan = UnderlineSpan()
        // The ranges 33–66 and 75–90 are hard-coded character positions in the string resource, so
        // they must match its text; setSpan throws if an end passes the string's length.
        ss.setSpan(eulaUnderlineSpan, 33, 66, 0)
        val privacyUnderlineSpan:UnderlineSpan
        privacyUnderlineSpan = UnderlineSpan()
        ss.setSpan(privacyUnderlineSpan, 75, 90, 0)
        ss.setSpan(eula, 33, 66, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(privacy, 75, 90, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = ss
        // LinkMovementMethod is what lets the ClickableSpans receive taps, and the transparent
        // highlight hides the tap colour on the linked text.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }

    private fun showNoNetworkDialogIfNoConnectivity():Boolean {
        // Returns true, which stops the link from opening, only when there is no connectivity and
        // the helper's check passes; with a connection the link always opens.
        if (!NetworkConnectionManager.hasNetworkConnectivity(this@PolicyAcivity) && NativeHelper.getInstnace().checkActivity(this@PolicyAcivity)) {
            Toast.makeText(this@PolicyAcivity, "Connect to a mobile or Wi-Fi network to continue.", Toast.LENGTH_LONG).show()
            return true
        }
        return false
    }

    fun gotoEulaUrl() {
        val intent:Intent
        intent = Intent(this@PolicyAcivity, NormaWebviewActivity::class.java)
        // BKEY_SCREEN is the extra under which the page choice is passed to NormaWebviewActivity.
        intent.putExtra("BKEY_SCREEN", "DKEY_EULA")
        startActivity(intent)
    }

    fun gotoPrivacyUrl() {
        val intent:Intent
        intent = Intent(this@PolicyAcivity, NormaWebviewActivity::class.java)
        intent.putExtra("BKEY_SCREEN", "DKEY_PRIVATE_PRIVACY")
        // The tracking call runs before the screen starts, and only for privacy taps.
        GoogleTrackers.setSPrivacyPolicy()
        startActivity(intent)
    }
}
