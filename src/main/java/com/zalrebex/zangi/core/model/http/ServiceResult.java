/*
 * Generic wrapper for a service reply: a status, a body of type T and a message.
 */
package com.zalrebex.zangi.core.model.http;

public class ServiceResult<T> {
	private ServiceResultEnum status;
	private T body;
	private String message;
	
	public ServiceResultEnum getStatus() {
		return status;
	}
	public void setStatus(ServiceResultEnum status) {
		this.status = status;
	}
	public T getBody() {
		return body;
	}
	public void setBody(T body) {
		this.body = body;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * status must be set before calling, because a null status throws NullPointerException.
	 */
	public boolean isOk() {
		return status.equals(ServiceResultEnum.SUCCESS);
	}

}
