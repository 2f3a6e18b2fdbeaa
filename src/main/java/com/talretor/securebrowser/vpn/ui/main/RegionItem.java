/*
 * Holds an int flag and a title string as plain public fields, with no behavior.
 */
package com.talretor.securebrowser.vpn.ui.main;

public class RegionItem {
    public int flag;
    public String title;
}
