package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.util.DeviceAudioSettings;
import com.zalrebex.zangi.core.util.Logger;

/**
 * Class of engine wrapper to interact with data and Zangi server. Contains
 * methods for init application engine properties, start and unregister.
 */
public class AppWrapper extends CallIdHolder {

    private static final String TAG = AppWrapper.class.getCanonicalName();

    /**
     * Method for start Zangi engine. Accepts Zangi properties to start server.
     *
     * @param aor
     *            Aor
     * @param port
     *            Network port
     * @param password
     *            Password
     * @param server
     *            Server
     * @param displayName
     *            Display Name
     * @param seccondLogin
     *            Second login
     * @param realm
     *            Realm
     * @param localPort
     *            Local port
     * @param remotePort
     *            Remote port
     * @param useHnap
     *            UseHnap
     * @param parallelCall
     *            Parallel call
     * @param bkMode
     *            Background mode
     * @return Result of the start.
     */
    public synchronized boolean start(String aor, int port, String password, String server, String displayName, String seccondLogin, String realm, int localPort, int remotePort, boolean useHnap, boolean parallelCall, boolean bkMode) {
        // Settings are loaded on every start call and passed to the engine together with the login
        // values.
        AudioProcessSettings settings = DeviceAudioSettings.loadSettings();
        int result = -1;
        Logger.d(TAG, "bkMode=" + bkMode);
        // The engine takes flags as ints: 1 means true and 0 means false. An engine result of 0
        // means success.
        result = ZangiWrapper.start(aor, port, password, server,
                        displayName, seccondLogin, realm, ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal()),
                        ZangiApplication.getModelSDKString(),
                        "su",
                        ZangiWrapper.getUrlByType(ApiMethod.PROTIME_SIP.ordinal()),
                        localPort, remotePort,
                        settings, 
                        useHnap ? 1 : 0, parallelCall ? 1 : 0, bkMode? 1 : 0);

        // The initial -1 is always overwritten by the engine result before it is logged.
        Logger.i(TAG, "start result is" + result);
        return result == 0;
    }

    /**
     * Method for reconnect to the server.
     * @param time value passed to the engine's reconnect
     * @return Result of the reconnect.
     */
    public synchronized boolean reconnect(int time) {
        boolean result = false;
        Logger.d(TAG, "!!!!!AppWrapper.reconnect start");
        // Unlike start and unRegister, reconnect counts any positive engine result as success.
        // Both 0 and negative results give false.
        if (ZangiWrapper.reconnect(time) > 0) {
            result = true;
        }
        Logger.d(TAG, "!!!!!AppWrapper.reconnect end result="+result);
        return result;
    }

    /**
     * Method for unregister from the server.
     * @param isApplicationClose is closing the application.
     * @return Result of the unregister.
     */
    public synchronized boolean unRegister(boolean isApplicationClose) {
        Logger.d(TAG, "!!!!!AppWrapper.unRegister");
        // Only an engine result of 0 counts as success.
        return ZangiWrapper.unRegister(isApplicationClose) == 0;
    }

    /**
     * Method for stop the engine and release resources.
     * @return Result of the relese resources.
     */
    public boolean stop() {
        int result = ZangiWrapper.stop();

        // The invite handler instance is released whatever stop returned.
        ZangiWrapper.InviteHandlerThread.releaseInstance();

        Logger.i(TAG, "stop result is" + result);

        return result == 0;
    }
}
