package com.zalrebex.zangi.screens

import android.content.Context
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.model.recent.MissedCallNotification
import com.zalrebex.zangi.core.util.Constants
import com.simusamobi.voip.R

/**
 * A callable on a Context that builds a MissedCallNotification from the MISSED_CALLS_COUNT setting
 * and the caller's number, shows it with the missed-call icon and refreshes the app icon badge.
 * For more than one missed call it shows a summary. For a single call it shows the number, plus
 * the contact's name when the contact service finds one.
 */
internal class MissedCallNotificationTask(
    val number: String?,
    val extra: String?,
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        showMissedCallNotification(context)
    }

    private fun showMissedCallNotification(context: Context) {
        val num = NotificationEngine.getInstance().configurationService
            .getInt(Constants.MISSED_CALLS_COUNT, 0)
        val missedCallNotification = MissedCallNotification()
        // A count of 3 gives the title "Missed calls(3)" with an empty number; counts of 0 and 1
        // take the single-call branch.
        if (num > 1) {
            missedCallNotification.setTitle("Missed calls($num)")
            missedCallNotification.setNumber("")
        } else {
            val contact = NotificationEngine.getInstance().contactService
                .getContactByNumber(number)
            // A null number becomes empty, so the notification shows just "+".
            val number = number ?: ""
            // The branches differ only in display name: the contact's name, or the "+"-prefixed
            // number when no contact matches.
            if (contact != null) {
                missedCallNotification.setTitle("Missed call")
                missedCallNotification.setNumber("+$number")
                missedCallNotification.setDisplayName(contact.name)
                missedCallNotification.setExtra(extra)
            } else {
                missedCallNotification.setTitle("Missed call")
                missedCallNotification.setNumber("+$number")
                missedCallNotification.setDisplayName("+$number")
                missedCallNotification.setExtra(extra)
            }
        }
        (NotificationEngine.getInstance() as NotificationEngine)
            .showNotification(R.drawable.missed_icn_notification, missedCallNotification)
        ZangiMainApplication.setAppIconBadge(ZangiApplication.getContext())
    }
}
