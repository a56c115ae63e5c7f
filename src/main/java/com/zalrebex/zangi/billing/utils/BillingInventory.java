package com.zalrebex.zangi.billing.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Represents an in-app billing inventory, which is a collection of "items" that the user owns.
 */
public class BillingInventory {


    /**
     * Both maps are keyed by sku; adding an entry whose sku is already present replaces the
     * earlier one.
     */
    Map<String, BillingPurchase> purchases = new HashMap<String, BillingPurchase>();
    Map<String, BillingSkuDetails> skuDetails = new HashMap<String, BillingSkuDetails>();

    /**
     * Package-private, so only code in this package creates and fills inventories.
     */
    BillingInventory() {
    }

    /**
     * Returns the BillingSkuDetails object stored for the given sku.
     *
     * @param sku The sku to look up
     * @return The BillingSkuDetails, or null if there is no such entry.
     */
    public BillingSkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Returns the BillingPurchase object stored for the given sku.
     *
     * @param sku The sku to look up
     * @return The BillingPurchase, or null if there is no such entry.
     */
    public BillingPurchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns whether a BillingPurchase is stored for the given sku.
     */
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Returns whether BillingSkuDetails are stored for the given sku.
     *
     * @param sku The sku to check
     * @return true if an entry exists, false otherwise
     */
    public boolean hasSkuDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * Returns the skus of all stored BillingPurchase entries of the given type.
     *
     * @param itemType the type to filter by
     * @return The list of matching skus.
     */
    List<String> getSkusByType(String itemType) {
        // Compares types with equals, so the match is exact and case-sensitive. The result is
        // empty when nothing matches.
        List<String> result = new ArrayList<String>();
        Iterator<BillingPurchase> it = purchases.values().iterator();
        while (it.hasNext()) {
            BillingPurchase i = it.next();
            if (i.getType().equals(itemType))
                result.add(i.getSku());
        }
        return result;
    }

    void addPurchase(BillingPurchase p) {
        purchases.put(p.getSku(), p);
    }

    void addSkuDetails(BillingSkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
