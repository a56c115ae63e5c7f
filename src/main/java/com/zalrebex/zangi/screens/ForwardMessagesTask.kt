/*
 * Runnable that forwards each message in the given list to one jid through
 * ConversationManager.forwardMessageTo with the same flag, then empties the list it was handed,
 * which is the caller's own list.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.Logger
import java.util.ArrayList

internal class ForwardMessagesTask(
    private val messages: ArrayList<ZangiMessage>,
    private val jid: String,
    private val flag: Boolean,
) : Runnable {
    override fun run() {
        Logger.d(ConversationManager.TAG, "FORWARD -> forwardMessage is Async Task")
        for (message in messages) {
            ConversationManager.forwardMessageTo(jid, message, flag)
        }
        messages?.clear()
    }
}
