package com.talretor.securebrowser.custom;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talretor.securebrowser.eventbus_pojo.UploadingMsg;
import com.talretor.securebrowser.fragment.ParentHomeFragment;

import de.greenrobot.event.EventBus;

/**
 * Builds the WebChromeClient of a browser tab. It shows a page's video full screen by putting the
 * page's custom view over the tab's WebView container, starts the system file picker when a page
 * asks for a file (the picked file comes back through the activity as an UploadingMsg event), and
 * passes progress, new-window and full-screen events on to the tab.
 */
public class WebVideoHelper {

    /** Request code of the file picker; the activity turns its result into an UploadingMsg. */
    public static final int FILE_CHOOSER_REQUEST = 5101;

    private static final WebVideoHelper FACTORY = new WebVideoHelper();

    private ParentHomeFragment fragment;
    private RelativeLayout container;
    private VideoEnabledWebView webView;
    private WebChromeListener listener;
    private WebChromeClient webChromeClient;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    private WebVideoHelper() {
    }

    public static WebVideoHelper getInstnace() {
        return FACTORY;
    }

    /**
     * Returns a new helper bound to one tab, so every tab gets events of its own page only.
     */
    public WebVideoHelper initWebVideo(ParentHomeFragment fragment, View rootView, RelativeLayout container,
                                       VideoEnabledWebView webView, WebChromeListener listener) {
        WebVideoHelper helper = new WebVideoHelper();
        helper.fragment = fragment;
        helper.container = container;
        helper.webView = webView;
        helper.listener = listener;
        helper.webChromeClient = helper.new VideoChromeClient();
        return helper;
    }

    public WebChromeClient getWebChromeClient() {
        return webChromeClient;
    }

    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        webView.setVisibility(View.INVISIBLE);
        container.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (view instanceof FrameLayout) {
            view.setBackgroundColor(0xFF000000);
        }
        listener.onFullScreen();
    }

    private void hideCustomView() {
        if (customView == null) {
            return;
        }
        container.removeView(customView);
        customView = null;
        webView.setVisibility(View.VISIBLE);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        listener.onExitFullScreen();
    }

    /**
     * Starts the picker from the activity; without an activity or a picker app the page's
     * callback is answered with nothing at once.
     */
    private boolean startPicker(Intent pickIntent) {
        Activity activity = fragment.getActivity();
        if (activity != null) {
            try {
                activity.startActivityForResult(Intent.createChooser(pickIntent, null), FILE_CHOOSER_REQUEST);
                return true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        EventBus.getDefault().post(new UploadingMsg(null, null));
        return false;
    }

    private static Intent getContentIntent(String acceptType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(acceptType == null || acceptType.isEmpty() ? "*/*" : acceptType);
        return intent;
    }

    private class VideoChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            showCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }

        /** No default poster, so videos that have none show no broken-image icon. */
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            listener.onProgressChanged(view, newProgress);
        }

        /** The tab loads the new window's address itself, so no window is created here. */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            listener.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            return false;
        }

        /** File input on WebViews before Android 5 (hidden API, called by name). */
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            listener.filechooserPre(uploadMsg);
            startPicker(getContentIntent(acceptType));
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            listener.filechooser(filePathCallback);
            Intent pickIntent;
            try {
                pickIntent = params.createIntent();
            } catch (Exception e) {
                pickIntent = getContentIntent(null);
            }
            startPicker(pickIntent);
            return true;
        }
    }

    /** Events of one tab's page that the tab handles. */
    public interface WebChromeListener {
        void onCreateWindow(WebView view, boolean isDialog, boolean userGesture, Message resultMsg);

        void onProgressChanged(WebView view, int newProgress);

        void onFullScreen();

        void onExitFullScreen();

        /** A page on an old WebView waits for one file. */
        void filechooserPre(ValueCallback<Uri> pathCallback);

        /** A page waits for one or more files. */
        void filechooser(ValueCallback<Uri[]> valueCallback);
    }
}
