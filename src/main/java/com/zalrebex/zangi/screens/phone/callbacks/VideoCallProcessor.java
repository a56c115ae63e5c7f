package com.zalrebex.zangi.screens.phone.callbacks;

/** Takes the video on/off and poor-connection phrases of a call. */
public interface VideoCallProcessor {
    void processVideoCall(String phrase);

    void processVideoCallConnection(String poorConnection);
}
