/*
 * Stand-in for an app-store billing service, written for this project: no store, no network.
 * It answers unpaid: it holds no purchases and every purchase flow ends not purchased (the user
 * cancelled). Only a test's own call to recordPurchaseForTest makes it own an item; a purchase
 * flow for an item it owns then ends purchased, and queryPurchases lists it.
 */
package billingservice;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingService {

    /** Result of a purchase flow. */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    private static final Set<String> owned = new LinkedHashSet<String>();

    private boolean connected;

    public void startConnection() {
        connected = true;
    }

    public void endConnection() {
        connected = false;
    }

    public boolean isReady() {
        return connected;
    }

    /** The items owned; none while not connected. */
    public List<String> queryPurchases() {
        List<String> result = new ArrayList<String>();
        if (connected) {
            result.addAll(owned);
        }
        return result;
    }

    /** Ends at once: purchased only for an item a test recorded, cancelled otherwise. */
    public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener) {
        listener.onPurchaseFinished(sku, connected && owned.contains(sku));
    }

    /** For tests only: the store now holds a purchase of sku. */
    public static void recordPurchaseForTest(String sku) {
        owned.add(sku);
    }

    /** For tests only: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        owned.clear();
    }
}
