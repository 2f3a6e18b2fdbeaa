/*
 * Checks how TempPurchaseHelper picks the existing subscription SKU from a billing inventory.
 * Purchases are added one at a time, and after each the expected answer is the first auto-renewing
 * SKU in the priority order the test's comment gives.
 */
package com.talretor.securebrowser.helpers.vpn_helper;

import static org.junit.Assert.assertEquals;

import com.talretor.securebrowser.vpn.licensing.models.billing.Inventory;
import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TempPurchaseHelperTest {

    /**
     * Records a "subs" purchase whose JSON carries only the product id and the auto-renewing flag,
     * with an empty third argument.
     */
    private static void own(Inventory inventory, String sku, boolean autoRenewing) throws Exception {
        inventory.addPurchase(new Purchase("subs", new JSONObject().put("productId", sku).put("autoRenewing", autoRenewing).toString(), ""));
    }

    /** The first auto-renewing SKU in the order all-devices monthly, all yearly, this-device yearly, this monthly. */
    @Test
    public void existingSkuIsFirstAutoRenewingInOrder() throws Exception {
        TempPurchaseHelper helper = TempPurchaseHelper.getInstance();
        Inventory inventory = new Inventory();
        // A null inventory, and one holding only a non-renewing purchase, both give an empty
        // string.
        assertEquals("", helper.getExistingSku(null));
        own(inventory, LicenseUtil.getSkuAllDevicesMonthly(), false);
        assertEquals("", helper.getExistingSku(inventory));
        // Each SKU added next ranks higher and replaces the previous answer: this-device monthly,
        // then this-device yearly, then all-devices yearly.
        own(inventory, LicenseUtil.getSkuThisDevicesMonthly(), true);
        assertEquals(LicenseUtil.getSkuThisDevicesMonthly(), helper.getExistingSku(inventory));
        own(inventory, LicenseUtil.getSkuThisDevicesYearly(), true);
        assertEquals(LicenseUtil.getSkuThisDevicesYearly(), helper.getExistingSku(inventory));
        own(inventory, LicenseUtil.getSkuAllDevicesYearly(), true);
        assertEquals(LicenseUtil.getSkuAllDevicesYearly(), helper.getExistingSku(inventory));
        // Adding all-devices monthly again, now auto-renewing, makes it the answer.
        own(inventory, LicenseUtil.getSkuAllDevicesMonthly(), true);
        assertEquals(LicenseUtil.getSkuAllDevicesMonthly(), helper.getExistingSku(inventory));
    }
}
