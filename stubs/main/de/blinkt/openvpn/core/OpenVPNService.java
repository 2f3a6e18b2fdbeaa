/*
 * Stand-in for the OpenVPN for Android service de.blinkt.openvpn.core.OpenVPNService (no package
 * serves it). The tunnel itself (the native OpenVPN process and its tun device) is a device part
 * and is not rebuilt here; the rest does its work: on start the service reads the profile the
 * intent names (or the last connected one), checks its credentials and walks the connection
 * states START -> CONNECTING -> AUTH -> CONNECTED through VpnStatus, which tells updateState;
 * stopVPN, a revoke or the death of the tunnel process take it back to not connected. Byte counts
 * reach updateByteCount from what the host reports to VpnStatus.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talretor.securebrowser.R;

import de.blinkt.openvpn.VpnProfile;

public abstract class OpenVPNService extends VpnService
        implements VpnStatus.StateListener, VpnStatus.ByteCountListener {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // a step of the connection walk only runs while its session is the current one
    private volatile int session;
    private volatile OpenVPNManagement management;

    private final class Management implements OpenVPNManagement {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            if (management != this) {
                return false;
            }
            if (replaceConnection) {
                endConnection(true);
            } else {
                // a stop ends the tunnel process; the service learns of it as a process death
                processDied();
            }
            return true;
        }
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = getPackageName() + VpnProfile.EXTRA_PROFILE_UUID;
        VpnProfile profile;
        if (intent != null && intent.hasExtra(key)) {
            profile = ProfileManager.get(this, intent.getStringExtra(key));
        } else {
            // restarted by the system: resume only a connection that was up
            profile = ProfileManager.getLastConnectedProfile(this, true);
        }
        if (profile == null) {
            VpnStatus.logException(new IllegalArgumentException("no VPN profile to start"));
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (management != null) {
            management.stopVPN(true);
        }
        management = new Management();
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        walkToConnected(profile);
        return START_STICKY;
    }

    private void walkToConnected(VpnProfile profile) {
        String server = profile.mServerName + ":" + profile.mServerPort + (profile.mUseUdp ? " (udp)" : " (tcp)");
        boolean credentialsMissing = profile.mAuthUserPass
                && (TextUtils.isEmpty(profile.mUsername) || TextUtils.isEmpty(profile.mTransientPW));
        step("VPN_GENERATE_CONFIG", "", R.string.state_start, VpnStatus.ConnectionStatus.LEVEL_START);
        step("CONNECTING", server, R.string.state_connecting,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        step("AUTH", server, R.string.state_auth, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        if (credentialsMissing) {
            step("AUTH_FAILED", server, R.string.state_auth_failed, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
            final int current = session;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (current == session) {
                        processDied();
                    }
                }
            });
        } else {
            step("CONNECTED", server, R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }
    }

    private void step(final String state, final String message, final int resId,
                      final VpnStatus.ConnectionStatus level) {
        final int current = session;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (current == session) {
                    VpnStatus.updateStateString(state, message, resId, level);
                }
            }
        });
    }

    private void endConnection(boolean replaced) {
        session++;
        management = null;
        if (replaced) {
            return;
        }
        ProfileManager.setConnectedVpnProfileDisconnected(this);
        VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess,
                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        VpnStatus.logException(new IllegalStateException("VPN permission revoked"));
        endConnection(false);
    }

    /** The tunnel process ended. */
    public void processDied() {
        endConnection(false);
    }

    @Override
    public void onDestroy() {
        if (management != null) {
            endConnection(false);
        }
        super.onDestroy();
    }
}
