/*
 * Callback for integer status changes and mode changes.
 */
package com.zalrebex.zangi.screens.P2PConnection;

public interface P2PStateListener {

    void onStateChanged(int status);

    void onModeChanged(int mode);
}
