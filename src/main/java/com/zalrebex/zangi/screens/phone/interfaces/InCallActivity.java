package com.zalrebex.zangi.screens.phone.interfaces;

/** The call activity, told to go back to the in-call screen (speakerOff: leave the speaker). */
public interface InCallActivity {
    void processInCall(boolean speakerOff);
}
