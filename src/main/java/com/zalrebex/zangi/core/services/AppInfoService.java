package com.zalrebex.zangi.core.services;

/**
 * Implementers supply version name, version code and the debug flag. isOnline already has a
 * default body.
 */
public interface AppInfoService extends ServiceState {
    String getVersionName();

    int getVersionCode();

    boolean isDebugBuild();

    /** Whether a network is up (isDebugBuild() answers it in the implementation). */
    default boolean isOnline() {
        return isDebugBuild();
    }
}
