/*
 * Stand-in for the Google Play Store's in-app billing service (a host, not a library): the
 * service IabHelper binds to. It answers unpaid: billing and subscriptions are supported, SKU
 * details come from the small catalog below, nothing is owned, and a purchase opens the store's
 * buy screen, whose result the host supplies (the store answers a purchase as cancelled by the
 * user).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BUY_ACTION = "com.android.vending.billing.PURCHASE";

    /** Subscription SKU -> {price in micros, currency, title}. */
    static final Map<String, Object[]> CATALOG = new LinkedHashMap<>();

    static {
        CATALOG.put("all_languages_12m", new Object[]{29_990_000L, "EUR", "All languages, 12 months"});
        CATALOG.put("all_languages_12m_discount", new Object[]{19_990_000L, "EUR", "All languages, 12 months, renewal price"});
        CATALOG.put("lang_de_de_12m", new Object[]{4_990_000L, "EUR", "German, 12 months"});
        CATALOG.put("lang_fr_fr_12m", new Object[]{4_990_000L, "EUR", "French, 12 months"});
    }

    private final Context m_Context;
    private Intent m_LastBuyScreen;

    public BillingServiceStandIn(Context context) {
        m_Context = context;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Object[] item = CATALOG.get(sku);
            if (item == null || !"subs".equals(type)) continue;
            long micros = (Long) item[0];
            try {
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("price", String.format(java.util.Locale.US, "%.2f %s", micros / 1e6, item[1]))
                        .put("price_amount_micros", micros)
                        .put("price_currency_code", item[1])
                        .put("title", item[2])
                        .toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        if (!CATALOG.containsKey(sku) || !"subs".equals(type)) {
            return response(4);
        }
        Intent buyScreen = new Intent(BUY_ACTION)
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        m_LastBuyScreen = buyScreen;
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_Context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * The store's buy screen that the last purchase opened, with the SKU and developer payload.
     */
    public Intent lastBuyScreen() {
        return m_LastBuyScreen;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return bundle;
    }
}
