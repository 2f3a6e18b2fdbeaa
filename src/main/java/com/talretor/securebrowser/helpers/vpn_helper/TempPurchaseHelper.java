/*
 * Finds which of four subscription SKUs the Inventory holds as an auto-renewing purchase, and
 * clears the stored temporary purchase token when it holds none. The single instance is created
 * lazily through a holder class. It has no fields, so calls share no state.
 */
package com.talretor.securebrowser.helpers.vpn_helper;

import android.text.TextUtils;

import com.talretor.securebrowser.helpers.sharedpref.UserPref;
import com.talretor.securebrowser.vpn.licensing.models.billing.Inventory;
import com.talretor.securebrowser.vpn.ui.iab.LicenseUtil;

public class TempPurchaseHelper {
    public static TempPurchaseHelper getInstance() {
        return TempPurchaseHelperHolder.instance;
    }

    /**
     * The JVM initializes this holder class only on the first getInstance call, and initializes it
     * exactly once.
     */
    private static final class TempPurchaseHelperHolder {
        private static final TempPurchaseHelper instance = new TempPurchaseHelper();
    }

    private TempPurchaseHelper() {
    }

    private boolean checkIfPurExists(Inventory inventory) {
        return inventory != null && !TextUtils.isEmpty(getExistingSku(inventory));
    }

    /**
     * Returns "" when the inventory is null or none of the four SKUs is both purchased and
     * auto-renewing.
     */
    public String getExistingSku(Inventory inventory) {
        String existingSku = "";

        if (inventory != null) {
            String monthlyAllDevice = null, YearlyAllDevice = null, MonthlyThisDevice = null, YearlyThisDevice = null;
            // Because of the else-if chain, at most one local gets set. The checks run in order:
            // all-devices monthly, all-devices yearly, this-device yearly, this-device monthly. A
            // purchase that is present but not auto-renewing falls through to the next check.
            if (inventory.hasPurchase(LicenseUtil.getSkuAllDevicesMonthly()) && inventory.getPurchase(LicenseUtil.getSkuAllDevicesMonthly()).getAutoRenewing()) {
                monthlyAllDevice = LicenseUtil.getSkuAllDevicesMonthly();
            } else if (inventory.hasPurchase(LicenseUtil.getSkuAllDevicesYearly()) && inventory.getPurchase(LicenseUtil.getSkuAllDevicesYearly()).getAutoRenewing()) {
                YearlyAllDevice = LicenseUtil.getSkuAllDevicesYearly();
            } else if (inventory.hasPurchase(LicenseUtil.getSkuThisDevicesYearly()) && inventory.getPurchase(LicenseUtil.getSkuThisDevicesYearly()).getAutoRenewing()) {
                YearlyThisDevice = LicenseUtil.getSkuThisDevicesYearly();
            } else if (inventory.hasPurchase(LicenseUtil.getSkuThisDevicesMonthly()) && inventory.getPurchase(LicenseUtil.getSkuThisDevicesMonthly()).getAutoRenewing()) {
                MonthlyThisDevice = LicenseUtil.getSkuThisDevicesMonthly();
            }
            // Only one local can be non-empty, so this nesting just returns the one that was set.
            // For example, if this-device yearly auto-renews and all-devices monthly does not, the
            // result is the this-device yearly SKU.
            if (TextUtils.isEmpty(monthlyAllDevice)) {
                if (TextUtils.isEmpty(YearlyAllDevice)) {
                    if (TextUtils.isEmpty(MonthlyThisDevice)) {
                        if (TextUtils.isEmpty(YearlyThisDevice)) {
                            return existingSku;
                        } else {
                            existingSku = YearlyThisDevice;
                        }
                    } else {
                        existingSku = MonthlyThisDevice;
                    }
                } else {
                    existingSku = YearlyAllDevice;
                }
            } else {
                existingSku = monthlyAllDevice;
            }
        }
        return existingSku;
    }


    public void updateTempPur(Inventory inventory) {
        // The token is only cleared here and never set. When an auto-renewing SKU is found, the
        // stored token is left as it is.
        if (inventory == null || !checkIfPurExists(inventory))
            UserPref.getInstance().setTempPurchaseToken(null);
    }
}
