package com.zalrebex.zangi.core.model.http;

/**
 * Two result states, each tied to the text the service uses for it, with a lookup from that text.
 */
public enum ServiceResultEnum {
	SUCCESS ("OK"),
	FAILED ("FAILED");
	
	private String result;
	
	private ServiceResultEnum(String result) {
		this.result = result;
	}
	
	public String getResult() {
		return result;
	}
	
	/**
	 * Matches the text ignoring case, so "ok" gives SUCCESS. Unknown text or null returns null.
	 */
	public static ServiceResultEnum getStatus(String result) {
		for(ServiceResultEnum st : ServiceResultEnum.values()) {
			if(st.getResult().equalsIgnoreCase(result)) {
				return st;
			}
		}
		
		return null;
	}

}
