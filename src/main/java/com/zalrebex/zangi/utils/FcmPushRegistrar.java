/*
 * Registers the device's Firebase Cloud Messaging token with the app server on a background thread
 * and caches the accepted token in preferences. The thread compares the cached token with a fresh
 * one from fetchFcmToken. getStoredRegistrationId treats the cached token as absent once the app
 * version, SDK level or one-day expiry changes. When the two tokens differ, the thread retries
 * sendRegistrationToServer with growing waits until the server accepts. An accepted send stores
 * the token, versions and a new expiry for later runs to compare against.
 */
package com.zalrebex.zangi.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.services.impl.ZangiHttpService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Helper class which registers for FCM and sends device ID to application
 * server.
 */
public class FcmPushRegistrar {

    private static final String logTag = FcmPushRegistrar.class.getCanonicalName();

    /**
     * Returns at once and all network work runs on the started thread. Below API 23 the Play
     * Services check only logs a failure and does not stop the attempt.
     */
    public static void registerFcmPush(final Context context) {
        try {
            if (Build.VERSION.SDK_INT < 23) {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                    Logger.error(logTag, "GOOGLE PLAY SERVICES CONNECTION FAILURE");
                }
            }
        } catch (Exception e1) {
            Logger.error(logTag, "GOOGLE PLAY SERVICES CONNECTION FAILURE " +  e1.getMessage());
        }
        Thread registrationThread = new Thread("FCM Register Push") {
            // Base wait: the n-th pass waits n times this, so 10 s, 20 s and so on up to 100 s,
            // about 550 s over ten passes.
            long backoffTimeMs = 10000L;
            // Pass count, raised before each wait so the first wait is one base unit rather than
            // zero.
            int couter = 0;
            @Override
            public void run() {
                String regId = getStoredRegistrationId(context);
                String newRegId = fetchFcmToken(context);
                Logger.d(logTag,"FCM Register Push Thread start");
                // A cached token equal to the fresh one skips the loop. A null cached token
                // (missing, stale or expired) always forces at least one pass.
                if (regId == null || !regId.equals(newRegId)) {
                    for (int i = 0; i < 10; i++) {
                        // Read anew on each pass, so sending starts once this flag turns true
                        // without restarting the thread. Until then a pass only waits.
                        boolean isRegistred = ZangiEngine.getInstance().getPreferencesService().getBoolean("isRegistred", false);
                        couter++;
                        if (!isRegistred) {
                            Logger.d(logTag,"FCM device ID Client is not yet registered");
                        } else {
                            if (newRegId != null) {
                                ServiceResult<String> response = sendRegistrationToServer(context, newRegId);
                                if (response != null && response.isOk()) {
                                    Logger.d(logTag,"FCM device ID Successfully registered");
                                    break;
                                } else {
                                    // After a rejected or failed send the token is fetched again,
                                    // so the next pass sends whatever token Firebase now reports.
                                    newRegId = fetchFcmToken(context);
                                    Logger.d(logTag,"FCM device ID NOT registered!!!!!");
                                }
                            } else {
                                // Firebase gave no token yet, so ask again and send on a later
                                // pass.
                                newRegId = fetchFcmToken(context);
                            }
                        }
                        // Linear backoff between attempts
                        synchronized (this) {
                            try {
                                // Also runs after the last pass. An interruption is logged and the
                                // loop moves on to the next pass.
                                wait(backoffTimeMs*couter);
                            } catch (InterruptedException e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }
                }
                Logger.d(logTag,"FCM Register Push Thread stop");
            }
        };
        registrationThread.start();
    }

    /**
     * Returns the cached token, or null when none is stored or it no longer fits the current
     * install.
     */
    private static String getStoredRegistrationId(Context context) {
        final PreferencesService prefs = NotificationEngine.getInstance().getPreferencesService();
        String registrationId = prefs.getString(PreferenceKeys.REGISTRATION_ID_KEY, null);
        if (registrationId == null) {
            Logger.d(logTag,"Registration not found.");
        } else {
            // The stored ID is discarded when the app or SDK version changed
            // or the registration expired.
            int registeredVersion = prefs.getInt(PreferenceKeys.APP_VERSION_KEY, Integer.MIN_VALUE);
            int registeredSdkVersion = prefs.getInt(PreferenceKeys.SDK_VERSION_KEY, Integer.MIN_VALUE);
            // Missing version keys default to Integer.MIN_VALUE, which no real version code or SDK
            // level equals, so a partly saved record counts as stale.
            if (registeredVersion != getAppVersionCode(context) || registeredSdkVersion != Build.VERSION.SDK_INT || isRegistrationExpired()) {
                Logger.d(logTag,"App version changed or registration expired.");
                registrationId = null;
            }
        }
        Logger.d(logTag,"FCM reg ID from config service=" + registrationId);
        return registrationId;
    }


    /**
     * Returns null when Firebase throws or has no token yet, and the retry loop treats null as ask
     * again later.
     */
    private static String fetchFcmToken(Context context) {
        String regId = null;
        try {
            regId = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Logger.error(logTag, "FCM.getToken failed\n" + e.getMessage());
        }
        Logger.d(logTag,"Device registered, reg ID from FCM=" + regId);
        return regId;
    }

    /**
     * A missing expiry defaults to -1, so it always counts as expired. Otherwise the token is
     * stale once the clock passes the stored time.
     */
    private static boolean isRegistrationExpired() {
        final PreferencesService prefs = NotificationEngine.getInstance().getPreferencesService();
        long expirationTime = prefs.getLong(PreferenceKeys.SERVER_EXPIRATION_TIME_KEY, -1L);
        return System.currentTimeMillis() > expirationTime;
    }


    /**
     * Only on an ok response is the token saved with the app version, SDK level and an expiry one
     * day ahead. An IOException yields null, which the caller retries like a rejection.
     */
    private static ServiceResult<String> sendRegistrationToServer(Context context, String regId) {
        final PreferencesService prefs = NotificationEngine.getInstance().getPreferencesService();
        final int appVersion = getAppVersionCode(context);
        ServiceResult<String> response = null;
        try {
            Logger.d(logTag, "AppHTTPServices.getInstance().registerPushNotification(regId)");
            response = ZangiHttpService.getInstance().registerPushNotification(regId, ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()),
                    ZangiApplication.getModelSDKString(), "1.0.5");
        } catch (IOException e) {
            Logger.d(logTag, "Unable register GCM ID to App");
            response = null;
        }
        if (response != null && response.isOk()) {
            Logger.d(logTag,"GCM Saving regId= on app version " + appVersion);
            // These writes form the record getStoredRegistrationId checks on the next run, and the
            // expiry is written last.
            prefs.putStringAndCommit(PreferenceKeys.REGISTRATION_ID_KEY, regId, true);
            prefs.putIntAndCommit(PreferenceKeys.APP_VERSION_KEY, appVersion, true);
            prefs.putIntAndCommit(PreferenceKeys.SDK_VERSION_KEY, Build.VERSION.SDK_INT, true);
            // Registration stays valid for one day
            long expirationTime = System.currentTimeMillis() + 86400000L;
            Logger.d(logTag,"GCM Saved regId=" + prefs.getString(PreferenceKeys.REGISTRATION_ID_KEY, null));
            prefs.putLongAndCommit(PreferenceKeys.SERVER_EXPIRATION_TIME_KEY, expirationTime, true);
        }
        return response;
    }


    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersionCode(Context context) {
        // A missing own package becomes an unchecked exception, so callers need not declare it.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
