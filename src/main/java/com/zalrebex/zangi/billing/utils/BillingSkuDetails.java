package com.zalrebex.zangi.billing.utils;

/** A product the store offers: its sku, the label shown on its button, its price and currency. */
public class BillingSkuDetails {
    private final String sku;
    private final String label;
    private final long priceAmountMicros;
    private final String currencyCode;

    public BillingSkuDetails(String sku, String label, long priceAmountMicros, String currencyCode) {
        this.sku = sku;
        this.label = label;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    public String getSku() {
        return sku;
    }

    public String getLabel() {
        return label;
    }

    /** The price in the currency's units. */
    public double getPrice() {
        return priceAmountMicros / 1_000_000d;
    }

    public long getPriceAmount() {
        return priceAmountMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
