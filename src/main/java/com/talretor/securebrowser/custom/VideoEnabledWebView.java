package com.talretor.securebrowser.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;

/**
 * The browser tab's WebView: reports scrolling to ObservableScrollViewCallbacks (the header and
 * bottom bar follow it); WebVideoHelper shows a video's full-screen view in its place.
 */
public class VideoEnabledWebView extends ObservableWebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
