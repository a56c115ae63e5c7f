/*
 * Base for the core services: it holds the application Context and gives subclasses getters that
 * fetch other services from the ZangiEngine singleton on every call, so nothing is cached here and
 * each call sees the engine's current instance.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.AppInfoService;
import com.zalrebex.zangi.core.services.CallService;
import com.zalrebex.zangi.core.services.ContactService;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.ServiceState;

public abstract class BaseService implements ServiceState {

	/**
	 * Taken from ZangiApplication when a subclass instance is built, before the subclass
	 * constructor body runs, so ContactServiceImpl's constructor can already use it.
	 */
	protected Context context = ZangiApplication.getContext();

	protected PreferencesService getSettingsStorage() {
		return ZangiEngine.getInstance().getPreferencesService();
	}

	public ZangiServiceImpl getUserStorage() {
		return ZangiEngine.getInstance().getDatabaseService();
	}

	protected ContactsServiceImpl getAccountStorage() {
		return ZangiEngine.getInstance().getContactService();
	}

	protected RegistrationService getMessageStorage() {
		return ZangiEngine.getInstance().getCallService();
	}

	protected AppInfoService getCallStorage() {
		return ZangiEngine.getInstance().getAppInfoService();
	}
}
