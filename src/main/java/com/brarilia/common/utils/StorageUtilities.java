package com.brarilia.common.utils;

import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

public class StorageUtilities {

    /**
     * Free space of the data partition in bytes, as text (e.g. "1073741824").
     */
    public static String getAvailableSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return String.format(Locale.US, "%d", stat.getAvailableBytes());
    }
}
