/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId. The served firebase-iid needs a
 * Firebase project config and gets its token from Google's messaging server; with no messaging
 * server reachable the request fails with SERVICE_NOT_AVAILABLE, as the real client's does offline.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
