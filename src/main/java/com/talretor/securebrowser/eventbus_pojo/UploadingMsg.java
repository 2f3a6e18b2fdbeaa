package com.talretor.securebrowser.eventbus_pojo;

import android.net.Uri;

/**
 * EventBus message carrying the file(s) the user picked for a page's file input. Older WebViews
 * wait for one Uri (uploadingUriPre), newer ones for an array (uploadingUri); either may be null
 * when the picker was cancelled.
 */
public class UploadingMsg {

    private final Uri uploadingUriPre;
    private final Uri[] uploadingUri;

    public UploadingMsg(Uri uploadingUriPre, Uri[] uploadingUri) {
        this.uploadingUriPre = uploadingUriPre;
        this.uploadingUri = uploadingUri;
    }

    public Uri getUploadingUriPre() {
        return uploadingUriPre;
    }

    public Uri[] getUploadingUri() {
        return uploadingUri;
    }
}
