package com.zalrebex.zangi.core.events;

/** Network changes that NetworkMonitorService reports. */
public enum NetworkChangeType {
    INTERNET_CONECTED,
    INTERNET_CONECTION_FAILED
}
