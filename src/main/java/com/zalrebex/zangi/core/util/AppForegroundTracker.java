/*
 * Tracks whether the app is in the foreground by counting started activities that are, or extend,
 * one notifier activity class looked up by name. All other activities are ignored. The count rises
 * in onActivityStarted and falls in onActivityStopped, and listeners hear onForeground only on the
 * 0→1 step and onBackground only on the 1→0 step. init registers the single shared instance with
 * the Application once, and getInstance falls back to init.
 */
package com.zalrebex.zangi.core.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onForeground(Activity activity);
        void onBackground(Activity activity);
    }

    /**
     * The copy-on-write list lets a listener be added while a callback is iterating the list,
     * without a ConcurrentModificationException.
     */
    private List<ForegroundListener> listeners =
            new CopyOnWriteArrayList<ForegroundListener>();
    /**
     * Number of notifier activities started and not yet stopped. It starts at 0, so the first
     * start fires onForeground.
     */
    private int foregroundCount;
    private static AppForegroundTracker instance;
    public static final String TAG = "com.zalrebex.zangi.core.e.b";

    /**
     * Registers the callbacks only on the first call; later calls return the same instance and
     * ignore their argument.
     */
    public static AppForegroundTracker init(Application application) {
        if (instance == null) {
            instance = new AppForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static AppForegroundTracker getInstance(Application application) {
        if (instance == null) {
            init(application);
        }
        return instance;
    }

    public void addListener(ForegroundListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if(!isNotifierActivity(activity)) {
            Logger.d(TAG, "! no notifier activity");
            return;
        }
        if (++foregroundCount == 1) {
            // Each listener gets its own try, so a failing listener is logged and the rest are
            // still notified.
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onForeground(activity);
                } catch (Exception e) {
                    Logger.e(TAG, "Listener threw exception!", e);
                }
            }
            Logger.d(TAG, "became foreground");
        } else {
            Logger.d(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if(!isNotifierActivity(activity)) {
            Logger.d(TAG, "! no notifier activity");
            return;
        }
        // For example, with two notifier activities started the count is 2: stopping one leaves 1
        // and logs still foreground, and stopping the second reaches 0 and fires onBackground.
        if (--foregroundCount == 0) {
            for (ForegroundListener listener : listeners) {
                try {
                    listener.onBackground(activity);
                } catch (Exception e) {
                    Logger.e(TAG, "Listener threw exception!", e);
                }
            }
            Logger.d(TAG, "became background");
        } else {
            Logger.d(TAG, "still foreground");
        }
    }

    /**
     * Returns false both when the class can't be loaded and when the activity's class is not a
     * subclass, since any exception is caught.
     */
    private boolean isNotifierActivity(Activity activity) {
        try {
            Class wantedClass = Class.forName("com.zalrebex.zangi.screens.sms.AppModeNotifierActivity");
            // throws ClassCastException when the activity is not a notifier activity
            activity.getClass().asSubclass(wantedClass);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The remaining lifecycle callbacks play no part in the count and are left empty.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
