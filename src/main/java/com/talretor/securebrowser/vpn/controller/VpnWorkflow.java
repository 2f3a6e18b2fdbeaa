/*
 * Resolves a VPN profile uuid for a stored server row and then starts the connection. run asks
 * configure for the uuid. configure first reads the uuid cached in the server table through
 * ContentProviderClient and falls back to ConnectionConfig.processConfig only when that value is
 * empty. When UserPref records VPN permission and autoConnect is set, the uuid goes to
 * AutoConnectHelper; otherwise startVPN launches LaunchBrariliaVpnActivity with the uuid as an
 * extra.
 */
package com.talretor.securebrowser.vpn.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.auto_connect.AutoConnectHelper;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.ui.main.LaunchBrariliaVpnActivity;
import com.talretor.securebrowser.vpn.util.log.FileLogger;

import java.io.IOException;

public class VpnWorkflow {

    public static final String TAG = VpnWorkflow.class.getSimpleName();

    /**
     * Returns true only when a non-empty uuid was handed on. An empty uuid in the auto-connect
     * branch returns false without logging, while in the other branch it falls through to the
     * error log.
     */
    public boolean run(Context context, long loacationId, boolean autoConnect) {
        String uuid = this.configure(context, loacationId);
        if (UserPref.getInstance().getIsUserHadGivenVPNPermission() && autoConnect) {
            if (!TextUtils.isEmpty(uuid)) {
                AutoConnectHelper.Companion.getInstance().initVpn(context, uuid);
                return true;
            }
            return false;
        } else {
            if (!TextUtils.isEmpty(uuid)) {
                startVPN(context, uuid);
                return true;
            }
        }
        Logger.logE(TAG, "VPN configuration failed uuid is empty or null");
        return false;
    }

    private String configure(Context context, long id) {
        String uuid = null;
        try {
            uuid = new ContentProviderClient().getServerUuid(context, id);
            if (TextUtils.isEmpty(uuid)) {
                ConnectionConfig connectionConfig = new ConnectionConfig();
                uuid = connectionConfig.processConfig(context, id);
            }
        } catch (IOException e) {
            // On this path uuid keeps the null or empty value from the table lookup, so run
            // reports false.
            Logger.logE(TAG, "VPN configuration failed" + e);
        }
        return uuid;
    }

    private void startVPN(Context context, String uuid) {
        FileLogger.logToFile(VpnWorkflow.class, "startVPN uuid " + uuid);
        Intent intent = new Intent(context, LaunchBrariliaVpnActivity.class);
        // NEW_TASK lets a context that is not an Activity start the activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.brarilia.openvpnwrapper.shortcutProfileUUID", uuid);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

}
