/*
 * Mutable event with public fields: the no-argument constructor leaves every flag false and
 * promoId null.
 */
package com.talretor.securebrowser.vpn.eventbus;

public class SubscriptionUpdated {
    public boolean start, isPromoPurchase, isToShowPromoEndPopUp;
    public String promoId;

    public SubscriptionUpdated() {
        this.start = false;
    }

    /**
     * This constructor always sets isPromoPurchase to true, whatever the arguments.
     */
    public SubscriptionUpdated(String promoId, boolean start, boolean isToShowPromoEndPopUp) {
        this.isPromoPurchase = true;
        this.start = start;
        this.promoId = promoId;
        this.isToShowPromoEndPopUp=isToShowPromoEndPopUp;
    }
}
