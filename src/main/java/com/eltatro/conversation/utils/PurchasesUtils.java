/*
 * Maps remote-config codes to subscription SKUs and keeps locally stored subscription records in
 * step with store purchases. Every method is static. The SKU lookups read the subscription map of
 * FirebaseRemoteConfigUtils. The update and remove methods change the subcriptionsSkus map of
 * SharedPreferenciesData in place and return whether anything changed, leaving saving to the
 * caller.
 */
package com.eltatro.conversation.utils;

import android.util.Log;

import com.eltatro.conversation.models.SharedPreferenciesData;
import com.eltatro.conversation.purchases.util.Purchase;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class PurchasesUtils {

    /**
     * Returns null for a null code, an unknown code or an empty SKU, so callers need to test only
     * for null.
     */
    public static String getSkuSubscriptionForCode(String code)
    {
        if (code == null) return null;
        Map<String, String> subscriptions = FirebaseRemoteConfigUtils.instance().getSubscription();
        String sku = subscriptions.get(code);
        if (sku == null || sku.length() == 0) return null;
        return sku;
    }

    /**
     * Collects the distinct non-empty SKUs across all codes; the HashSet drops duplicates when
     * several codes share a SKU, and the order of the list is not defined.
     */
    public static LinkedList<String> getAllSubscriptionSkus()
    {
        Map<String, String> subscriptions = FirebaseRemoteConfigUtils.instance().getSubscription();
        Collection<String> subscriptionVals = subscriptions.values();
        Set<String> skus = new HashSet<String>();
        for (String skuStr: subscriptionVals)
        {
            if (skuStr == null) continue;
            if (skuStr.length() > 0)
            {
                skus.add(skuStr);
            }
        }
        return new LinkedList<>(skus);
    }

    /**
     * Expiry is the purchase time plus 2 days plus 1 year, moved forward a year at a time until it
     * is no longer in the past. Example: a purchase made 14 months ago first gives about 2 months
     * ago, which is past, so one more year gives about 10 months ahead. A stored record is
     * replaced by a new yearly one only when the new expiry is strictly later; otherwise the
     * method returns false.
     */
    public static boolean updateSharedPreferenciesDataWithPurchase(SharedPreferenciesData sharedPreferenciesData, Purchase purchase, String firebaseSysId)
    {
        String sku = purchase.getSku();
        long purchaseTime = purchase.getPurchaseTime();
        Calendar currentDate = Calendar.getInstance();
        long currentTimeMillis = currentDate.getTimeInMillis();
        Calendar purchaseDate = Calendar.getInstance();
        purchaseDate.setTimeInMillis(purchaseTime);
        purchaseDate.add(Calendar.DAY_OF_YEAR, 2);
        purchaseDate.add(Calendar.YEAR, 1);
        long purchaseTimeMillis = purchaseDate.getTimeInMillis();
        // extend yearly until the expiration lies in the future
        while (purchaseTimeMillis < currentTimeMillis)
        {
            purchaseDate.add(Calendar.YEAR, 1);
            purchaseTimeMillis = purchaseDate.getTimeInMillis();
        }
        SharedPreferenciesData.LangSubscription subscription = sharedPreferenciesData.subcriptionsSkus.get(sku);
        if (subscription != null && subscription.expireTimeInMillis >= purchaseTimeMillis) return false;
        subscription = new SharedPreferenciesData.LangSubscription();
        subscription.firebaseUid = firebaseSysId;
        subscription.expireTimeInMillis = purchaseTimeMillis;
        subscription.type = SharedPreferenciesData.LangSubscription.TYPE_YEAR;
        sharedPreferenciesData.subcriptionsSkus.put(sku, subscription);
        return true;
    }

    /**
     * Returns true only when a record existed for the SKU and has been removed.
     */
    public static boolean removePurchase(SharedPreferenciesData sharedPreferenciesData, String sku)
    {
        Log.d("Conversation", "Removing subscription" + sku);
        if (sharedPreferenciesData.subcriptionsSkus.get(sku) != null)
        {
            Log.d("Conversation", "Remove subscription" + sku);
            sharedPreferenciesData.subcriptionsSkus.remove(sku);
            return true;
        }
        return false;
    }

}
