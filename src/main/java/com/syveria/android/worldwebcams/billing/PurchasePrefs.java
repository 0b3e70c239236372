/*
 * Records, per item, how often the billing service listed it. countPurchases reads the count, and
 * it is 0 for items never listed.
 */
package com.syveria.android.worldwebcams.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Purchases as the billing service last reported them, in the private preferences file
 * "purchasePrefs": one key per item with the number of purchases of it.
 */
public class PurchasePrefs {

    public static int countPurchases(Context context, String sku) {
        return getPreferences(context).getInt(sku, 0);
    }

    /**
     * Replaces the recorded purchases with the items reported; each listing of an item counts one.
     */
    public static void setPurchases(Context context, List<String> skus) {
        // Counts duplicates, so ["buy_01", "buy_01"] stores buy_01 = 2.
        Map<String, Integer> counts = new HashMap<String, Integer>();
        for (String sku : skus) {
            Integer count = counts.get(sku);
            counts.put(sku, count == null ? 1 : count + 1);
        }
        Editor e = getPreferences(context).edit();
        // Clearing first means an item that is no longer reported reads as 0 afterwards.
        e.clear();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            e.putInt(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so a read right after this call sees the new counts.
        e.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("purchasePrefs", Context.MODE_PRIVATE);
    }
}
