/*
 * Plain record for a blocked number: a long id, the blocked number string and one extra string
 * field, exposed through getters and setters with no logic or checks between them.
 */
package com.zalrebex.zangi.core.model.block.number;

public class ZangiBlockNumber {
    private long id;

    private String blockedNumber;

    private String blockedExField;

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
