/*
 * Stand-in for the OpenVPN for Android interface de.blinkt.openvpn.core.OpenVPNManagement (no
 * package serves it): the control link to a running connection; OpenVPNService hands one out
 * while a profile runs.
 */
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {

    /**
     * Ends the running connection. With replaceConnection a new start follows at once, so the
     * connection is not reported as ended. True when a connection was running.
     */
    boolean stopVPN(boolean replaceConnection);
}
