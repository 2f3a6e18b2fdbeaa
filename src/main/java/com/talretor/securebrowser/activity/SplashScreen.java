package com.talretor.securebrowser.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.NativeHelper;
import com.talretor.securebrowser.helpers.PlistHelper;
import com.talretor.securebrowser.helpers.ScreenNavigation;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.util.NotificationHandler;

/**
 * The launcher: loads the config (plist and tracker list), then shows the tutorial on the first
 * run, else opens what a deep link asks for, else the start screen the user chose (browser or VPN).
 * While it is in front, auto-connect waits for the VPN screen.
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        NativeHelper.getInstnace().currentAcitvity = this;
        PlistHelper.getInstance().loadConfig(this);
        openNextScreen();
    }

    private void openNextScreen() {
        Intent intent = getIntent();
        if (!UserPref.getInstance().getIsTutorialScreenShowed()) {
            startActivity(new Intent(this, TutorialActivity.class));
        } else if (!openDeepLink(intent)) {
            if (UserPref.getInstance().getIsBrowser())
                ScreenNavigation.getInstance().callHomeActivity(this, "");
            else
                ScreenNavigation.getInstance().callVPNScreen(this);
        }
        finish();
    }

    /** True when the deep link (intent data or a push's link) opened its screen. */
    private boolean openDeepLink(Intent intent) {
        NotificationHandler handler = NotificationHandler.Companion.getInstance();
        if (intent == null || !handler.isDeepLink(intent))
            return false;
        handler.init(this, intent);
        return handler.processIntent();
    }
}
