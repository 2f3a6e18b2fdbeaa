package com.talretor.securebrowser.vpn.eventbus;

/**
 * This event will be called when user press cancel button
 */

public class CancelConnectingEvent {
    /**
     * Marker event with no payload.
     */
    public CancelConnectingEvent() {
    }
}
