/*
 * Contract for the call service. It reacts to network changes and push wake-ups, sends pings and
 * accepts calls. It also exposes mute, speaker, video and background state and the current
 * connection state, and holds one ZangiEventListener that is set and read back.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.services.impl.ZangiEventListener;
import com.zalrebex.zangi.core.signal.SignalConnection;

public interface CallService extends ServiceState {
    void networkChange();
    void wakeFromPush();
    void tryToSendPing();
    void acceptCall();
    void setCallListener(ZangiEventListener listener);
    void setBackgroundMode(boolean backgroundMode);
    boolean isMuted();
    void setAppState(boolean backgroundMode);
    boolean isSpeakerOn();
    void setVideoEnabled(boolean enabled);
    boolean isVideoEnabled();
    long getFirstCheckPhaseActualDuration();
    long getSecondCheckPhaseActualDuration();
    SignalConnection.ConnectionState getCallState();
    ZangiEventListener getCallListener();
}
