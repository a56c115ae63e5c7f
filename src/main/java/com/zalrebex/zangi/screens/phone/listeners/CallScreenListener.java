package com.zalrebex.zangi.screens.phone.listeners;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.screens.phone.callbacks.CallUIProcessor;

/**
 * A call screen fragment (incoming, outgoing, answering, in-call, video, busy): it takes the call's UI events.
 * Screens override processUiEvent or processUIEvent; an event is handed to both.
 */
public interface CallScreenListener extends CallUIProcessor {
    default void processUiEvent(ZangiUIEventArgs args) {
    }

    default void processUIEvent(ZangiUIEventArgs args) {
    }

    @Override
    default void processInviteEvent(ZangiUIEventArgs args) {
        processUiEvent(args);
        processUIEvent(args);
    }
}
