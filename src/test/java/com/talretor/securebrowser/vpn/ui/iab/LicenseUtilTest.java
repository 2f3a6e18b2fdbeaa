/*
 * Checks that LicenseUtil's SKUs carry their billing interval in their names, and how getActualSku
 * maps a promotion's product name to a store SKU.
 */
package com.talretor.securebrowser.vpn.ui.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LicenseUtilTest {

    @Test
    public void skusNameTheirIntervalAndPromotionNamesMapToStoreSkus() {
        assertTrue(LicenseUtil.getSkuThisDevicesMonthly().contains("monthly"));
        assertTrue(LicenseUtil.getSkuAllDevicesYearly50().contains("yearly"));
        // Spaces around the name do not stop the match. A short name such as "yearly" also maps,
        // and an unknown name like vpn_monthly_40 comes back unchanged.
        assertEquals(LicenseUtil.getSkuAllDevicesYearly(), LicenseUtil.getActualSku(" TALRETOR_VPN_YEARLY_ALL_DEVICES "));
        assertEquals(LicenseUtil.getSkuAllDevicesMonthly25(), LicenseUtil.getActualSku("vpn_monthly_25"));
        assertEquals(LicenseUtil.getSkuAllDevicesYearly(), LicenseUtil.getActualSku("yearly"));
        assertEquals("vpn_monthly_40", LicenseUtil.getActualSku("vpn_monthly_40"));
    }
}
