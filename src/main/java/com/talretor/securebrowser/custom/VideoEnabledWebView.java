package com.talretor.securebrowser.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;

/**
 * The browser tab's WebView: reports scrolling to ObservableScrollViewCallbacks (the header and
 * bottom bar follow it) and knows whether one of its videos is shown full screen, which
 * WebVideoHelper sets while the page's custom view replaces it.
 */
public class VideoEnabledWebView extends ObservableWebView {

    private boolean videoFullscreen;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isVideoFullscreen() {
        return videoFullscreen;
    }

    void setVideoFullscreen(boolean videoFullscreen) {
        this.videoFullscreen = videoFullscreen;
    }
}
