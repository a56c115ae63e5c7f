/*
 * Holds the outcome of a registration check: whether the user is registered, whether the balance
 * is enough, and a details string. An instance is built either empty or all at once with the
 * three-argument constructor.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRegUser {
    /**
     * Wrapper Booleans, so each flag can be null. The no-argument constructor leaves all three
     * fields null until their setters run.
     */
    private Boolean isRegistered;
    private Boolean hasEnoughBalance;
    private String details;

    public ZangiRegUser() {
    }

    public ZangiRegUser(Boolean isRegistered, Boolean hasEnoughBalance, String details) {
        this.isRegistered = isRegistered;
        this.hasEnoughBalance = hasEnoughBalance;
        this.details = details;
    }

    public Boolean getIsRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(Boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public Boolean getHasEnoughBalance() {
        return hasEnoughBalance;
    }

    public void setHasEnoughBalance(Boolean hasEnoughBalance) {
        this.hasEnoughBalance = hasEnoughBalance;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
