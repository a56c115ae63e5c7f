package com.zalrebex.zangi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zalrebex.zangi.core.util.Constants;

import java.util.EnumMap;

/** The app's Application (named in the manifest): starts the engine and keeps the app-wide helpers of the screens. */
public class ZangiMainApplication extends ZangiApplication {

    public enum TrackerId {
        APP_TRACKER
    }

    private final EnumMap<TrackerId, Tracker> trackers = new EnumMap<>(TrackerId.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // the app's event hub hears the engine's registration, call and message events
        NotificationEngine.getInstance().setEventListener(com.zalrebex.zangi.screens.ConversationManager.INSTANCE);
        NotificationEngine.getInstance().start();
    }

    public synchronized Tracker getTracker(TrackerId id) {
        Tracker tracker = trackers.get(id);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(id.name());
            trackers.put(id, tracker);
        }
        return tracker;
    }

    /** Ends the Facebook session the share screens opened, and forgets its token. */
    public static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }

    /** Holds the device awake (partial lock) until releasePowerLock(), e.g. while an incoming call is shown. */
    public static void acquirePowerLock() {
        acquireLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, 0);
    }

    public static void releasePowerLock() {
        releaseLock();
    }

    public static ActivityManager getActivityManager() {
        return (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** Shows the missed-call count on the launcher icon (launchers that take the badge broadcast). */
    public static void setAppIconBadge(Context context) {
        int count = ZangiEngine.getInstance().getPreferencesService().getInt(Constants.missedCallCountKey, 0);
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", MainZangiActivity.class.getName());
        context.sendBroadcast(intent);
    }

    /** A chat's own background was chosen (ScreenChooseBackground, through ConversationManager): kept on its row. */
    public static void updateChatBackground(com.zalrebex.zangi.core.model.sms.Conversation conversation, String path, String extra) {
        if (conversation == null) return;
        conversation.setBackground(path);
        ZangiEngine.getInstance().getStorageService().isConversationPresent(conversation);
    }
}
