package com.talretor.securebrowser.vpn.licensing.models.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Store details of one SKU as the billing service returns them in DETAILS_LIST.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros", -1);
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() { return mSku; }

    /** Formatted price with its currency, e.g. "$7.99". */
    public String getPrice() { return mPrice; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }

    /**
     * The number part of the formatted price without grouping commas, e.g. "7.99" for "$7.99",
     * so that removing it from the price leaves the currency sign.
     */
    public String getPriceValue() {
        String number = mPrice == null ? "" : mPrice.replace(",", "").replaceAll("[^0-9.]", "");
        return number.replaceAll("^\\.+|\\.+$", "");
    }

    /** The price as a number: from price_amount_micros when given, else from the price text. */
    public BigDecimal getPriceValueBigD() {
        if (mPriceAmountMicros >= 0) {
            return BigDecimal.valueOf(mPriceAmountMicros, 6).stripTrailingZeros();
        }
        String value = getPriceValue();
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
