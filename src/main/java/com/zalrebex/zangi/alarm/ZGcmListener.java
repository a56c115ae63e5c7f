/*
 * Handles incoming Firebase Cloud Messaging data pushes. onMessageReceived, which Firebase calls
 * off the main thread, configures the engines' listeners and sounds, re-registers for push, then
 * posts onReceive to the main looper with the message data and sender. onReceive drops the push
 * when no registration id is stored, the sender is null or the isRegistred flag is off; otherwise
 * it branches on the status_zangi value. Every recognized status first calls acquireLockForDevice,
 * which holds a wake lock and schedules a signaling wake-up; NewUser also flags the contact and
 * shows a join notification, and Missed broadcasts to the missed-call receiver.
 */
package com.zalrebex.zangi.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.WakeUpActivity;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ContactsHelper;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.utils.FcmPushRegistrar;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.simusamobi.voip.R;

import java.util.Map;

public class ZGcmListener extends FirebaseMessagingService {
    static final String TAG = ZGcmListener.class.getCanonicalName();
    Context ctx;
    /**
     * Bound to the main looper, so both the posted onReceive and the delayed wakeFromPush run on
     * the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        final String from = message.getFrom();
        final Map data = message.getData();
        // Listeners and sounds are set again on every message, before onReceive is posted, so the
        // handling below runs with the conversation manager attached to the call and chat
        // services.
        ZangiEngine.getInstance().getCallService().setCallListener(ConversationManager.INSTANCE);
        ZangiEngine.getInstance().getChatService().setNotifier(ConversationManager.INSTANCE);
        NotificationEngine.getInstance().getSoundService().setDeleteSound(R.raw.delete);
        NotificationEngine.getInstance().getSoundService().setSmsSound(R.raw.sms);
        NotificationEngine.getInstance().getAudio().playRingtone(R.raw.rington);
        NotificationEngine.getInstance().getAudio().setInCallRingtone(R.raw.in_call_ringtone);
        NotificationEngine.getInstance().getAudio().setInCallRingtone(R.raw.in_call_ringtone);
        // Re-sends the FCM registration for each received message, not only when the token is
        // refreshed.
        FcmPushRegistrar.registerFcmPush(ZangiApplication.getContext());
        // The data map and sender are captured as finals; onReceive runs on the main thread after
        // this method has already returned.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ZGcmListener.this.onReceive(ZGcmListener.this.getApplicationContext(), data, from);
            }
        });
    }

    /**
     * Needs a stored registration id, a non-null sender and the isRegistred preference set to
     * true; if any of these is missing, no status branch runs.
     */
    public void onReceive(final Context ctx, final Map data, String from) {
        Logger.d(TAG, "BT - > FCM/firebase DATA onReceive  intent = " + data);
        this.ctx = ctx;
        String deviceToken = NotificationEngine.getInstance().getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID_KEY, null);

        if (deviceToken == null) {
            Logger.e(TAG, "BT -> !!!!!Device ID is NULL logged out" + deviceToken);
            return;
        }

        if (from == null) {
            Logger.e(TAG, "BT -> !!!!!Invalid Device Token old " + NotificationEngine.getInstance().getConfigurationService().getString(PreferenceKeys.REGISTRATION_ID_KEY, null));
            Logger.e(TAG, "BT -> !!!!!Invalid Device Token new " + from);
            return;
        }

        // When false, no status branch runs and only the end log at the bottom is written.
        boolean isRegistred = NotificationEngine.getInstance().getConfigurationService().getBoolean("isRegistred", false);

