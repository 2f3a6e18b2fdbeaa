package com.talretor.securebrowser.fragment;

import android.os.Bundle;

/**
 * One browser tab. Its arguments name the tab: BKEY_TAB_ID (the stored tab row, absent for a new
 * tab), BKEY_TAB_URL (the address to open, absent for the tab HomeActivity opens first) and the
 * private flag.
 */
public class FragmentHome extends ParentHomeFragment {

    /** The arguments' address is loaded once; later calls take the address handed over directly. */
    private boolean argumentsLoaded;

    public FragmentHome() {
    }

    /**
     * The first call loads the tab the arguments describe; a tab without an address restores the
     * newest stored tab or the home page. Later calls (a new direct URL while resuming) pass no
     * address, so the direct URL is loaded.
     */
    @Override
    protected void defaultLoading() {
        String url = "";
        Bundle args = getArguments();
        if (!argumentsLoaded && args != null) {
            isPrivate = args.getBoolean(BKEY_PRIVATE, false);
            if (args.containsKey(BKEY_TAB_ID)) {
                id = args.getLong(BKEY_TAB_ID);
                newTab = false;
            }
            url = args.getString(BKEY_TAB_URL, "");
        }
        argumentsLoaded = true;
        defaultUrlLoading(url, false, true);
    }
}
