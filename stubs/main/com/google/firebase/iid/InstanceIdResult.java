/*
 * Stand-in for com.google.firebase.iid.InstanceIdResult (see FirebaseInstanceId): the result of
 * an instance id request.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
