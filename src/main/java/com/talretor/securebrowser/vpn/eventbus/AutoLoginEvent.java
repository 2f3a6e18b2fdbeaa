/*
 * Empty marker class: an instance holds no data, so only its type matters.
 */
package com.talretor.securebrowser.vpn.eventbus;

public class AutoLoginEvent {
    public AutoLoginEvent() {

    }
}
