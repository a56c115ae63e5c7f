/*
 * Declares the chat and message storage operations an implementation must supply. Most are keyed
 * by a nullable jid string and work on Conversation and ZangiMessage objects. No behavior is
 * defined here, so what each call does depends on the implementing class.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MessageRepository {
    fun getCurrentChat(): Conversation?
    fun saveChat(conversation: Conversation?)
    fun sendMessagesSeen(jid: String?)
    fun findChat(jid: String?): Conversation?
    fun getUnreadCount(jid: String?): Int
    fun setChatFlag(flag: Boolean, jid: String?)
    fun setMuted(jid: String?, mute: Boolean)
    fun isChatBlocked(jid: String?): Boolean
    fun markChatRead(jid: String?)
    fun markChatDelivered(jid: String?)
    fun clearChat(jid: String?)
    fun refreshChat(jid: String?)
    fun getLastMessage(jid: String?): ZangiMessage?
    fun saveMessage(message: ZangiMessage)
    fun markMessageSent(message: ZangiMessage)
    fun markMessageDelivered(message: ZangiMessage)
    fun retryMessage(message: ZangiMessage?)
    fun cancelMessage(message: ZangiMessage?)
    fun updateMessageStatus(jid: String?, textGuid: String?, status: String?, height: Int)
    fun deleteMessage(message: ZangiMessage?)
    fun getMessages(jid: String?, limit: Int, offset: Int, low: Long?): MutableList<ZangiMessage>
    fun setMessageFlag(flag: Boolean, message: ZangiMessage?)
    fun saveInstantMessage(message: InstantMessage)
    /**
     * values and replyMessage may be null, but a ZangiMessage is always returned.
     */
    fun createMessage(jid: String?, text: String?, isGroup: Boolean, values: Map<String, Int>?, replyMessage: ZangiMessage?): ZangiMessage
    fun addTransfer(fState: MessagingService.FileTransferState, type: Int, conversationJid: String?)
    /**
     * The null default for callback is declared here; Kotlin forbids overrides from restating it,
     * so implementations inherit it and callers may leave the argument out.
     */
    fun saveIncompleteText(destination: Conversation, text: CharSequence, callback: ((_text: String) -> Unit)? = null)
    fun saveChatTitle(conversation: Conversation?, title: String?)
    fun saveMessages(conversationJid: String?, list: List<GroupChatMember>)
    fun createTextMessage(destination: String?, isChat: Boolean, guid: String?): ZangiMessage
    fun updateContactInfo(number: String?, publicNumber: String?, info: String?)
    /**
     * The same rule applies: text defaults to null for every implementation.
     */
    fun sendFile(message: ZangiMessage, text: String? = null)
    fun resendMessage(message: ZangiMessage?)
    fun clearOld(days: Int)
}
