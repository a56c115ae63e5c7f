/*
 * Lists four record states, DELETED, EXISTS, UPDATED and NEW, with no extra data.
 */
package com.zalrebex.zangi.core.model.http;

public enum ZangiStatus {
    DELETED, EXISTS, UPDATED, NEW
}
