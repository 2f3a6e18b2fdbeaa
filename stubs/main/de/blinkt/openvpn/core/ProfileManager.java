/*
 * Stand-in for the OpenVPN for Android class de.blinkt.openvpn.core.ProfileManager (no package
 * serves it): keeps the VPN profiles by UUID and name. Each profile is serialised to a file in the
 * app's files folder and the list of UUIDs is kept in shared preferences, so profiles survive
 * process death; the last connected profile is remembered the same way.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ProfileManager {

    private static final String TAG = "ProfileManager";
    private static final String PREFS_NAME = "VPNList";
    private static final String KEY_PROFILES = "vpnlist";
    private static final String KEY_LAST_CONNECTED = "lastConnectedProfile";
    private static final String KEY_STILL_CONNECTED = "lastConnectedProfileUp";
    private static final String FILE_SUFFIX = ".vp";

    private static ProfileManager instance;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    private ProfileManager(Context context) {
        for (String uuid : prefs(context).getStringSet(KEY_PROFILES, new HashSet<String>())) {
            VpnProfile profile = loadProfile(context, uuid);
            if (profile != null) {
                profiles.put(uuid, profile);
            }
        }
    }

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager(context.getApplicationContext());
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + FILE_SUFFIX);
    }

    private static VpnProfile loadProfile(Context context, String uuid) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(profileFile(context, uuid)))) {
            return (VpnProfile) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.w(TAG, "profile " + uuid + " not readable", e);
            return null;
        }
    }

    public static VpnProfile get(Context context, String uuid) {
        if (uuid == null) {
            return null;
        }
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return manager.profiles.get(uuid);
        }
    }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.getName() != null && profile.getName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public synchronized void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(profileFile(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnStatus.logException(e);
        }
    }

    public synchronized void saveProfileList(Context context) {
        prefs(context).edit().putStringSet(KEY_PROFILES, new HashSet<>(profiles.keySet())).apply();
    }

    /** Called when a profile starts; it becomes the last connected one. */
    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(KEY_LAST_CONNECTED, profile.getUUIDString())
                .putBoolean(KEY_STILL_CONNECTED, true).apply();
    }

    static void setConnectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().putBoolean(KEY_STILL_CONNECTED, false).apply();
    }

    /**
     * The profile connected last. On boot it is only given when the VPN was still up when the
     * device went down, so that a VPN the user had stopped is not started again.
     */
    public static VpnProfile getLastConnectedProfile(Context context, boolean onBoot) {
        SharedPreferences prefs = prefs(context);
        if (onBoot && !prefs.getBoolean(KEY_STILL_CONNECTED, false)) {
            return null;
        }
        return get(context, prefs.getString(KEY_LAST_CONNECTED, null));
    }
}
