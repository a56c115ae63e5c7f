/*
 * Base holding a call id that starts null; subclasses set it.
 */
package com.zalrebex.zangi.core.wrapper;

public class CallIdHolder {
	protected String callId = null;

	public String getCallId() {
		return callId;
	}
}
