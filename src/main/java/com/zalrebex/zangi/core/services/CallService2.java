/*
 * Declares the controls and state queries of a call on top of ServiceState: starting, accepting,
 * rejecting, holding and ending it, switching audio route, camera and video, recording, and
 * reading codec and statistics objects. It holds no code or state of its own.
 */
package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.media.engine.AudioCodec;
import com.zalrebex.zangi.core.media.engine.CallStats;
import com.zalrebex.zangi.core.media.engine.VideoCodec;
import com.zalrebex.zangi.core.services.impl.RouteType;

public interface CallService2 extends ServiceState {
    boolean isSpeakerOn();
    boolean isMuted();
    boolean isVideoEnabled();

    RouteType getCallManager();
    boolean isIncoming();
    boolean isConnected2();

    void setMicMuted(boolean value);

    void setAudioRoute(int route);
    void setVideoQuality(int quality);
    void setCameraId(int cameraId);
    void setNetworkType(int networkConnectionType);

    void startCall();
    void endCall();
    void acceptCall();

    void rejectCall();

    void holdCall();
    void resumeCall();
    void toggleSpeaker();

    boolean isRinging();

    void switchCamera();
    void enableVideo();
    void disableVideo();
    void startRecording();
    void stopRecording();

    void release();

    /**
     * Boxed Boolean, so implementers may return null as well as true or false.
     */
    Boolean getLastCallResult();

    AudioCodec getAudioCodec();
    VideoCodec getVideoCodec();
    CallStats getCallStats();

}
