/*
 * Base for the signalling connection and the call sessions. It keeps a reference count and caches
 * the call id taken from the subclass's CallIdHolder. It also holds the connection state: every
 * change is logged and, for all states but TCPCONNECTED, broadcast as a connection_state_changed
 * intent. Subclasses supply the holder through getWrapper and a recent-call entry through
 * getRecentCall. The display name is resolved lazily from the caller or callee name, depending on
 * the video flag.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Intent;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.util.BaseSignalObject;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.CallIdHolder;

public abstract class SignalConnection extends BaseSignalObject implements Comparable<SignalConnection> {

    private final static String className = SignalConnection.class.getCanonicalName();

    protected String serverAddress = null;
    protected String ipAddress = null;
    /**
     * Starts at 1 for the creator's reference, and releaseRef lowers it.
     */
    protected int refCount = 1;
    protected boolean video = false;

    public enum ConnectionState {
        NONE,
        TERMINATING,
        TERMINATED,
        CONNECTING,
        TCPCONNECTED,
        CONNECTED
    }

    protected ConnectionState connectionState = ConnectionState.NONE;
    protected String callerName;
    protected String calleeName;
    protected String displayName;

    protected SignalConnection() {
    }


    protected abstract CallIdHolder getWrapper();

    public abstract RecentCallEntry getRecentCall();

    @Override
    protected void finalize() throws Throwable {
        Logger.debug(className, "finalize()");
        super.finalize();
    }

    public int releaseRef() {
        // The decrement runs under this object's lock, so concurrent releases each see a distinct
        // count. The returned value is the count after the decrement, e.g. 0 for the first release
        // of a new object.
        synchronized (this) {
            this.refCount--;
            Logger.debug(className, "mRefCount=" + this.refCount);

            return this.refCount;
        }
    }

    public String getIpAddress() {
        // The id is cached once the holder yields a non-null one, and later changes in the holder
        // are not seen. A null result is fetched again on the next call.
        if (ipAddress == null) {
            ipAddress = getWrapper().getCallId();
        }
        return ipAddress;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }


    public void setConnectionState(ConnectionState state) {
        Logger.info(className, "setConnectionState to =" + state);
        connectionState = state;
        switch (state) {
            case NONE:
                Logger.debug(className, "connectionStatusChanged -> NONE");
                break;
            case CONNECTED:
                Logger.debug(className, "connectionStatusChanged -> CONNECTED");
                break;
            case CONNECTING:
                Logger.debug(className, "connectionStatusChanged -> CONNECTING");
                break;
            case TERMINATED:
                Logger.debug(className, "connectionStatusChanged -> TERMINATED");
                break;
            case TERMINATING:
                Logger.debug(className, "connectionStatusChanged -> TERMINATING");
                break;
            case TCPCONNECTED:
                Logger.debug(className, "connectionStatusChanged -> TCPCONNECTED");
                break;
            default:
                break;
        }
        // The broadcast carries result true only for CONNECTED, and false for NONE, TERMINATING,
        // TERMINATED and CONNECTING; TCPCONNECTED sends nothing. Sending needs ZangiEngine's
        // instance and its context.
        switch (state) {
            case NONE:
            case TERMINATING:
            case TERMINATED:
            case CONNECTING: {
                Intent intent = new Intent("connection_state_changed");
                intent.putExtra("result", false);
                ZangiEngine.getInstance().getContext().sendBroadcast(intent);
            }
            break;
            case CONNECTED: {
                Intent intent = new Intent("connection_state_changed");
                intent.putExtra("result", true);
                ZangiEngine.getInstance().getContext().sendBroadcast(intent);
            }
            break;
            default:
                break;

        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getDisplayName() {
        // An empty name is filled once, from calleeName for video or callerName otherwise, and
        // written back to the field, so a later change to video does not switch it. If both are
        // empty, the text (null) is returned and the field stays empty.
        if (StringUtils.isNullOrEmpty(displayName)) {
            displayName = video ? calleeName : callerName;
        }
        return StringUtils.isNullOrEmpty(displayName) ? "(null)" : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The native call id holder (getWrapper()) under the name the sessions override. */
    protected CallIdHolder getCallIdHolder() {
        return getWrapper();
    }
}
