/*
 * Callback receiving a status string together with its reason string.
 */
package com.zalrebex.zangi.core.wrapper;

public interface StatusListener {
	void onStatus(String status, String reason);
}
