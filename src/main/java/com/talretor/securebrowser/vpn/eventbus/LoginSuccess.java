/*
 * Empty marker class with no state; its type is the whole signal.
 */
package com.talretor.securebrowser.vpn.eventbus;

public class LoginSuccess {
    public LoginSuccess() {
    }
}
