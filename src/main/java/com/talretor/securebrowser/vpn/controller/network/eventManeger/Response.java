package com.talretor.securebrowser.vpn.controller.network.eventManeger;

/**
 * A cached server answer: its text and the bytes it was read from.
 */
public class Response {

    private String responseText;
    private byte[] responseBytes;

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }
}
