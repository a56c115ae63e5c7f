/*
 * Re-registers the app for FCM push through FcmPushRegistrar whenever Firebase reports a refreshed
 * instance token, using the application context.
 */
package com.zalrebex.zangi.alarm;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.utils.FcmPushRegistrar;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ZInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "ZInstanceIDListenerService";

    @Override
    public void onTokenRefresh() {
        FcmPushRegistrar.registerFcmPush(ZangiApplication.getContext());
    }

}
