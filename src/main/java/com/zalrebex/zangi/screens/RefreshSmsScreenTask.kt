package com.zalrebex.zangi.screens

/**
 * Runnable that calls onRecordStarted and then updatePlayVoiceIcon on the conversation fragment,
 * if its reference is still alive.
 */
internal object RefreshSmsScreenTask : Runnable {
    override fun run() {
        ConversationManager.conversationFragmentRef?.get()?.onRecordStarted()
        ConversationManager.conversationFragmentRef?.get()?.updatePlayVoiceIcon()
    }
}
