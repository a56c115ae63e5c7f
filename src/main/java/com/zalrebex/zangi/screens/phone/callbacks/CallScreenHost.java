package com.zalrebex.zangi.screens.phone.callbacks;

/** The activity hosting the call screens, as the in-call screen sees it: it switches the call to video. */
public interface CallScreenHost extends VideoCallProcessor {
}
