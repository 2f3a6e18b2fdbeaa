/*
 * Queues a download only for a live activity and a non-empty URL; otherwise it returns without any
 * toast. A toast tells the user when the request is queued, and any exception while building or
 * queuing it is caught and shown as a no-handler toast. DownloadManager.Request, for example,
 * rejects a URI that is not http or https.
 */
package com.talretor.securebrowser.helpers;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.talretor.securebrowser.R;

/**
 * Hands a file the page offers to the system DownloadManager, with the page's user agent and
 * cookies, into the public Downloads folder. The request id is kept in GlobalVariables.
 */
public class DownloadHelper {

    private static final DownloadHelper INSTANCE = new DownloadHelper();

    private DownloadHelper() {
    }

    public static DownloadHelper getInstance() {
        return INSTANCE;
    }

    public void downloadFile(Activity activity, String userAgent, String url, String fileName) {
        if (!NativeHelper.getInstnace().checkActivity(activity) || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // Forwards the WebView's cookies for this URL so the file is fetched in the page's
            // session; no cookies means no header.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (!TextUtils.isEmpty(cookies)) {
                request.addRequestHeader("cookie", cookies);
            }
            if (!TextUtils.isEmpty(userAgent)) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            request.setTitle(fileName);
            request.setDescription(activity.getString(R.string.downloading_file));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file name is used unchanged as both the notification title and the file name in
            // Downloads.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // Replaces any earlier id, so only the latest download is tracked.
            GlobalVariables.getInstnace().mDownloadedFileID = manager.enqueue(request);
            NativeHelper.getInstnace().showToast(activity, activity.getString(R.string.downloading_file), Toast.LENGTH_SHORT);
        } catch (Exception e) {
            e.printStackTrace();
            NativeHelper.getInstnace().showToast(activity, activity.getString(R.string.no_handler), Toast.LENGTH_SHORT);
        }
    }
}
