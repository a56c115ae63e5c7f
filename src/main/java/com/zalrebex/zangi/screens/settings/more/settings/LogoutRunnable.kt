/*
 * Logs the user out in two phases. First it unregisters push notifications and wipes the
 * preferences, keeping a few captured values. Then, on the main thread, it closes open screens,
 * stops the notification engine and restarts MainZangiActivity in a fresh task. The preference
 * work runs on whatever thread executes this runnable. Errors there are only logged, so the UI
 * teardown still runs.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.content.Intent
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.services.impl.ZangiHttpService
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.util.PreferenceKeys
import com.zalrebex.zangi.screens.HomeActivity

internal class LogoutRunnable (private val activity: Activity) : Runnable {

    override fun run() {
        try {
            // Read before clearAll so the push registration can be withdrawn with the stored id.
            // An empty string is passed when no id is saved.
            val regId: String? = MyAccountFragment.getPreferences().getString(PreferenceKeys.REGISTRATION_ID_KEY, "")
            ZangiHttpService.getInstance().unregisterPushNotification(regId, false)
            ZangiHttpService.getInstance().isConnected
            // set firstLogin status
            MyAccountFragment.getPreferences().putBoolean(Constants.firstLoginSuccessKey, false)
            // These values are captured now because clearAll below erases them. They are written
            // back right after the wipe.
            val lastAccount: String? = PhoneNumbers.getDisplayNameOrDefault("")
            val code: String = MyAccountFragment.getPreferences().getString(Constants.languageCodeAction, "default")
            val udidKey: String? = MyAccountFragment.getPreferences().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
            val regidKey: String? = MyAccountFragment.getPreferences().getString(PreferenceKeys.REGISTRATION_ID_KEY, null)
            val tabIndex: Int = MyAccountFragment.getPreferences().getInt(Constants.lastTabIndexKey, 0)
            // Resets MainZangiActivity's static login state, so its next start sees firstLogin set
            // and actionHandled cleared.
            MainZangiActivity.getArguments().clear()
            MainZangiActivity.getArguments().putBoolean("com.simusamobi.voip.fromLogin", false)
            MainZangiActivity.firstLogin = true
            MainZangiActivity.actionHandled = false
            // reset preferences, then restore the values kept above
            MyAccountFragment.getPreferences().clearAll()
            MyAccountFragment.getPreferences().putStringAndCommit("PHONE_UDID.com.beint.zangi.core.c.b", udidKey, true)
            MyAccountFragment.getPreferences().putStringAndCommit("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", lastAccount, true)
            MyAccountFragment.getPreferences().putInt(Constants.lastTabIndexKey, tabIndex)
            MyAccountFragment.getPreferences().putString(Constants.languageCodeAction, code)
            MyAccountFragment.getPreferences().putBooleanAndCommit("isRegistred", false, true)
            MyAccountFragment.getPreferences().putBooleanAndCommit("GETTING_STARTED_IS_ENDED", true, true)
            MyAccountFragment.getPreferences().putBooleanAndCommit("continue", false, true)
            // The localization language is set to en only when a registration id existed before
            // the wipe.
            if (regidKey != null) {
                MyAccountFragment.getPreferences().putString("LOCALIZATION_LANGUAGE", "en")
            }
        } catch (e: Exception) {
            Logger.error(MyAccountFragment.logTag(), "Error" + e.message)
        }

        // Finishing activities and starting the new one are posted to the main handler, because
        // activity work belongs on the UI thread.
        ZangiApplication.getMainHandler().post(object : Runnable{
            override fun run() {
                ZangiMainApplication.callFacebookLogout(activity)
                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().finish()
                }

                // Finishes the tracked current activity and clears the reference. The activity
                // passed in is finished only when no current activity is tracked.
                if (NotificationEngine.getInstance().currentActivity != null) {
                    NotificationEngine.getInstance().currentActivity.finish()
                    NotificationEngine.getInstance().currentActivity = null
                } else {
                    activity.finish()
                }

                (NotificationEngine.getInstance() as NotificationEngine).cancelAllNotifications()
                NotificationEngine.getInstance().stop()

                val mainIntent = Intent(ZangiApplication.getContext(), MainZangiActivity::class.java)
                // CLEAR_TASK with NEW_TASK removes every activity in the task before
                // MainZangiActivity starts. NEW_TASK is also required when starting an activity
                // from the application context.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ZangiMainApplication.getContext().startActivity(mainIntent)
            }
        })

    }

}
