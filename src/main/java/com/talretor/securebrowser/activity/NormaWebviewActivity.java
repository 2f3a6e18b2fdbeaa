/*
 * onCreate maps the screen extra to a URL from PlistHelper and a title resource before any layout
 * is inflated, then hands the WebView and its progress bar to FragmentNormalWebView.showPage. The
 * webView field it stores is what onBackPressed and onDestroy act on, and it stays null when the
 * key is unknown.
 */
package com.talretor.securebrowser.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.fragment.FragmentNormalWebView;
import com.talretor.securebrowser.helpers.PlistHelper;

/**
 * Stand-alone info page for the VPN and account screens: the EULA, the privacy policy or the
 * password reset page, chosen by the string extra BKEY_SCREEN. An unknown screen key closes the
 * activity.
 */
public class NormaWebviewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String screen = getIntent().getStringExtra("BKEY_SCREEN");
        String url;
        int title;
        if ("DKEY_EULA".equals(screen)) {
            url = PlistHelper.getInstance().getEulaUrl();
            title = R.string.end_user_license_agreement;
        } else if ("DKEY_PRIVATE_PRIVACY".equals(screen)) {
            url = PlistHelper.getInstance().getPrivacyPolicyUrl();
            title = R.string.privacy_policy;
        } else if ("DKEY_PASSWORD_RESET".equals(screen)) {
            url = PlistHelper.getInstance().getPasswordResetUrl();
            title = R.string.password_reset;
        } else {
            // Finishing before setContentView means a missing or unknown key (a null extra
            // included, since equals on the constant is null-safe) inflates nothing and leaves
            // webView null; the return skips the view setup that would otherwise run.
            finish();
            return;
        }
        setContentView(R.layout.activity_normal_webview);
        ((TextView) findViewById(R.id.tv_normal_title)).setText(title);
        findViewById(R.id.iv_normal_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.wv_normal);
        FragmentNormalWebView.showPage(webView, (ProgressBar) findViewById(R.id.pb_normal), url);
    }

    /**
     * Back steps through the pages opened inside the view before leaving.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the page's resources before super.onDestroy; it is skipped when onCreate
            // finished early.
            webView.destroy();
        }
        super.onDestroy();
    }
}
