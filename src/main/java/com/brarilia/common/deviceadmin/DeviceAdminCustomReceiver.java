package com.brarilia.common.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Device administrator of the app; tells the app when the user turns it on or off.
 */
public class DeviceAdminCustomReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        DeviceAdminManager.notifyDeviceAdminStatusChanged(context, true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        DeviceAdminManager.notifyDeviceAdminStatusChanged(context, false);
    }
}
