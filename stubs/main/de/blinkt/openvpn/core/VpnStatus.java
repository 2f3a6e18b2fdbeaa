/*
 * Stand-in for the OpenVPN for Android core class de.blinkt.openvpn.core.VpnStatus (no package
 * serves it). Keeps the connection state, the last state message, the log file and the byte counts,
 * and tells the registered state and byte-count listeners of every change. Byte counts come only
 * from what the host reports through updateByteCount, as the native tunnel would.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class VpnStatus {

    private static final String TAG = "VpnStatus";
    private static final String LOG_CACHE_FILE = "vpnlog.txt";
    private static final long MAX_LOG_BYTES = 256 * 1024;

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        LEVEL_CONNECTION_CANCELED
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    private static final List<ByteCountListener> byteCountListeners = new ArrayList<>();
    private static final List<StateListener> stateListeners = new ArrayList<>();
    private static File logCacheFile;

    private static String lastState = "NOPROCESS";
    private static String lastStateMessage = "";
    private static int lastStateResId = 0;

    // totals of the running session, as last reported by the host
    private static long bytesIn;
    private static long bytesOut;

    /** Keeps the log in a file in cacheDir, so it outlives the process; a full file starts over. */
    public static synchronized void initLogCache(File cacheDir) {
        logCacheFile = new File(cacheDir, LOG_CACHE_FILE);
        if (logCacheFile.length() > MAX_LOG_BYTES && !logCacheFile.delete()) {
            Log.w(TAG, "log cache not cleared");
        }
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
        appendToLog("Error: " + e);
    }

    private static synchronized void appendToLog(String message) {
        if (logCacheFile == null) {
            return;
        }
        try (Writer writer = new FileWriter(logCacheFile, true)) {
            writer.write(message.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.w(TAG, "log cache not writable", e);
        }
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        List<StateListener> listeners;
        String message = msg == null ? "" : msg;
        synchronized (VpnStatus.class) {
            lastState = state;
            lastStateMessage = message;
            lastStateResId = resid;
            if (level != ConnectionStatus.LEVEL_CONNECTED) {
                // a new session starts its byte counts from zero
                bytesIn = 0;
                bytesOut = 0;
            }
            listeners = new ArrayList<>(stateListeners);
        }
        String entry = "State: " + state + (message.isEmpty() ? "" : ", " + message);
        Log.i(TAG, entry);
        appendToLog(entry);
        for (StateListener listener : listeners) {
            listener.updateState(state, message, resid, level);
        }
    }

    /** The localised last state followed by its message, e.g. "Connected: vpn.example:1194". */
    public static synchronized String getLastCleanLogMessage(Context context) {
        if ("NOPROCESS".equals(lastState) || lastStateResId == 0) {
            return lastStateMessage;
        }
        String prefix = context.getString(lastStateResId);
        return lastStateMessage.isEmpty() ? prefix : prefix + ": " + lastStateMessage;
    }

    public static synchronized void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /** A new listener is told the current totals at once. */
    public static void addByteCountListener(ByteCountListener listener) {
        long in;
        long out;
        synchronized (VpnStatus.class) {
            if (byteCountListeners.contains(listener)) {
                return;
            }
            byteCountListeners.add(listener);
            in = bytesIn;
            out = bytesOut;
        }
        listener.updateByteCount(in, out, 0, 0);
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    /** Called by the host with the session totals; listeners get the totals and the change. */
    public static void updateByteCount(long in, long out) {
        List<ByteCountListener> listeners;
        long diffIn;
        long diffOut;
        synchronized (VpnStatus.class) {
            diffIn = in - bytesIn;
            diffOut = out - bytesOut;
            bytesIn = in;
            bytesOut = out;
            listeners = new ArrayList<>(byteCountListeners);
        }
        for (ByteCountListener listener : listeners) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }
}
