package com.zalrebex.zangi.core.model.http;

/**
 * All string fields stay null and time stays 0 until set. Nothing here checks or converts any
 * value.
 */
public class MissedCall {
	private String alias;
	
	/**
	 * Call Id
	 */
	private String callId;
	
	private String from;
	
	private long time;

	/**
	 * Get method of field alias
	 * @return alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Get call Id
	 * @return call Id
	 */
	public String getCallId() {
		return callId;
	}

	/**
	 * Set method of field alias
	 * @param alias alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Set call Id
	 * @param callId call Id
	 */
	public void setCallId(String callId) {
		this.callId = callId;
	}

	/**
	 * Get method of field from
	 * @return String from
	 */
	public String getFrom() {
		return from;
	}

	/**
	 * Set method of field from
	 * @param from from
	 */
	public void setFrom(String from) {
		this.from = from;
	}

	/**
	 * Get method of field time
	 * @return long time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Set method of field time
	 * @param time time
	 */
	public void setTime(long time) {
		this.time = time;
	}

	
}
