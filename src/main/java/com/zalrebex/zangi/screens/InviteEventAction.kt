/*
 * A callable on a Context that first passes the invite event to
 * ConversationManager.handleInviteEvent, then broadcasts ACTION_INVITE_EVENT through the
 * application context, with the args as a Parcelable extra and the SIP code under sipCode; the
 * passed context goes unused.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs

internal class InviteEventAction(private val args: ZangiInviteEventArgs, private val sipCode: Int) : (Context) -> Unit {
    override fun invoke(context: Context) {
        sendInviteBroadcast(context)
    }

    private fun sendInviteBroadcast(context: Context) {
        ConversationManager.handleInviteEvent(args)
        val intent = Intent("com.simusamobi.voip.ACTION_INVITE_EVENT")
        intent.putExtra(ZangiInviteEventArgs.EXTRA_KEY, args as Parcelable)
        intent.putExtra("sipCode", sipCode)
        ZangiApplication.getContext().sendBroadcast(intent)
    }
}
