package com.talretor.securebrowser.vpn.eventbus;

/*
This will give us event when we are checking that current device is promo type
 */
public class CheckingPromo {
}
