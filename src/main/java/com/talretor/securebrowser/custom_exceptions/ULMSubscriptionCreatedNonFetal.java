package com.talretor.securebrowser.custom_exceptions;

/**
 * Non-fatal that records a subscription created or renewed on the server: building it reports it.
 */
public class ULMSubscriptionCreatedNonFetal extends Exception {

    public ULMSubscriptionCreatedNonFetal(boolean renew, String sku, String response, String request, boolean create) {
        super("subscription " + (create ? "create" : "renewal") + " renew=" + renew + " sku " + sku
                + " request " + request + " response " + response);
        CustomExceptionConfig.getInstance().report(this);
    }
}
