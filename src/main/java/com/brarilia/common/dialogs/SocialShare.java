/*
 * Each constant pairs an app package with that network's web share address. share first builds a
 * plain-text SEND intent addressed to the app. If no activity resolves it, share opens the web
 * page instead, with the text URL-encoded onto its query parameter.
 */
package com.brarilia.common.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Shares a text on one social network: through its app when installed, otherwise through its web
 * share page.
 */
public enum SocialShare {
    FACEBOOK("com.facebook.katana", "https://www.facebook.com/sharer/sharer.php?u="),
    TWITTER("com.twitter.android", "https://twitter.com/intent/tweet?text="),
    GOOGLE_PLUS("com.google.android.apps.plus", "https://plus.google.com/share?url=");

    private static final String TAG = SocialShare.class.getSimpleName();

    private final String appPackage;
    private final String webShareUrl;

    SocialShare(String appPackage, String webShareUrl) {
        this.appPackage = appPackage;
        this.webShareUrl = webShareUrl;
    }

    public void share(Context context, String text) {
        Intent appIntent = new Intent(Intent.ACTION_SEND);
        appIntent.setType("text/plain");
        appIntent.putExtra(Intent.EXTRA_TEXT, text);
        appIntent.setPackage(appPackage);

        Intent intent = appIntent;
        // A null result means no installed activity in that package accepts the SEND intent, so
        // the text goes to the web page as a VIEW intent. For example, "a b" is appended as
        // "a%20b".
        if (appIntent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webShareUrl + Uri.encode(text)));
        }
        // Starting an activity from an application or service context requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A device with no app able to open the web address ends up here, and the failure is only
        // logged.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no app to share with", e);
        }
    }
}
