package com.zalrebex.zangi.screens.phone.callbacks;

import com.zalrebex.zangi.screens.phone.listeners.OpenChatHost;

/** The call activity's part the call screens reach: open the chat after the call, show the video screen. */
public interface CallStateListener extends OpenChatHost, CallScreenHost {
}
