package com.talretor.securebrowser.vpn.licensing.models.server;

/**
 * Server answer to a trial request.
 */
public class TrialResponse extends BackendResponse {
}
