/*
 * Base state for media components: the native handle, run-state flags that subclasses read and
 * write, a label, a session id, and a numeric value used for ordering.
 */
package com.zalrebex.zangi.core.media;

import com.zalrebex.zangi.core.wrapper.NativeHandle;

import java.math.BigInteger;

public class MediaComponent implements Comparable {
	protected final NativeHandle wrapper;

	protected BigInteger value;
	protected String label;
	protected boolean enabled;
	protected boolean running;
	protected boolean paused;
	protected boolean prepared;
	
	@Override
	public int compareTo(Object another) {
		return compareNumbers((MediaComponent) another);
	}
	
	public MediaComponent(NativeHandle wrapper) {
		this.wrapper = wrapper;

		enabled = true;
		label = null;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * Orders ascending by the int form of value; both values must be set.
	 */
	public int compareNumbers(MediaComponent another) {
		return ((value.intValue() - another.value.intValue()));
	}

	protected String sessionId;

	/** The call session (its id) this component works for. */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
