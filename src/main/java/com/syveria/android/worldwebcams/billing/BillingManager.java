/*
 * Holds one shared BillingService connection and copies the purchases the service reports into
 * PurchasePrefs. connect and purchase both start the connection on demand, and endConnection drops
 * it so that the next call starts a new one.
 */
package com.syveria.android.worldwebcams.billing;

import android.app.Activity;

import billingservice.BillingService;

/**
 * The one connection to the billing service. Connecting reads the purchases the service reports
 * and records them in PurchasePrefs, so countPurchases reflects the service after each start.
 */
public class BillingManager {

    /** Result of a purchase, on the calling thread. */
    public interface PurchaseListener {
        void onPurchaseFinished(String sku, boolean purchased);
    }

    /**
     * Created on first use by the synchronized getInstance, so concurrent callers get the same
     * object.
     */
    private static BillingManager instance;

    private BillingService service;

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * The service is created and started only when there is none. The purchases are copied only if
     * the service reports ready; until then the recorded purchases stay as they were.
     */
    public void connect(Activity activity) {
        if (service == null) {
            service = new BillingService();
            service.startConnection();
        }
        if (service.isReady()) {
            PurchasePrefs.setPurchases(activity, service.queryPurchases());
        }
    }

    public void endConnection() {
        if (service != null) {
            service.endConnection();
            // Cleared so that the next connect or purchase creates and starts a new service.
            service = null;
        }
    }

    /**
     * Starts the purchase flow for sku, connecting first if needed. A completed purchase is
     * recorded before the listener hears of it.
     */
    public void purchase(final Activity activity, String sku, final PurchaseListener listener) {
        // Makes sure service is set before the purchase flow starts on it.
        connect(activity);
        service.launchPurchaseFlow(activity, sku, new BillingService.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String sku, boolean purchased) {
                if (purchased) {
                    // Queries again after a completed purchase so the new item is counted before
                    // the caller's listener runs.
                    PurchasePrefs.setPurchases(activity, service.queryPurchases());
                }
                listener.onPurchaseFinished(sku, purchased);
            }
        });
    }
}
