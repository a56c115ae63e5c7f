package com.zalrebex.zangi.billing.utils;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingResult object describing the error.
 */
public class IabException extends Exception {

    BillingResult result;

    /**
     * @param r The result (error) of the failed operation
     */
    public IabException(BillingResult r) {
        this(r, null);
    }

    /**
     * @param response The result (error) of the failed operation
     * @param message  A message describing the error
     */
    public IabException(int response, String message) {
        // The int form wraps the response code and message in a new BillingResult.
        this(new BillingResult(response, message));
    }

    /**
     * @param result The result (error) of the failed operation
     * @param cause  A cause for the exception
     */
    public IabException(BillingResult result, Exception cause) {
        // A null result throws NullPointerException here, so every constructed exception holds a
        // non-null result. Its message becomes the exception message.
        super(result.getMessage(), cause);
        this.result = result;
    }

    /**
     * @param response The result (error) of the failed operation
     * @param message  A message describing the error
     * @param cause    A cause for the exception
     */
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /**
     * Returns the BillingResult object associated with the error that occurred.
     *
     * @return the BillingResult object corresponding to the error that occurred
     */
    public BillingResult getResult() {
        return result;
    }

}
