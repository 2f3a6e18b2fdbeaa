/*
 * Stand-in for the OpenVPN for Android class de.blinkt.openvpn.VpnProfile (no package serves
 * it): one client profile as ConfigParser reads it from an OpenVPN config, kept by ProfileManager
 * (serialised, so it survives restarts). checkProfile tells whether the profile can be used and
 * prepareStartService makes the intent that starts the VPN service with it.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talretor.securebrowser.R;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.Serializable;
import java.util.UUID;

public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String EXTRA_PROFILE_UUID = ".profileUUID";

    private final UUID mUuid = UUID.randomUUID();
    public String mName;
    public String mServerName;
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public boolean mAuthUserPass;
    public String mCaCert;
    public String mClientCert;
    public String mClientKey;
    public String mUsername;
    // set for one connection only, never stored
    public transient String mTransientPW;

    public UUID getUUID() {
        return mUuid;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }

    public String getName() {
        return mName;
    }

    /** R.string.no_error_found for a usable profile, else the string id of what is wrong. */
    public int checkProfile(Context context) {
        if (TextUtils.isEmpty(mServerName)) {
            return R.string.remote_no_server_selected;
        }
        if (!isValidPort(mServerPort)) {
            return R.string.invalid_server_port;
        }
        if (TextUtils.isEmpty(mCaCert)) {
            return R.string.no_ca_cert_selected;
        }
        boolean hasClientCert = !TextUtils.isEmpty(mClientCert) && !TextUtils.isEmpty(mClientKey);
        if (!mAuthUserPass && !hasClientCert) {
            return R.string.missing_certificates;
        }
        return R.string.no_error_found;
    }

    private static boolean isValidPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value > 0 && value <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The intent that starts the VPN service with this profile, named by its UUID. */
    public Intent prepareStartService(Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(context.getPackageName() + EXTRA_PROFILE_UUID, getUUIDString());
        return intent;
    }

    @Override
    public String toString() {
        return mName;
    }
}
