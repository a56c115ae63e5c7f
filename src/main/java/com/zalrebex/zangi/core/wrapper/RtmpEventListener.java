/*
 * Callback for RtmpEvent objects; onRtmpEvent returns an int result.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

public interface RtmpEventListener {
	
	int onRtmpEvent(RtmpEvent event);
}
