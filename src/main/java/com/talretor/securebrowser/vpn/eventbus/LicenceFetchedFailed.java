package com.talretor.securebrowser.vpn.eventbus;

/**
 * The shouldRefresUi field has no setter or getter, so it is always false.
 */
public class LicenceFetchedFailed {
    /*this can be called after licence error */

    private boolean shouldRefresUi;

}
