package com.talretor.securebrowser.vpn.ui.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.activity.ParentActivity;
import com.talretor.securebrowser.helpers.NativeHelper;

/**
 * Hosts the account setup (social choice, sign in or sign up, chosen by the intent's action) and
 * answers the caller with RESULT_OK once the account is set up. ParentActivity reports it as the
 * current activity and tells the app about foreground and background.
 */
public class SetupAccountActivity extends ParentActivity implements AuthenticationFragment.AuthenticationListener {

    /** True while a setup screen exists, so auto-connect does not start the VPN behind it. */
    public static boolean isSetupAccountLive;

    private AuthenticationFragment fragment;
    /** Set while the fragment's own back handling runs, whose last step is the activity's back. */
    private boolean inFragmentBack;

    public static void newLoginInstanceForResult(Activity activity, int requestCode, String action) {
        Intent intent = new Intent(activity, SetupAccountActivity.class);
        intent.setAction(action);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.enter_from_right, R.anim.enter_to_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSetupAccountLive = true;
        NativeHelper.getInstnace().currentAcitvity = this;
        Fragment existing = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (existing instanceof AuthenticationFragment) {
            fragment = (AuthenticationFragment) existing;
        } else {
            String action = getIntent().getAction();
            fragment = AuthenticationFragment.newInstance(action != null ? action : AuthNavigationHelper.ACTION_SIGN_NAV);
            fragment.getArguments().putBoolean("backArrow", true);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isSetupAccountLive = false;
    }

    @Override
    public void onFinishSetup(int result, boolean firstTime) {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right);
    }

    /**
     * Back steps through the setup screens like the screen's own back arrow; leaving the screen
     * ends up here again and then closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (!inFragmentBack && fragment != null && fragment.isAdded() && fragment.currentScreen != null) {
            inFragmentBack = true;
            try {
                fragment.onBackClick();
            } finally {
                inFragmentBack = false;
            }
            return;
        }
        super.onBackPressed();
    }

    /**
     * Results of requests started by the activity itself (the Google client's resolution) go to
     * the fragment, which hands them to the sign-in helpers; the fragment's own requests reach it
     * through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0 && fragment != null && fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
