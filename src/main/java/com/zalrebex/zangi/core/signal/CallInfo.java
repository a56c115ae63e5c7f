/*
 * Plain mutable bean describing a call, filled by Jackson when ZangiAVSessionUI.getCallInfo parses
 * its stored JSON. Jackson builds it through the implicit no-argument constructor and matches JSON
 * keys to the setter names, so renaming a setter changes which key is read.
 */
package com.zalrebex.zangi.core.signal;

public class CallInfo {

    private boolean blocked;
    private boolean internal;
    private String currencyCode;
    /**
     * Held as a double, so an amount read from JSON is a binary floating-point value, and a
     * decimal such as 0.1 is stored only approximately.
     */
    private double balance;
    private String callNumber;
    private boolean hasCredit;
    private String username;
    private String callId;

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    /**
     * Jackson reads this is-prefixed boolean getter as property hasCredit, matching setHasCredit,
     * so the JSON key is hasCredit and not isHasCredit.
     */
    public boolean isHasCredit() {
        return hasCredit;
    }

    public void setHasCredit(boolean hasCredit) {
        this.hasCredit = hasCredit;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }
}
