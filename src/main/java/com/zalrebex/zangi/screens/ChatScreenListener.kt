/*
 * Declares the callbacks a chat screen implements to hear about conversation, contact and number
 * changes, message sends, receipts, reads, edits, deletes and failures, typing status, media and
 * file-transfer progress, and unread counts. It holds no state and fixes no order in which the
 * events arrive. The nullable number in onNumberChanged and the nullable message in
 * onMessageUpdated mean that implementers must handle null for those two.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessagingService

interface ChatScreenListener {
    fun onConversationChanged(conversation: Conversation, disconnect: String)
    fun onNumberChanged(number: String?)
    fun onContactChanged(contact: String)
    fun onMessageSent(message: ZangiMessage)
    fun onMessageReceived(message: InstantMessage)
    fun onMessageRead(message: ZangiMessage)
    fun onMessageDeleted(message: ZangiMessage)
    fun onChatCleared()
    fun onTypingStatusChanged(txt: String?,call: String,time: String)
    fun onMediaProgress(conversationId: String, messageId: String,name: String?,progress: Int)
    fun onMessageUpdated(message: ZangiMessage?,caption: String)
    fun onMessageStatusChanged(status: Boolean,message: ZangiMessage)
    fun onFileTransferProgress(state:MessagingService.FileTransferState,key: Int, value: String)
    fun onMessageResent(message: ZangiMessage)
    fun onUnreadCountChanged(count: Int)
    fun onMessageFailed(message: ZangiMessage)
}
