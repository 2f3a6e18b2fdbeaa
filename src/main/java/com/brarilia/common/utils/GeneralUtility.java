package com.brarilia.common.utils;

import android.text.TextUtils;

public class GeneralUtility {

    /**
     * Returns value, or def when value is null or empty.
     */
    public static String defaultString(String value, String def) {
        return TextUtils.isEmpty(value) ? def : value;
    }
}
