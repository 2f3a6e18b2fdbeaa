package com.talretor.securebrowser.model;

/**
 * A browser subscription SKU as the purchase screen shows it. The purchase state is the Play
 * purchase state of an owned subscription ("0" = purchased) and "" when it is not owned.
 */
public class SkuModel {
    private final String sku;
    private final String purchaseState;

    public SkuModel(String sku, String purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseState() {
        return purchaseState;
    }
}
