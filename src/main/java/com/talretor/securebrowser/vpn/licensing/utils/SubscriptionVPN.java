package com.talretor.securebrowser.vpn.licensing.utils;

/**
 * The subscription the user is buying: its runtime in months (1 monthly, 12 yearly).
 */
public class SubscriptionVPN {
    private final int runtime;

    public SubscriptionVPN(int runtime) {
        this.runtime = runtime;
    }

    public int getRuntime() {
        return runtime;
    }
}
