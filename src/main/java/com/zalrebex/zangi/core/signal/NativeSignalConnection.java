/*
 * Drives the signalling connection through one AppWrapper kept for the object's lifetime. connect
 * records the start result in the active flag, and stop and terminate clear that flag. stop,
 * hangupWithCode and terminate move the inherited connection state, so each change is broadcast.
 * The same wrapper is returned as the call id holder, so the inherited getIpAddress reads its call
 * id.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.wrapper.AppWrapper;
import com.zalrebex.zangi.core.wrapper.CallIdHolder;

public class NativeSignalConnection extends SignalConnection {

    private final static String className = NativeSignalConnection.class.getCanonicalName();
    private final AppWrapper wrapper = new AppWrapper();

    private boolean active = false;

    public boolean isActive() {
        return active;
    }

    public boolean connect(String server, int port,
                           String user, String password, String phone,
                           String deviceId, String appId, int flags,
                           int subscribe, boolean video_call,
                           boolean push, boolean listen) {
        // active takes the start result as it is, so a failed start leaves isActive false.
        active = wrapper.start(server, port, user, password, phone,
                deviceId, appId, flags, subscribe,
                video_call, push, listen);
        return active;
    }

    public boolean stop() {
        final boolean stopped = wrapper.stop();
        if (stopped) {
            setConnectionState(ConnectionState.TERMINATED);
            active = false;
        }
        return stopped;
    }

    public boolean hangupWithCode(int code) {
        // Only a false reconnect result marks the connection TERMINATED; on success the state is
        // left unchanged.
        boolean result = wrapper.reconnect(code);
        if (!result) {
            setConnectionState(ConnectionState.TERMINATED);
        }
        return result;
    }

    public boolean terminate(boolean subscribe) {
        // active is cleared and TERMINATING is set before the unregister request, whatever that
        // request returns.
        active = false;
        setConnectionState(ConnectionState.TERMINATING);
        return wrapper.unRegister(subscribe);
    }

    @Override
    protected CallIdHolder getWrapper() {
        return wrapper;
    }

    @Override
    public int compareTo(SignalConnection another) {
        // compareWith returns 0 for any argument, so all connections compare as equal.
        return compareWith(another);
    }

    public int compareWith(SignalConnection another) {
        return 0;
    }


    @Override
    public RecentCallEntry getRecentCall() {
        return null;
    }
}
