/*
 * A service stub whose isActive and isConnected both always return false.
 */
package com.zalrebex.zangi.core.services.impl;

import com.zalrebex.zangi.core.services.SyncService2;

public class DisabledService extends BaseService implements SyncService2 {
	
	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isConnected() {
		return false;
	}
}
