/*
 * Carries one int message value, fixed at construction and read back through getMessage.
 */
package com.talretor.securebrowser.vpn.eventbus;

public class ActionNotificationEvent {

    private int mMessage;

    public ActionNotificationEvent(int messageResId) {
        mMessage = messageResId;
    }

    public int getMessage() {
        return mMessage;
    }
}
