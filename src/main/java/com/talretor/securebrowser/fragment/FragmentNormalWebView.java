package com.talretor.securebrowser.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talretor.securebrowser.R;

/**
 * Info page (about, help, EULA, password reset): the page of the bundle's BKEY_URL in a WebView
 * under the screen's title. Links open inside the same view; back closes the page.
 */
public class FragmentNormalWebView extends ParentFragment {

    private WebView webView;

    public FragmentNormalWebView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_normal_webview, container, false);
        webView = view.findViewById(R.id.wv_normal);
        String url = getArguments() != null ? getArguments().getString("BKEY_URL") : null;
        showPage(webView, (ProgressBar) view.findViewById(R.id.pb_normal), url);
        return view;
    }

    /**
     * Loads url in webView with JavaScript on, keeping link clicks in the view and showing the
     * progress bar while a page loads. An empty url leaves a blank page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void showPage(WebView webView, final ProgressBar progressBar, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(TextUtils.isEmpty(url) ? "about:blank" : url);
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
