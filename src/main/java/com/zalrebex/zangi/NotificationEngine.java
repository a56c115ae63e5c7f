/*
 * Extends the core engine with status-bar notifications for calls, missed calls, messages and
 * joins. Each is posted under a fixed id, so a later post replaces the earlier one and a cancel
 * removes it. Channels are created at construction and again in init, and every notification goes
 * through the private builder, which attaches a tap intent that opens MainZangiActivity.
 * getInstance assumes the core engine's singleton is this subclass.
 */
package com.zalrebex.zangi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.MissedCallNotification;
import com.zalrebex.zangi.core.model.sms.MsgNotification;
import com.zalrebex.zangi.types.ActivityNavigation;

/** The app's engine: the core engine's services plus the status-bar notifications of calls and messages. */
public class NotificationEngine extends ZangiEngine {

    /**
     * Calls and missed calls use the high-importance channel, messages and joins the default one;
     * both channels show the app's name.
     */
    static final String CALL_CHANNEL = "zangi_calls";
    static final String MESSAGE_CHANNEL = "zangi_messages";
    /**
     * Fixed ids: posting again under an id replaces that notification, and cancel(id) removes only
     * it.
     */
    static final int CALL_NOTIFICATION_ID = 19833892;
    static final int IN_CALL_NOTIFICATION_ID = 19833898;
    static final int MESSAGE_NOTIFICATION_ID = 19833893;
    static final int JOIN_NOTIFICATION_ID = 19833894;

    public static NotificationEngine getInstance() {
        // The cast fails if the core engine's singleton was created as some other class.
        return (NotificationEngine) ZangiEngine.getInstance();
    }

    protected NotificationEngine() {
        createChannels();
    }

    private NotificationManager manager() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** On a network change (ConversationManager): the channels again, and the signalling connection follows the network. */
    public void init() {
        createChannels();
        onNetworkChanged();
    }

    private void createChannels() {
        // Channels exist only from API 26; creating one again with an existing id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= 26 && manager() != null) {
            manager().createNotificationChannel(new NotificationChannel(CALL_CHANNEL,
                    getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            manager().createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL,
                    getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private Notification.Builder builder(String channel, int icon, CharSequence title, CharSequence text) {
        // Without an explicit target, a tap opens the launcher, which routes to the home or
        // registration screen.
        return builder(channel, icon, title, text, new Intent(getContext(), MainZangiActivity.class));
    }

    private Notification.Builder builder(String channel, int icon, CharSequence title, CharSequence text, Intent open) {
        Context context = getContext();
        // Before API 26 the channel id is not used.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        // NEW_TASK lets the tap start an activity from outside any task; SINGLE_TOP reuses the
        // target if it is already on top.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntents that differ only in extras count as the same, so intents with extras get
        // their own request code; FLAG_UPDATE_CURRENT then lets the latest chat jid replace the
        // previous one.
        PendingIntent pending = PendingIntent.getActivity(context, open.getExtras() == null ? 0 : MESSAGE_NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(pending).setWhen(System.currentTimeMillis());
    }

    public Notification createCallNotification(int icon, String text) {
        return builder(CALL_CHANNEL, icon, getContext().getString(R.string.app_name), text)
                .setOngoing(true).setCategory(Notification.CATEGORY_CALL).build();
    }

    public Notification createInCallNotification(int icon, String text) {
        // The chronometer counts up from setWhen, which is when this notification was built.
        return builder(CALL_CHANNEL, icon, getContext().getString(R.string.app_name), text)
                .setOngoing(true).setUsesChronometer(true).build();
    }

    /** Posts an ongoing notification (id, its icon, the text), e.g. while a call runs. */
    public void postSimpleNotification(int id, int icon, String info) {
        // Posted on the call channel and ongoing, so the user cannot swipe it away.
        manager().notify(id, builder(CALL_CHANNEL, icon, getContext().getString(R.string.app_name), info).setOngoing(true).build());
    }

    public void showMessageNotification(int icon, MsgNotification message) {
        // Tapping it opens the chat (HomeActivity's SHOW_CHAT: ConversationManager.openFromBundle reads c_jid).
        Intent open = new Intent(getContext(), MainZangiActivity.class)
                .putExtra("com.simusamobi.voip.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT)
                .putExtra("com.simusamobi.voip.c_jid", message.getChatJid());
        // All chats share one message id, so a new message replaces the previous chat's
        // notification; it is dismissed when tapped.
        manager().notify(MESSAGE_NOTIFICATION_ID, builder(MESSAGE_CHANNEL, icon, message.getTitle(), message.getText(), open)
                .setAutoCancel(true).build());
    }

    public void showJoinNotification(int icon, String message, ZangiContact contact, String number) {
        manager().notify(JOIN_NOTIFICATION_ID,
                builder(MESSAGE_CHANNEL, icon, contact.getName(), message).setAutoCancel(true).build());
    }

    public void cancelCallNotifications() {
        manager().cancel(CALL_NOTIFICATION_ID);
        manager().cancel(IN_CALL_NOTIFICATION_ID);
    }

    /** With no network no call can go on: its notifications go. */
    public void cancelCallNotificationsIfOffline() {
        // Connectivity is checked at call time through the application's connectivity service.
        if (!ZangiApplication.isNetworkConnected()) {
            cancelCallNotifications();
        }
    }

    public void cancelAllNotifications() {
        manager().cancelAll();
    }

    /** The network changed: the signalling reconnects. */
    public void onNetworkChanged() {
        // Delegates to the signalling service; init calls this as well.
        getSignalingService().networkChange();
    }

    static final int MISSED_CALL_NOTIFICATION_ID = 19833895;

    /** The missed calls were seen: their notification goes. */
    public void clearMissedCallsNotification() {
        manager().cancel(MISSED_CALL_NOTIFICATION_ID);
    }

    /** A missed call, or the count of them: the title, and the caller with the number. */
    public void showMissedCallNotification(int icon, MissedCallNotification missed) {
        manager().notify(MISSED_CALL_NOTIFICATION_ID,
                builder(CALL_CHANNEL, icon, missed.getTitle(), missed.getText()).setAutoCancel(true).build());
    }

    public void showNotification(int icon, MissedCallNotification missed) {
        showMissedCallNotification(icon, missed);
    }

    /** A chat was opened or read: its message notification goes. */
    public void clearMessageNotification(String jid) {
        // With one shared message id, this removes the message notification whichever jid is
        // given.
        manager().cancel(MESSAGE_NOTIFICATION_ID);
    }
}
