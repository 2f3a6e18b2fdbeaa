package com.talretor.securebrowser.vpn.licensing.models.server;

/**
 * Server answer to a processed purchase.
 */
public class ProcessPurchaseResponse extends BackendResponse {
}
