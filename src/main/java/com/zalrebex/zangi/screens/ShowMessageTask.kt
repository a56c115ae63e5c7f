package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.ZangiMessage

/**
 * Runnable that hands the given message to updateMessage on the conversation fragment, if its
 * reference is still alive.
 */
internal class ShowMessageTask(private val stockMainMessage: ZangiMessage) : Runnable {
    override fun run() {
        ConversationManager.conversationFragmentRef?.get()?.updateMessage(stockMainMessage)
    }
}
