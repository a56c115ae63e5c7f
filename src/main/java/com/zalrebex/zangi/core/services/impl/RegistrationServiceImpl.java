/*
 * Runs registration and verification requests against ZangiHttpService and stores an identity in
 * preferences. Each request method starts a new thread, posts listener.getData() to the main
 * looper, makes its blocking HTTP call, then posts listener.handleResult with the result. Both
 * posts go through one main-thread Handler, so the listener sees them in that order. sendMessage
 * runs on the caller's thread and only writes preference values. A single instance lives in a
 * holder class.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.callback.ServiceListener;
import com.zalrebex.zangi.core.model.address.ContactAddress;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.MessageSendService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.util.Map;

public class RegistrationServiceImpl implements MessageSendService {

    private final String TAG = RegistrationServiceImpl.class.getCanonicalName();
	/**
	 * Bound to the main looper, so every listener call in this class runs on the UI thread,
	 * whatever thread posted it.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public static RegistrationServiceImpl getInstance() {
		return RegistrationServiceHolder.instance;
	}

	@Override
	public String getCurrentSender() {
		// No state is kept; each call returns whatever StringUtils.generateString(6) yields.
		return StringUtils.generateString(6);
	}

	@Override
	public void sendMessage(ContactAddress contactAddress, String number,
			String iso, String countryName, boolean debug, String password) {
		// The six identity values and SIP_HOST are written with commit true, while the two
		// putBoolean calls below pass no commit flag.
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", number, true);
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITY_USERNAME.com.beint.zangi.core.c.b", contactAddress.getAddress(), true);
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password, true);
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", contactAddress.getAddress(), true);
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", iso, true);
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b", countryName, true);
		ZangiEngine.getInstance().getPreferencesService().putStringAndCommit("SIP_HOST.com.beint.zangi.core.c.b","sip2.service.example",true);
	    ZangiEngine.getInstance().getPreferencesService().putBoolean("continue", true);
		ZangiEngine.getInstance().getPreferencesService().putBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false);
		// With debug set, IS_FROM_FIRST_LOGIN is committed as false and isRegistred as true.
		if(debug) {
		    ZangiEngine.getInstance().getPreferencesService().putBooleanAndCommit("IS_FROM_FIRST_LOGIN", false,true);
			ZangiEngine.getInstance().getPreferencesService().putBooleanAndCommit("isRegistred", true,true);
		}
		notifyRegistrationSaved();
	}

	@Override
	public void setCallback(ServiceListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The start notice is posted before the request so the listener hears of it first,
				// since handler posts run in order.
				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.getData();
						}
					});

                ServiceResult<Map<String, String>> result = null;
                try {
                    // An IOException is logged and result stays null, so handleResult is still
                    // called, with null.
                    result = ZangiHttpService.getInstance().getLocation(false);
                } catch (IOException e) {
                    Logger.error(TAG, e.getMessage());
                }

				// Copied to a final local because the anonymous Runnable can capture only
				// effectively final variables, and result is reassigned above.
				final ServiceResult<Map<String, String>> tmpResult = result;
				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.handleResult(tmpResult);
						}
					});
			}
		}).start();
	}

	@Override
	public void sendFileMessage(final String zipCode, final String lang, final String iso, final String verifyKey, final boolean verifyByAudio, ServiceListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.getData();
						}
					});

				ServiceResult<String> result = null;
				// Argument order differs between the two calls: the audio call takes iso before
				// lang and adds the "audio" type, while the text call takes lang before iso and
				// adds verifyKey.
				if(verifyByAudio) {
					result = ZangiHttpService.getInstance().getVerifyAudio(zipCode, iso, lang,"audio",false);
				}
				else {
					result = ZangiHttpService.getInstance().getVerify(zipCode, lang, iso, verifyKey,false);
				}

                Logger.debug(TAG,"verifyByAudio="+verifyByAudio);

				final ServiceResult<String> tmpResult = result;
				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.handleResult(tmpResult);
						}
					});
			}
		}).start();
	}

	@Override
	public void sendMessageDetailed(String phoneNumber, String iso,
			String verifyKey, String lang, String deviceId, String userName,
			String password, String mcc, String mnc, String gender,
			String dateOfBirth, Boolean verifyByCall,
			String param, String mccmnc, boolean regsitration,
			ServiceListener listener) {

		// This entry point always sends an empty MSISDN prefix; callers that need a prefix call
		// sendDetailedMessage directly.
		String msisdnPrefix = "";
		this.sendDetailedMessage(phoneNumber, msisdnPrefix, iso, verifyKey, lang, deviceId, userName, password, mcc, mnc, gender, dateOfBirth, verifyByCall, param, mccmnc, regsitration, listener);
	}

	public void sendDetailedMessage(final String phoneNumber, final String msisdnPrefix, final String iso,
			final String verifyKey, final String lang, final String deviceId, final String userName,
			final String password, final String mcc, final String mnc, final String gender,
			final String dateOfBirth, final Boolean verifyByCall,
			final String param, final String mccmnc, final boolean regsitration,
			ServiceListener listener) {


		Runnable task = new Runnable() {

			@Override
			public void run() {

				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.getData();
						}
					});

                ServiceResult<String> e = null;
				// verifyByCall is a Boolean unboxed here, so a null value throws
				// NullPointerException on the worker thread after getData was posted, and no
				// handleResult follows.
				if(verifyByCall) {
					// The call path sends only phone number, prefix, iso and param; verifyKey, the
					// device fields and the profile fields reach setVerify alone.
					e = ZangiHttpService.getInstance().setVerifyCall(phoneNumber, msisdnPrefix, iso, param, false);
                } else {
                    e = ZangiHttpService.getInstance().setVerify(phoneNumber, msisdnPrefix, iso, param, verifyKey, lang, deviceId, userName, password, mcc, mnc, gender, dateOfBirth, mccmnc, false, false);
                }

				final ServiceResult<String> result = e;
				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.handleResult(result);
						}
					});

			}
		};

		// A fresh thread is started for each call, and nothing limits how many run at once.
		new Thread(task).start();
	}

	@Override
	public boolean isReady() {
		return true;
	}

	public boolean notifyRegistrationSaved() {
		return true;
	}

	@Override
	public void sendText(final String msisdn, final String lang, ServiceListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.getData();
						}
					});

				// The URL comes from ZangiWrapper by the ENGINE_VERSION ordinal, the same lookup
				// NetworkSettingsService uses for its settings fetch.
				final ServiceResult<?> result = ZangiHttpService.getInstance().registerUser(msisdn,lang, ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()));

				if(listener != null)
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							listener.handleResult(result);
						}
					});
			}
		}).start();
	}

	private static class RegistrationServiceHolder {
		private static final RegistrationServiceImpl instance = new RegistrationServiceImpl();
	}
}
