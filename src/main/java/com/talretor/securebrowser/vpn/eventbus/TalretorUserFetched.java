package com.talretor.securebrowser.vpn.eventbus;

/*
This will give us event when we fetched  user
 */
public class TalretorUserFetched {
}
