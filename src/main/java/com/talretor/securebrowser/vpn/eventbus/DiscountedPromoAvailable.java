package com.talretor.securebrowser.vpn.eventbus;

import com.talretor.securebrowser.model.RedeemListData;

/**
 * Posted when a promotion that discounts the subscriptions is available.
 */
public class DiscountedPromoAvailable {

    private final RedeemListData redeemListData;

    public DiscountedPromoAvailable(RedeemListData redeemListData) {
        this.redeemListData = redeemListData;
    }

    public RedeemListData getRedeemListData() {
        return redeemListData;
    }
}
