/*
 * Holds one licensable product: a store SKU, an acronym and a trial flag fixed at construction,
 * plus the store purchase, SKU details and server license, which are attached later as they become
 * known. The three attach setters return the same object so calls can be chained. Trial status
 * starts as TRIAL_UNKNOWN and changes only through setTrialStatus.
 */
package com.talretor.securebrowser.vpn.licensing.models;

import com.talretor.securebrowser.vpn.licensing.models.billing.Purchase;
import com.talretor.securebrowser.vpn.licensing.models.billing.SkuDetails;
import com.talretor.securebrowser.vpn.licensing.models.restful.License;

public class ProductItem
{
    /**
     * Possible trial states held in trialStatus; TRIAL_UNKNOWN stays in place until setTrialStatus
     * is called.
     */
    public static final int TRIAL_UNKNOWN = -1;
    public static final int TRIAL_USED = 0;
    public static final int TRIAL_OK = 1;
    public static final int TRIAL_ALREADY_ACTIVE = 2;

    private String mGoogleSKU = null;
    private String mMYAAcronym = null;
    private boolean mHasTrial = false;
    private int trialStatus = TRIAL_UNKNOWN;

    //All these fields can be null if not yet set, or not available
    private Purchase mPurchase;
    private SkuDetails mSkuDetails;
    private License mLicense;

    public ProductItem(String googleSKU, String MYAAcronym, boolean hasTrial)
    {
        mGoogleSKU = googleSKU;
        mMYAAcronym = MYAAcronym;
        mHasTrial = hasTrial;
        trialStatus = TRIAL_UNKNOWN;
    }

    public String getSKU() { return mGoogleSKU; }

    public String getAcronym() { return mMYAAcronym; }

    public boolean hasTrial() { return mHasTrial; }

    public Purchase getPurchase() { return mPurchase; }

    /**
     * Returns this so setters chain, e.g. item.setPurchase(p).setSKUDetails(d).setLicense(l) fills
     * all three on one item.
     */
    public ProductItem setPurchase(Purchase purchase)
    {
        mPurchase = purchase;
        return this;
    }

    public SkuDetails getSKUDetails() { return mSkuDetails; }

    public ProductItem setSKUDetails(SkuDetails skuDetails)
    {
        mSkuDetails = skuDetails;
        return this;
    }

    public License getLicense() { return mLicense; }

    public ProductItem setLicense(License license)
    {
        mLicense = license;
        return this;
    }

    /**
     * No range check is done, so any int is stored as given, not only the TRIAL_ constants.
     */
    public void setTrialStatus(int status)
    {
        this.trialStatus = status;
    }
}
