/*
 * Checks that PlistHelper spreads the bundled configuration over its getters, a static field, user
 * preferences and the model manager. It also checks that keys missing from applied text read as
 * defaults and that broken text is refused.
 */
package com.talretor.securebrowser.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.brarilia.common.backend.Backend;
import com.talretor.securebrowser.AppHost;
import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.model.ModelManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class PlistHelperTest {
    private final PlistHelper plist = PlistHelper.getInstance();

    @After
    public void clearSetting() {
        // Removes the backend server system property after each test so it does not carry into the
        // next.
        System.clearProperty(Backend.SERVER_PROPERTY);
    }

    @Test
    public void bundledConfigGivesTheAppSettings() throws Exception {
        AppHost.server();
        plist.loadConfig(RuntimeEnvironment.getApplication());

        assertEquals("https://www.google.com", plist.getHomePage());
        assertEquals("10", plist.getMaxTabCount());
        assertTrue(plist.getIsTrackerEnabled());
        assertFalse(plist.isTestmode());
        assertTrue(plist.getCategoryWhiteList().get("Content").contains("*"));
        assertEquals(3, plist.getInAppButtetPoints().size());
        assertEquals(25, plist.getInAppPurchase().getFreeprivacyscan());
        assertEquals("Trusted networks", plist.getVpnMenuMap().get("trustednetworks").getName());
        // Loading also sets this static button label on the class.
        assertEquals("Upgrade", PlistHelper.vpnLocationChangeAlertOkBtn);
        // Loading also writes the notification percentage list into user preferences.
        assertEquals("[0,10,25]", UserPref.getInstance().getNotificatioPersentageJson());
        assertNotNull(ModelManager.getInstance().getTrackerModel());
        assertNotNull(ModelManager.getInstance().getRateUsModel());
    }

    @Test
    public void missingValuesReadAsDefaultsAndBadConfigIsIgnored() {
        assertTrue(plist.applyConfig("<plist><dict><key>browser</key><dict><key>home_page</key>"
                + "<string>https://start.example</string></dict></dict></plist>"));
        // Truncated XML is refused with false, and the home page from the previous successful
        // apply stays in place.
        assertFalse(plist.applyConfig("<plist><dict><key>browser</key>"));

        assertEquals("https://start.example", plist.getHomePage());
        // Keys absent from the applied text read as defaults: a tab count of "10", "0", a
        // multiplier of 1, an empty EULA URL and no bullet points.
        assertEquals("10", plist.getMaxTabCount());
        assertEquals("0", plist.getUserLocalDb());
        assertEquals(1, plist.getDataGaugeMultiplier());
        assertEquals("", plist.getEulaUrl());
        assertTrue(plist.getInAppButtetPoints().isEmpty());
    }
}
