package com.talretor.securebrowser.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.vpn.TalretorVPNApplication;

/**
 * Base of the app's plain screens: like every screen it tells the app when it comes to the front
 * or goes to the background, and registers itself as the current activity.
 */
public class ParentActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();
        NativeHelper.getInstnace().currentAcitvity = this;
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, false);
    }

    @Override
    protected void onStop() {
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, true);
        super.onStop();
    }
}
