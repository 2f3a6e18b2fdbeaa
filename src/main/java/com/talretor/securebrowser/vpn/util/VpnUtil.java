/*
 * Thin entry points for checking, starting and stopping the VPN: the status comes from
 * TalretorVpnPrefs, a start is handed to a new VpnWorkflow, and a stop goes through the service's
 * management interface and also ends the traffic-limit countdown.
 */
package com.talretor.securebrowser.vpn.util;

import android.content.Context;

import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers;
import com.talretor.securebrowser.vpn.controller.VpnWorkflow;
import com.talretor.securebrowser.vpn.service.BrariliaOpenVpnService;

import de.blinkt.openvpn.core.VpnStatus;

public class VpnUtil {

    private static final String TAG = VpnUtil.class.getSimpleName();

    public static boolean isVpnActive(Context context) {
        if (context == null) {
            return false;
        }
        // Every status other than LEVEL_NOTCONNECTED counts as active, including states that are
        // still connecting.
        boolean active = TalretorVpnPrefs.getVpnConnectionStatus(context) != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED;

        Logger.logD(TAG, "isVpnActive " + active);
        return active;
    }

    public static boolean startVpnConnection(Context context, long serverId, boolean silentMode) {
        Logger.logD(TAG, "startVpnConnection serverId " + serverId);
        VpnWorkflow vpnWorkflow = new VpnWorkflow();
        return vpnWorkflow.run(context, serverId, silentMode);
    }

    public static void stopVpnConnection(Context context, BrariliaOpenVpnService service) {
        Logger.logD(TAG, "stopVpnConnection");
        // The stop is skipped when there is no service or management interface, but the countdown
        // below is stopped in every case.
        if (service != null && service.getManagement() != null) {
            LocalyticsTrackers.Companion.setEVPNDisconnect();
            service.getManagement().stopVPN(false);
        }
        TrafficController.getInstance(context).stopTimer();
    }

}
