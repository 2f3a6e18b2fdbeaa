/*
 * Describes a key/value settings table: its name plus the columns for setting key and value.
 */
package com.brarilia.common.database;

public interface ITableDefinition {
    String getName();

    String getSettingLabel();

    String getValueLabel();
}
