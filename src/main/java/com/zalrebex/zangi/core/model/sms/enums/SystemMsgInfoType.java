/*
 * Lists the kinds of system message info. fromString turns text into one of them, ignoring case,
 * and gives null for null, empty or unmatched input.
 */
package com.zalrebex.zangi.core.model.sms.enums;

public enum SystemMsgInfoType {
    INVITE,
    INVITE_RESPONSE,
    COMPLIED;

    public static SystemMsgInfoType fromString(String type) {
        if (type == null || type.isEmpty()) {
            return null;
        }
        for (SystemMsgInfoType item : values()) {
            if (item.name().equalsIgnoreCase(type)) {
                return item;
            }
        }
        return null;
    }
}
