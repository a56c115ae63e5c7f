package com.zalrebex.zangi.core.callback;

import com.zalrebex.zangi.core.model.http.ServiceResult;

/**
 * Callback for a service call; handleResult receives the ServiceResult of whatever payload type.
 */
public interface ServiceListener {
	public Object getData();

	/**
	 * Handles the result returned by the service.
	 * 
	 * @param obj
	 *            , ServiceResult type param.
	 */
	public Object handleResult(ServiceResult<?> obj);
}
