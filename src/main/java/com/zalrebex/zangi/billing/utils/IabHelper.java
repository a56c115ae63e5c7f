package com.zalrebex.zangi.billing.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * The in-app billing host. There is no store here: setup succeeds, the inventory holds no products and no
 * purchases, and nothing can be bought or consumed. Answers come on the main thread, like the store's.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    /** Thrown when an operation starts while another is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        setupDone = true;
        BillingResult result = new BillingResult(BillingResult.OK, "Setup successful.");
        post(() -> listener.onIabSetupFinished(result));
    }

    public void startSetup(OnSetupFinishedListener listener) {
        startSetup((OnIabSetupFinishedListener) listener::onSetupFinished);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        BillingResult result = setupDone ? new BillingResult(BillingResult.OK, "Inventory refresh successful.")
                : new BillingResult(BillingResult.BILLING_UNAVAILABLE, "Billing is not set up.");
        BillingInventory inventory = new BillingInventory();
        post(() -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void consumeAsync(BillingPurchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        BillingResult result = new BillingResult(BillingResult.ITEM_UNAVAILABLE, "No such purchase.");
        post(() -> listener.onConsumeFinished(purchase, result));
    }

    /** No store answers here: no result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
        setupDone = false;
    }

    private void post(Runnable r) {
        handler.post(() -> {
            if (!disposed) {
                r.run();
            }
        });
    }
}
