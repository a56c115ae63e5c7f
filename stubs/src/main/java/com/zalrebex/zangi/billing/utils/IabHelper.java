// Stand-in for Google Play in-app billing (the Play store app and its billing service), which isn't here. The store
// offers only the products a test (or the run command) puts on it, and nothing is bought: the user owns a purchase
// only when a test's own call hands one over (paid in the store), and a purchase flow ends canceled otherwise.
// What is owned is listed in the inventory until consumed.
package com.zalrebex.zangi.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IabHelper {
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    private static final String ITEM_TYPE_INAPP = "inapp";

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

    /** The store's products and the user's purchases not consumed yet, by sku. */
    private static final Map<String, BillingSkuDetails> products = new ConcurrentHashMap<>();
    private static final Map<String, BillingPurchase> owned = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** The store offers a product. */
    public static void offer(BillingSkuDetails product) {
        products.put(product.getSku(), product);
    }

    /** The user has paid the store for sku: a purchase with this token is theirs until the app consumes it. */
    public static void pay(String sku, String token) {
        owned.put(sku, new BillingPurchase(ITEM_TYPE_INAPP, sku, token));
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
        owned.values().forEach(inventory::addPurchase);
        for (String sku : moreItemSkus) {
            if (querySkuDetails && products.containsKey(sku)) {
                inventory.addSkuDetails(products.get(sku));
            }
        }
        post(() -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnPurchaseFinishedListener listener,
                                   String payload) throws IabAsyncInProgressException {
        BillingPurchase purchase = owned.get(sku);
        BillingResult result = purchase != null ? new BillingResult(BillingResult.OK, "Success")
                : new BillingResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        post(() -> listener.onPurchaseFinished(result, purchase));
    }

    public void consumeAsync(BillingPurchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        boolean consumed = owned.remove(purchase.getSku(), purchase);
        BillingResult result = consumed ? new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku())
                : new BillingResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.");
        post(() -> listener.onConsumeFinished(purchase, result));
    }

    /** The purchase flow answers without an activity result: none is billing's. */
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
