/*
 * Holds a billing response code and its message. Only code 0 counts as success, and isFailure is
 * its negation, so 3, 4 and every other code are failures.
 */
package com.zalrebex.zangi.billing.utils;

/** The outcome of a billing operation: a response code (0 is success) and a message. */
public class BillingResult {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, response 3 with message "x" prints "BillingResult: x (3)".
        return "BillingResult: " + message + " (" + response + ")";
    }
}
