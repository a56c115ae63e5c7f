package com.zalrebex.zangi.billing.utils;

/** A product the user bought: its sku, the store's purchase token, and its item type. */
public class BillingPurchase {
    private final String type;
    private final String sku;
    private final String token;

    public BillingPurchase(String type, String sku, String token) {
        this.type = type;
        this.sku = sku;
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
