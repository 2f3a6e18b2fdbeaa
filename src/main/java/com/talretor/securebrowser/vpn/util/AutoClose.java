package com.talretor.securebrowser.vpn.util;

import android.database.Cursor;

public class AutoClose {

    /** Closes the cursor if there is one and it is still open. */
    public static void closeSilently(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
