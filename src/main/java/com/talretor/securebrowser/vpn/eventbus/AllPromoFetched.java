package com.talretor.securebrowser.vpn.eventbus;

/*
This will give us event when all promo id fetched for current devices or no promo id available
 */
public class AllPromoFetched {
}
