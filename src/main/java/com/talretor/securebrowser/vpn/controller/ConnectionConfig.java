/*
 * Builds an OpenVPN profile for one stored server and registers it with the VPN library.
 * processConfig reads the server's host through ContentProviderClient. It puts a short
 * client/remote header in front of the bundled raw ovpn resource and hands the combined bytes to
 * parseVpnProfile. A parsed profile then goes to saveProfile, which stores it through
 * ProfileManager and writes its UUID back onto the same server row. Any missing host or parse
 * failure ends the chain with a null result and nothing is stored.
 */
package com.talretor.securebrowser.vpn.controller;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.talretor.securebrowser.R;
import com.talretor.securebrowser.helpers.logger.Logger;
import com.talretor.securebrowser.vpn.controller.database.ContentProviderClient;
import com.talretor.securebrowser.vpn.util.AutoClose;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;

public class ConnectionConfig {

    public static final String TAG = ConnectionConfig.class.getSimpleName();

    private static final String HEADER_CLIENT = "client";
    private static final String HEADER_REMOTE = "remote";

    /**
     * Returns the new profile UUID, or null when the server row is missing or has an empty host,
     * or the config does not parse.
     */
    public String processConfig(Context context, long id) throws IOException {
        // Stays null unless the cursor has at least one row, so a missing row and an empty host
        // column both take the early null return below.
        String host = null;
        ContentProviderClient contentProviderClient = new ContentProviderClient();
        Cursor cursor = contentProviderClient.getServer(context, id);

        if (cursor != null) {

            // Only the first row is read; the cursor is closed right after, whether or not a row
            // was found.
            if (cursor.moveToNext()) {
                host = cursor.getString(cursor.getColumnIndex("host"));
            }
            AutoClose.closeSilently(cursor);
        }

        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // Prepend the client header and the selected remote host to the bundled ovpn config
        StringBuilder extraConfig = new StringBuilder();
        extraConfig.append(HEADER_CLIENT).append('\n');
        extraConfig.append(HEADER_REMOTE).append(' ').append(host).append('\n');

        // Uses the platform default charset, which must match the default-charset
        // InputStreamReader used in parseVpnProfile. Example: host "abc" gives "client\nremote
        // abc\n", 7 + 11 = 18 bytes.
        byte[] bytes = extraConfig.toString().getBytes();
        Resources resources = context.getResources();
        InputStream ovpnFile = resources.openRawResource(R.raw.brarilia_vpn);

        // The buffer is sized from available() and filled with a single read call; the header
        // bytes and this buffer are then joined below.
        int size = ovpnFile.available();
        byte[] buffer = new byte[size];
        ovpnFile.read(buffer);
        ovpnFile.close();

        // Capacity is exactly header plus file length, so with the 18-byte example header and a
        // file of n bytes the backing array is 18 + n bytes, and array() returns all of it with
        // the header first.
        ByteBuffer buf = ByteBuffer.allocate(bytes.length + size);
        buf.put(bytes);
        buf.put(buffer);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(buf.array());

        // Returns null on a parse error; then nothing is saved and null is returned.
        VpnProfile vp = parseVpnProfile(inputStream);

        // The reader built in parseVpnProfile wraps this stream and is not closed there, so the
        // stream is closed here once parsing is done.
        inputStream.close();

        if (vp == null) {
            return null;
        }
        return saveProfile(context, id, vp);
    }

    /**
     * Registers the profile in ProfileManager memory, persists the profile itself, then persists
     * the profile list. The list save comes after addProfile so the new profile is included in it.
     */
    private String saveProfile(Context context, long id, VpnProfile vp) {
        ProfileManager pm = ProfileManager.getInstance(context);

        pm.addProfile(vp);
        pm.saveProfile(context, vp);
        pm.saveProfileList(context);

        // updateServerVpnUuid returns a count of changed rows. Zero means no server row was
        // linked, but that is only logged: the UUID is still returned and the profile stays saved.
        if (new ContentProviderClient().updateServerVpnUuid(context, id, vp.getUUIDString()) == 0) {
            Logger.logE(TAG, "can not update server configuration");
        }
        return vp.getUUID().toString();
    }

    /**
     * Both an I/O failure and a ConfigParser.ConfigParseError are caught and logged, so callers
     * only ever see a profile or null, never an exception.
     */
    private VpnProfile parseVpnProfile(InputStream inputStream) {
        ConfigParser cp = new ConfigParser();

        VpnProfile vp = null;
        try {
            Reader inputReader = new InputStreamReader(inputStream);
            cp.parseConfig(inputReader);
            vp = cp.convertProfile();
        }catch (IOException | ConfigParser.ConfigParseError e){
            Logger.logE(TAG, "doImport" + e);
        }
        return vp;
    }

}
