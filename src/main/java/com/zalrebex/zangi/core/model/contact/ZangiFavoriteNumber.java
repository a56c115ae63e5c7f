/*
 * A ZangiNumber that also carries a contact name and keeps its own contact external id, with an
 * ordering that first checks id, then number plus contact, then name.
 */
package com.zalrebex.zangi.core.model.contact;

public class ZangiFavoriteNumber extends ZangiNumber {
	private String contactName;
    /**
     * The overridden contact id getter and setter use this field, so the inherited contactExtId is
     * not changed through them.
     */
    private long contactExtId2;

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    @Override
    public long getContactExtId() {
        return contactExtId2;
    }

    @Override
    public void setContactExtId(long contactExtId) {
        this.contactExtId2 = contactExtId;
    }
    
    /**
     * The cast means a plain ZangiNumber argument throws ClassCastException, and null returns 1.
     * Equal ids, or equal e164 numbers (both null counts as equal) with the same contact id, give
     * 0. Otherwise names are compared ignoring case, with null treated as "". A tie becomes 1, so
     * two "Ann" entries with different ids and numbers give 1 in both directions and never compare
     * equal.
     */
    @Override
    public int compareTo(ZangiNumber another) {
        ZangiFavoriteNumber tmp = (ZangiFavoriteNumber) another;
        if(tmp == null) {
            return 1;
        }

        int result;

        if(this.getId() == tmp.getId()) {
            result = 0;
        } else if((this.getE164Number() == null ? tmp.getE164Number() == null : this.getE164Number().equals(tmp.getE164Number())) && this.getContactExtId() == tmp.getContactExtId()) {
            result = 0;
        } else {
            String name = this.getContactName() == null ? "" : this.getContactName();
            String otherName = tmp.getContactName() == null ? "" : tmp.getContactName();
            result = name.compareToIgnoreCase(otherName);
            if(result == 0) {
                result = 1;
            }
        }

        return result;
    }
}
