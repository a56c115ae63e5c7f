/*
 * Groups recent call entries under one number, with a running count, a contact name, a timestamp
 * and a call type. It is Serializable along with the entries it holds.
 */
package com.zalrebex.zangi.core.model.recent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecentCall implements Serializable {

    private String number;
    private String contactName;
    private long timestamp;
    /**
     * Each instance starts with its own empty list. getEntries returns this same list, so entries
     * added through it do not raise count; only addEntry does.
     */
    private List<RecentCallEntry> entries = new ArrayList<RecentCallEntry>();
    /**
     * Has no setter. It starts at 0 and rises by one on each addEntry call, so after three calls
     * it reads 3.
     */
    private int count;
    private CallType callType;
    private String phone;


    public CallType getCallType() {
        return callType;
    }

    public void setCallType(CallType callType) {
        this.callType = callType;
    }

    public int getCount() {
        return count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Falls back to phone when number is null. With number unset and phone "123" it returns "123";
     * with both null it returns null.
     */
    public String getNumber() {
        return number != null ? number : phone;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void addEntry(RecentCallEntry entry) {
        entries.add(entry);
        ++count;
    }

    public List<RecentCallEntry> getEntries() {
        return entries;
    }
}
