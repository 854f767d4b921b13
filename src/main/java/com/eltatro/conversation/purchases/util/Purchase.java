/*
 * Reads the fields the app uses from one purchase's JSON; text that is not a JSON object throws
 * JSONException, which IabHelper reports as IABHELPER_BAD_RESPONSE.
 */
package com.eltatro.conversation.purchases.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it, read from its signed JSON.
 */
public class Purchase {
    private final String mOrderId;
    private final String mSku;
    private final long mPurchaseTime;
    private final String mDeveloperPayload;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // Defaults differ: a missing orderId gives an empty string, a missing productId or
        // developerPayload gives null, and a missing purchaseTime gives 0.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId", null);
        mPurchaseTime = o.optLong("purchaseTime");
        mDeveloperPayload = o.optString("developerPayload", null);
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
