/*
 * Parses one entry of the details list that IabHelper.querySkuDetails receives; Inventory files it
 * under its productId.
 */
package com.eltatro.conversation.purchases.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product: its formatted price, the price in micro-units with its currency,
 * and its title.
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mPriceCurrencyCode;
    private final String mTitle;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        // Every field is optional: missing strings read as empty and a missing price_amount_micros
        // reads as 0. Micros are millionths of the currency unit, so 1990000 means 1.99 in
        // price_currency_code.
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }
}
