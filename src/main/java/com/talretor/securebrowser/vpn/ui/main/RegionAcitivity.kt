/*
 * Hosts a region list and returns the picked region to the activity that opened it. startForResult
 * launches it with request code 31, the same value later passed to setResult as the result code.
 * onCreate builds the fragment with its selection listener and places it in the container. A
 * selection packs id, region, title and flag into an Intent, then finishes.
 */
package com.talretor.securebrowser.vpn.ui.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.talretor.securebrowser.R

class RegionAcitivity : AppCompatActivity() {
    private lateinit var regionFragment:RegionFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vpn_drawer)
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.enter_to_top)
        regionFragment = getFragment()
        // Uses commitAllowingStateLoss, so a commit after state is saved does not throw. Replace,
        // so a list restored after rotation gives way to this one, which has the listener.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, regionFragment).commitAllowingStateLoss()
    }

    private fun getFragment(): RegionFragment {
        val countries = RegionFragment.prepareCountryList(this)
        val fragment: RegionFragment = RegionFragment.getInstance(countries, RegionFragment.prepareAllLocaitonList(countries), true)
        fragment.setRegionSelectedListener(object : RegionFragment.RegionSelectedLinstener {
            override fun regionSelected(id: Long, title: String?, locationTitle: String?, flag: Int) {
                val intent: Intent = Intent()
                intent.putExtra("id", id)
                intent.putExtra("region", title)
                intent.putExtra("title", locationTitle)
                intent.putExtra("flag", flag)
                // A caller must compare resultCode with Region_Result, not RESULT_OK, because that
                // is what a selection sets.
                setResult(Region_Result, intent)
                finish()
            }
        })
        return fragment
    }

    override fun onBackPressed() {
        // Back presses go only to the fragment, and super is not called, so the default back
        // handling does not finish the activity here.
        regionFragment.onBackPress()
    }

    override fun onStop() {
        super.onStop()
        overridePendingTransition(R.anim.enter_from_top, R.anim.enter_to_bottom)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val Region_Result: Int = 31
        fun startForResult(activity: Activity) {
            val intent: Intent = Intent(activity, RegionAcitivity::class.java)
            activity.startActivityForResult(intent, Region_Result)
        }
    }
}
