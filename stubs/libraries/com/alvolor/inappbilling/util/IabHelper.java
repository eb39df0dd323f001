// Stands in for Google Play in-app billing (the IabHelper util classes); no billing service is used.
package com.alvolor.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Setup succeeds and the inventory holds nothing; a purchase flow always ends unpaid. Only a
 * test can put an owned purchase in, with addOwnedPurchaseForTest. Results arrive on the main
 * thread, as from the real helper.
 */
public class IabHelper {

    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** For tests only: a purchase that the next inventory query reports as owned. */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        synchronized (ownedPurchases) {
            ownedPurchases.add(purchase);
        }
    }

    private void post(Runnable runnable) {
        // After dispose the callback is dropped; the real helper throws IllegalStateException
        // instead.
        if (!isDisposed) {
            mainHandler.post(runnable);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Calls back at once on the caller's thread, unlike the real helper, which reports only
        // after binding the billing service.
        listener.onIabSetupFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory;
        synchronized (ownedPurchases) {
            inventory = new Inventory(new ArrayList<>(ownedPurchases));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Google Play billing is not available, nothing was bought."), null);
            }
        });
    }

    /** Consumes a purchase that is owned; anything else fails as not owned. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final boolean wasOwned;
        synchronized (ownedPurchases) {
            wasOwned = ownedPurchases.remove(purchase);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, wasOwned
                        ? new IabResult(IabResult.BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(IabResult.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /** No purchase flow ever leaves the app, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        isDisposed = true;
    }
}
