package com.zalrebex.zangi.core.services;

/**
 * Two status checks that every extending service interface must answer.
 */
public interface ServiceState {
    boolean isConnected();
    boolean isActive();
}
