package com.zalrebex.zangi.core.events;

/** Call events as the call screens see them (ZangiUIEventArgs), broadcast with the action ACTION_UI_EVENT. */
public enum UiEventType {
    INCOMING,
    OUTGOING,
    RINGING,
    CONNECTED,
    TERMWAIT,
    TERMINATED,
    INCOMPLETEADDRESS,
    BUSY,
    UNAVAILABLE,
    NOT_FOUND,
    REQUEST_TIME_OUT,
    SERVER_FAILURE,
    FAILED,
    OTHER,
    NOCREDIT,
    INFO,
    LOCAL_HOLD_OK,
    LOCAL_RESUME_OK,
    REMOTE_HOLD,
    REMOTE_RESUME,
    VIDEO_ON,
    MEDIA_UPDATED,
    POOR_CONNECTION,
    NO_AUDIO,
    AUDIO,
    RESULT_CALL,
    CLOSE_ANSWERING_INCOMING,
    CLOSE_ANSWERING_OUTGOING,
    CLOSE_CALL_RESULT
}
