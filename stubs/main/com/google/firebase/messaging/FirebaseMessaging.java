/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging (see
 * FirebaseMessagingService). Topic subscriptions are held by the messaging server, which is not
 * here: a topic name is checked as the real client checks it and the change is logged.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return changeTopic("subscribe", topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return changeTopic("unsubscribe", topic);
    }

    private static Task<Void> changeTopic(String change, String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        Log.i(TAG, change + " topic " + topic);
        return Tasks.forResult(null);
    }
}
