package com.talretor.securebrowser.vpn.util.log;

import com.talretor.securebrowser.helpers.logger.Logger;

/**
 * VPN events for the debug log file, tagged with the class they come from.
 */
public class FileLogger {

    public static void logToFile(Class<?> source, String message) {
        Logger.logI(source.getSimpleName(), message);
    }
}
