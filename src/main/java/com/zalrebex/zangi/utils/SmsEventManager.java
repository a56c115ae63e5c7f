/*
 * Keeps one process-wide static list of listeners: screens add and remove themselves, and whoever
 * sends the invite reports the outcome through notifySmsSent, which calls every listener
 * registered at that moment on the caller's own thread.
 */
package com.zalrebex.zangi.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells screens waiting on an SMS invite whether it was sent. */
public final class SmsEventManager {

    public interface SmsSendListener {
        void onSmsSendEvent(boolean isSent);
    }

    /**
     * Copy-on-write, so a listener may remove itself inside onSmsSendEvent without disturbing the
     * loop in progress.
     */
    private static final CopyOnWriteArrayList<SmsSendListener> listeners = new CopyOnWriteArrayList<>();

    private SmsEventManager() {
    }

    public static void addListener(SmsSendListener l) {
        listeners.addIfAbsent(l);
    }

    public static void removeListener(SmsSendListener l) {
        listeners.remove(l);
    }

    public static void notifySmsSent(boolean isSent) {
        for (SmsSendListener l : listeners) l.onSmsSendEvent(isSent);
    }
}
