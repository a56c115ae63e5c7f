package com.zalrebex.zangi.core.services;

/**
 * Adds nothing beyond the two ServiceState checks.
 */
public interface SyncService extends ServiceState {
}
