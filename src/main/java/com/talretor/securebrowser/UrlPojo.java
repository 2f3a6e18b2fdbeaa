package com.talretor.securebrowser;

/**
 * One address offered by the URL bar's autocomplete list.
 */
public class UrlPojo {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The adapter's filter and the text view both show the address itself.
     */
    @Override
    public String toString() {
        return url == null ? "" : url;
    }
}
