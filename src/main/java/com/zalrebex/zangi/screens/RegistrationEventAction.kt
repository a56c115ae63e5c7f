package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.BuyCreditActivity
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.MainZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.core.events.AppEventType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.zalrebex.zangi.screens.settings.more.settings.BalanceFragment
import com.zalrebex.zangi.screens.settings.more.settings.MoreFragment
import com.zalrebex.zangi.utils.AlertUtils
import com.zalrebex.zangi.utils.FcmPushRegistrar

/**
 * A callable on a Context that fans a registration event out to every screen and helper that
 * currently exposes an instance. For REGISTRATION_OK it also records success, broadcasts
 * RTMP_REGISTRATION_OK, stores the registered flag, resets transfer messages and registers for FCM
 * push.
 */
internal class RegistrationEventAction(private val args: ZangiRegistrationEventArgs?) : (Context) -> Unit {
    override fun invoke(context: Context) {
        handleRegistrationEvent(context)
    }

    private fun handleRegistrationEvent(context: Context) {
        // A null event does nothing at all, not even the screen notifications.
        args ?: return

        // Each getInstance may return null, so only screens that exist at that moment are
        // notified, in this fixed order.
        HomeActivity.getInstance()?.actionRegisterEvent(args)

        CallingFragmentActivity.getInstance()?.actionRegistrationEvent(args)

        MainZangiActivity.getInstance()?.actionRegistrationEvent(args)

        BuyCreditActivity.getInstance()?.actionRegisterEvent(args)

        AlertUtils.getInstance()?.onRegistrationEvent(args)

        MoreFragment.getInstance()?.onRegistrationEvent(args)

        BalanceFragment.onCreateContactRequested()?.onRegistrationEvent(args)

        ContactInfoScreen.instance.get()?.onRegistrationSignal(args)

        // Every other event type only reaches the screens above.
        when (args.eventType) {
            AppEventType.REGISTRATION_OK -> {
                ZangiEngine.onRegistrationSuccess()
                ZangiMainApplication.getContext().sendBroadcast(Intent("com.simusamobi.voip.RTMP_REGISTRATION_OK"))
                val prefs = NotificationEngine.getInstance().configurationService
                // Saves "isRegistred" as true, with the third argument passed as true as well.
                prefs.putBooleanAndCommit("isRegistred", true, true)
                NotificationEngine.getInstance().getTransfer().resetMessages()
                FcmPushRegistrar.registerFcmPush(ZangiApplication.getContext())
            }
            else -> {

            }
        }
    }
}
