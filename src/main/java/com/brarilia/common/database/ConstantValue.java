/*
 * Shared settings sentinels: an invalid integer marker and the string forms of enabled, disabled
 * and empty.
 */
package com.brarilia.common.database;

public class ConstantValue {

    public static final int SETTINGS_INVALID_INTEGER = -1;
    public static final String SETTINGS_ENABLED = "1";
    public static final String SETTINGS_DISABLED = "0";
    public static final String SETTINGS_EMPTY = "";
}
