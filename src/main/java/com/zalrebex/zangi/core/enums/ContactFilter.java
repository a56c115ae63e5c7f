package com.zalrebex.zangi.core.enums;

/** Which contacts a list shows: all, only those on Zangi, or only those not on Zangi. */
public enum ContactFilter {
    ALL,
    ZANGI,
    NON_ZANGI
}
