package com.zalrebex.zangi.screens

/**
 * Runnable that calls refreshUserBackground on the conversation fragment, if its reference is
 * still alive.
 */
internal object UpdateSmsScreenTask : Runnable {
    override fun run() {
        ConversationManager.conversationFragmentRef?.get()?.refreshUserBackground()
    }
}
