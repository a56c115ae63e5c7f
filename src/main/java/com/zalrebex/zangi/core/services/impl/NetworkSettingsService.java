/*
 * Fetches server settings in the background and saves the returned hosts and ports into
 * preferences. isActive starts a SettingsTask on the app's main executor with the settings URL and
 * returns true at once. The request runs off the main thread, and the values are written through
 * the service's settings storage in onPostExecute on the main thread. isOnline and
 * getConnectionType forward to the AppInfoService from BaseService.
 */
package com.zalrebex.zangi.core.services.impl;

import android.os.AsyncTask;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.ConnectivityService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import java.io.IOException;
import java.util.Map;

public class NetworkSettingsService extends BaseService implements ConnectivityService {

    static final String TAG = "h";

    /**
     * Private, so the holder's instance is the only one.
     */
    private NetworkSettingsService() {

    }

    public static NetworkSettingsService getInstance() {
        return NetworkSettingsServiceHolder.instance;
    }

    @Override
    public boolean isActive() {
        SettingsTask task = new SettingsTask();
        // The int passed is the ENGINE_VERSION ordinal, so it shifts if ApiMethod's constants are
        // reordered.
        task.key = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal());
        task.service = this;
        // The empty Void array is the array that doInBackground later casts to Void[].
        task.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        return true;
    }

    @Override
    public boolean isConnected() {
        return true;
    }
    private static class NetworkSettingsServiceHolder {
        private static final NetworkSettingsService instance = new NetworkSettingsService();
    }

    // Fetches the network settings (message, SIP and signalling hosts and ports) and stores them.
    static class SettingsTask extends AsyncTask {
        String key;
        NetworkSettingsService service;

        @Override
        protected Object doInBackground(Object[] params) {
            // With the raw AsyncTask, params is the array given to executeOnExecutor; an array of
            // another type would throw ClassCastException here.
            return doRequest((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Forwards to the typed overload below; that overload's super call reaches AsyncTask's
            // own method, so control does not loop back here.
            onPostExecute((ServiceResult) result);
        }

        protected ServiceResult<Map<String, String>> doRequest(Void... params) {
            // Renames the pooled executor thread, and the name stays for later tasks run on it.
            Thread.currentThread().setName("getSettings");
            ServiceResult result = null;
            try {
                // An IOException is logged and leaves result null, which onPostExecute skips.
                result = ZangiHttpService.getInstance().getSettings(key,false);
            } catch (IOException e) {
                Logger.error(NetworkSettingsService.TAG, e.getMessage(), e);
            }

            Logger.debug(NetworkSettingsService.TAG, "!!!!!ZVC serviceResult "+result);
            return result;
        }

        protected void onPostExecute(ServiceResult<Map<String, String>> result) {
            super.onPostExecute(result);

            // Both ports are parsed before the first write, so a missing or non-numeric sp.port or
            // signal.port throws NumberFormatException and nothing is stored.
            if (result != null) {
                String xmppHost = result.getBody().get("msg.host");
                String xmppPort = result.getBody().get("msg.port");
                String spHost = result.getBody().get("sp.host");
                int spPort = Integer.parseInt(result.getBody().get("sp.port"));
                String rtmpHost = result.getBody().get("signal.host");

                int rtmpPort = Integer.parseInt(result.getBody().get("signal.port"));
                // Each write passes true, so it is committed at once instead of left pending.
                service.getSettingsStorage().putStringAndCommit("NETWORK_XMPPcom.beint.zangi.core.c.b", xmppHost, true);
                service.getSettingsStorage().putStringAndCommit("RTMP_HOST_v330.com.beint.zangi.core.c.b", rtmpHost, true);
                service.getSettingsStorage().putStringAndCommit("SIP_HOST.com.beint.zangi.core.c.b", spHost, true);
                service.getSettingsStorage().putIntAndCommit("RTMP_PORT.com.beint.zangi.core.c.b", rtmpPort, true);
                service.getSettingsStorage().putIntAndCommit("SIP_PORT.com.beint.zangi.core.c.b", spPort, true);
            }
        }
    }

    /** Whether a network is up (the network monitor knows). */
    public boolean isOnline() {
        return getCallStorage().isOnline();
    }

    /** The active network's ConnectivityManager type (0 mobile, 1 Wi-Fi), -1 with none. */
    public int getConnectionType() {
        // Returns getVersionCode() from the AppInfoService unchanged.
        return getCallStorage().getVersionCode();
    }
}
