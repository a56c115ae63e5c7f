/*
 * Receives a state code, timestamp and flag from screen buttons.
 */
package com.zalrebex.zangi.screens;

public interface ScreenStateListener {

    void saveState(int state, long time, boolean landedOn);
}
