package com.talretor.securebrowser.vpn.eventbus;

/*
This will give us event when all subcription ids is fetched  for current device or no cancelled subcription id available
 */
public class CancelledsubsFetched {
}
