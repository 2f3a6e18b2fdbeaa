/*
 * Empty marker class with no fields; receivers can react only to its type.
 */
package com.talretor.securebrowser.vpn.eventbus;

public class LicenceFetchedVPN {

    public LicenceFetchedVPN() {

    }

}
