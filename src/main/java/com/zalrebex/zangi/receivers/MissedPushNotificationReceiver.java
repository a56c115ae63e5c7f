/*
 * Posts a missed-call notification when its broadcast arrives, then refreshes the recent-calls
 * missed state and the app icon badge. The title comes from the stored missed-call count. Above
 * one, it shows a grouped count with an empty subtitle. Otherwise it describes the single caller
 * from the intent's number extra, using a matching contact's name when one is found.
 */
package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.MissedCallNotification;
import com.zalrebex.zangi.core.util.Constants;
import com.simusamobi.voip.R;

public class MissedPushNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = MissedPushNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The count defaults to 0 when unset, so both 0 and 1 take the single-call branch. With a
        // stored count of 3, the title becomes "Missed calls(3)".
        int missedCallCount = NotificationEngine.getInstance().getConfigService().getInt(Constants.missedCallCountKey, 0);
        MissedCallNotification missedCallNotification = new MissedCallNotification();

        if (missedCallCount > 1) {
            missedCallNotification.setTitle("Missed calls(" + missedCallCount + ")");
            missedCallNotification.setSubtitle("");
        } else {
            ZangiContact contact = NotificationEngine.getInstance().getContactService().findContactByNumber(intent.getStringExtra(Constants.missedCallDisplayNumberExtra));
            String number = intent.getStringExtra(Constants.missedCallDisplayNumberExtra);
            // In both branches the subtitle is the number prefixed with "+". The display name is
            // the contact's name when the lookup succeeds, and the same "+" number when it does
            // not.
            if (contact != null) {
                missedCallNotification.setTitle("Missed call");
                missedCallNotification.setSubtitle("+" + number);
                missedCallNotification.setDisplayName(contact.getName());
                missedCallNotification.setAliasNumber(intent.getStringExtra(Constants.missedCallAliasNumberExtra));
            } else {
                missedCallNotification.setTitle("Missed call");
                missedCallNotification.setSubtitle("+" + number);
                missedCallNotification.setDisplayName("+" + number);
                missedCallNotification.setAliasNumber(intent.getStringExtra(Constants.missedCallAliasNumberExtra));
            }
        }

        ((NotificationEngine) NotificationEngine.getInstance()).showMissedCallNotification(R.drawable.missed_icn_notification, missedCallNotification);
        ((NotificationEngine) NotificationEngine.getInstance()).getRecentService().updateMissedCalls();
        ((NotificationEngine) NotificationEngine.getInstance()).getConfigService().getInt(Constants.missedCallCountKey, 0);
        // The badge is set after updateMissedCalls has run.
        ZangiMainApplication.setAppIconBadge(context);
    }
}
