/*
 * Declares no methods beyond those it inherits from ServiceState.
 */
package com.zalrebex.zangi.core.services;

public interface SyncService2 extends ServiceState {
}
