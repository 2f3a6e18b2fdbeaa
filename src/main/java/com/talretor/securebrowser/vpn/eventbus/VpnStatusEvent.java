/*
 * Wraps one VpnStatus.ConnectionStatus from the de.blinkt.openvpn core package; the value set at
 * construction is returned unchanged by getStatus.
 */
package com.talretor.securebrowser.vpn.eventbus;

import de.blinkt.openvpn.core.VpnStatus;

public class VpnStatusEvent {

    VpnStatus.ConnectionStatus mConnectionStatus;

    public VpnStatusEvent(VpnStatus.ConnectionStatus connectionStatus){
        mConnectionStatus = connectionStatus;
    }

    public VpnStatus.ConnectionStatus getStatus(){
        return mConnectionStatus;
    }
}
