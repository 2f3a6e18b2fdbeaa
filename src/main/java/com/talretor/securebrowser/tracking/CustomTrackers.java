/*
 * Shared event-name strings; KochavaTracking sends the login and renewal names as custom event
 * types.
 */
package com.talretor.securebrowser.tracking;

public interface CustomTrackers {
    String VPN_SUBSCRIBED = "VPN SUBSCRIBED";
    String VPN_LOGIN = "VPN USER LOGIN";
    String VPN_REGISTER = "VPN USER REGISTERED";
    String VPN_SUBSCRIPTION_RENEWED = "Renewal";
}
