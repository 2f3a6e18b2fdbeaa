package com.talretor.securebrowser.vpn.licensing;

import com.talretor.securebrowser.vpn.licensing.models.server.ProcessPurchaseResponse;

/**
 * Exactly one of the two methods is invoked for each processed purchase.
 */
public interface ProcessPurchaseCallback {
    void onProcessPurchaseSuccess(ProcessPurchaseResponse response);

    /**
     * @param errorCode the HTTP status, or -1 when no answer came
     * @param errorMsg  the error message
     */
    void onProcessPurchaseError(int errorCode, String errorMsg);
}
