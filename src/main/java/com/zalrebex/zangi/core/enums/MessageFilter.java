package com.zalrebex.zangi.core.enums;

/** What a chat search looks for. */
public enum MessageFilter {
    NONE,
    DATE,
    MESSAGE,
    CONTACTS
}
