package com.zalrebex.zangi.screens

import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl.VoiceState

/**
 * Runnable that passes the given voice-recording state to onRecordStateChanged on the conversation
 * fragment, if it is still alive.
 */
internal class SmsStatusUpdateTask(private val state: VoiceState) : Runnable {
    override fun run() {
        ConversationManager.conversationFragmentRef?.get()?.onRecordStateChanged(state)
    }
}
