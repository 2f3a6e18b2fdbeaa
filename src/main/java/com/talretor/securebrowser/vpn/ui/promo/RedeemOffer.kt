/*
 * Screen that shows the redeem-offer layout and, on each resume, copies a non-empty "redeem_offer"
 * string from its launching intent into the code field.
 */
package com.talretor.securebrowser.vpn.ui.promo

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import com.talretor.securebrowser.R
import com.talretor.securebrowser.activity.ParentActivity
import com.talretor.securebrowser.helpers.context_helper.ResourceHelper

class RedeemOffer : ParentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redeem_offer)
    }

    override fun onResume() {
        super.onResume()
        // The prefill runs here rather than in onCreate, so it repeats on every return to the
        // foreground and overwrites any typed text whenever the extra is present.
        setRedeemOffer()
    }

    fun setRedeemOffer() {
        //prefill the redeem offer code passed in the intent
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("redeem_offer"))) {
            // A null or empty extra fails the check above, so the field keeps its current text.
            findViewById<EditText>(R.id.et_redeem_offer).setText(intent.getStringExtra("redeem_offer"))
        }
    }

    fun setDefaults() {
        (findViewById<View>(R.id.iv_backButton) as ImageView).setColorFilter(ResourceHelper.getInstance().getColor(R.color.white))
        findViewById<View>(R.id.tv_title).setVisibility(View.GONE)
        (findViewById<View>(R.id.ll_back) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                onBackPressed()
            }
        })
    }
    fun hitCheckValidity() {


    }
}
