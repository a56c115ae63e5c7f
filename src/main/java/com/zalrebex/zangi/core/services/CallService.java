package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.services.impl.ZangiEventListener;
import com.zalrebex.zangi.core.signal.SignalConnection;

public interface CallService extends ServiceState {
    void startCall();
    void endCall();
    void rejectCall();
    void acceptCall();
    void setCallListener(ZangiEventListener listener);
    void setMuted(boolean muted);
    boolean isMuted();
    void setSpeakerOn(boolean speakerOn);
    boolean isSpeakerOn();
    void setVideoEnabled(boolean enabled);
    boolean isVideoEnabled();
    long getStartTime();
    long getEndTime();
    SignalConnection.ConnectionState getCallState();
    ZangiEventListener getCallListener();
}