        if (isRegistred) {
            Logger.d(TAG, "BT -> !!!!!GCM message status= " + (String) data.get("status_zangi"));
            // A missing status_zangi yields null, which equalsIgnoreCase treats as no match, so
            // such pushes reach the warning branch. Call and Message do nothing here beyond waking
            // the device.
            if ("Call".equalsIgnoreCase((String) data.get("status_zangi"))) {
                acquireLockForDevice(ctx);

            } else if ("Message".equalsIgnoreCase((String) data.get("status_zangi"))) {

                acquireLockForDevice(ctx);

            } else if ("NewUser".equalsIgnoreCase((String) data.get("status_zangi"))) {

                acquireLockForDevice(ctx);

                String joinedNumber = (String) data.get("from_zangi");

                Logger.d(TAG, "!!!!!Joined number=" + joinedNumber);
                ZangiContact zangiContact = NotificationEngine.getInstance().getContactService().getContactByNumber(joinedNumber);

                // Example: if getZipCode returned 374, a from_zangi of 37455123456 becomes
                // 055123456 for the second lookup.
                if (zangiContact == null) {
                    // retry with the country code stripped and a leading zero
                    joinedNumber = "0" + joinedNumber.replace(PhoneNumbers.getZipCode(), "");
                    zangiContact = NotificationEngine.getInstance().getContactService().getContactByNumber(joinedNumber);
                }
                // joinedNumber is now whichever form found the contact, or the retried form if
                // both lookups failed; only numbers whose E.164 or plain form equals it are
                // flagged, and the contact is saved once per matching number.
                if (zangiContact != null && joinedNumber != null) {
                    for (ZangiNumber n : zangiContact.getNumbers()) {
                        if (joinedNumber.equals(n.getE164Number()) || joinedNumber.equals(n.getNumber())) {
                            n.setZangi(true);
                            NotificationEngine.getInstance().getContactService().updateContact(zangiContact, true);
                        }
                    }
                }
                // The join notification is shown for any contact found, even if none of its
                // numbers matched in the loop above.
                if (zangiContact != null) {
                    ContactsHelper.applyProfileToContact(zangiContact, ContactsHelper.getContactNameFlags(zangiContact), zangiContact.getPpUriSuffix());
                    String message = zangiContact.getName() + " " + ctx.getString(R.string.just_joined_to);
                    NotificationEngine engine = (NotificationEngine) NotificationEngine.getInstance();
                    engine.showJoinNotification(R.drawable.join_icon_notification, message, zangiContact, joinedNumber);
                }
            } else if ("Missed".equalsIgnoreCase((String) data.get("status_zangi"))) {

                acquireLockForDevice(ctx);
                // Explicit intent to MissedPushNotificationReceiver, carrying the sender in the
                // missed-call display number extra; that extra is null when from_zangi is absent.
                Intent missed = new Intent(ctx, MissedPushNotificationReceiver.class);
                missed.putExtra(Constants.missedCallDisplayNumberExtra, (String) data.get("from_zangi"));
                ctx.sendBroadcast(missed);

            } else {
                Logger.d(TAG, "BT -> Unnormal push WAAAARRRRRRRRRNNNNIIIIIIINNNNNNGGGGGGGGGGGGGGGGGG");
            }
        }
        Logger.d(TAG, "BT -> PING-PONG onReceive END  intent = " + data);
    }

    /**
     * Keeps the device awake for 5000 ms: Xiaomi and Huawei get a full wake lock and
     * WakeUpActivity brought up, other devices a partial power lock.
     */
    private void acquireLockForDevice(Context ctx) {

        // Xiaomi and Huawei devices get a full wake lock and a wake-up activity
        boolean special_wake = ZangiApplication.isXiaomi() || ZangiApplication.isHuawei();

        if (special_wake) {
            ZangiApplication.acquireFullWakeLock(5000L);
            Logger.d(TAG, "BT -> FULL WAKE LOCK REQUESTED");
        } else {
            ZangiApplication.acquirePowerLock(5000L);
            Logger.d(TAG, "BT -> PARTIAL WAKE LOCK REQUESTED");
        }

        if (special_wake) {
            // FLAG_ACTIVITY_NEW_TASK is required because ctx is the application context passed
            // from onMessageReceived, not an activity.
            Intent intent = new Intent(ZGcmListener.this, WakeUpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            Logger.d(TAG, "BT -> WAKE ACTIVITY IS ON");
        }

        if (special_wake) {
            Logger.d(TAG, "BT -> DEVICE IS X OR HW, NETWORK IS OFFLINE, USING ACTIVITY");
        }

        // wakeFromPush runs 400 ms later on the main looper, after the lock is held and any wake
        // activity has been started.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NotificationEngine.getInstance().getSignalingService().wakeFromPush();
            }
        }, 400L);

        // Logged at once, so it shows engine and signaling state before the delayed wakeFromPush
        // has run.
        Logger.d(TAG, String.format("BT -> Engine started = %b,  Signaling registered =%b", Boolean.valueOf(NotificationEngine.getInstance().isStarted()), Boolean.valueOf(NotificationEngine.getInstance().getSignalingService().isRegistered())));
    }

}
