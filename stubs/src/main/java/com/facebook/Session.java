// Stand-in for the Facebook Android SDK 3.x (not served by any registry here): the sign-in session.
// This host has no Facebook account and no Facebook app, so nobody is ever signed in: an attempt to open a
// session ends in CLOSED_LOGIN_FAILED, reported to the callbacks (on the main thread) with a FacebookException.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private final List<StatusCallback> callbacks = new ArrayList<>();

    public Session(Context context) {
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Nothing is ever saved (no session opens), so there is never one to restore. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback,
                                         Bundle bundle) {
        return null;
    }

    public static void saveSession(Session session, Bundle bundle) {
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public final SessionState getState() {
        synchronized (callbacks) {
            return state;
        }
    }

    public final boolean isOpened() {
        return getState().isOpened();
    }

    public final boolean isClosed() {
        return getState().isClosed();
    }

    /** No access token: the session never opens. */
    public final String getAccessToken() {
        return null;
    }

    public final void openForRead(OpenRequest request) {
        if (request != null && request.callback != null) {
            addCallback(request.callback);
        }
        setState(SessionState.OPENING, null);
        setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed: no Facebook sign-in on this device"));
    }

    public final void closeAndClearTokenInformation() {
        setState(SessionState.CLOSED, null);
    }

    public final void addCallback(StatusCallback callback) {
        synchronized (callbacks) {
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public final void removeCallback(StatusCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public final boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void setState(final SessionState newState, final Exception exception) {
        final List<StatusCallback> targets;
        synchronized (callbacks) {
            state = newState;
            targets = new ArrayList<>(callbacks);
        }
        Handler handler = new Handler(Looper.getMainLooper());
        for (final StatusCallback callback : targets) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.call(Session.this, newState, exception);
                }
            });
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /** No Facebook app is registered on this host. */
    public final String getApplicationId() {
        return null;
    }
}
