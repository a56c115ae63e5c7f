package com.zalrebex.zangi.core.services;

/**
 * Adds no methods; it only carries the two ServiceState checks.
 */
public interface ConnectivityService extends ServiceState {

}
