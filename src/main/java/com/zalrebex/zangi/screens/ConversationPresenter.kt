/*
 * Implements MessageRepository by routing each callback either to the attached ChatScreenListener
 * or to the chat and storage services, reached through BaseScreenFragment and NotificationEngine.
 * The listener is attached with setView and may be null, and then every view-bound callback is
 * dropped. ConversationManager's active conversation and on-screen check decide which
 * incoming-message path runs: notify the view, mark messages seen, or play a sound.
 * saveIncompleteText is the only asynchronous path. It stores the draft on the main executor
 * service, posts its callback through the main handler and broadcasts an update intent.
 */
package com.zalrebex.zangi.screens

import android.content.Intent
import android.media.MediaPlayer
import android.text.TextUtils
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.screens.image.ImageLoader
import com.simusamobi.voip.R

@Suppress("UNCHECKED_CAST")
class ConversationPresenter : MessageRepository {

    /**
     * Target of all UI callbacks; null until setView is called, so calls made before that, or
     * after it is cleared with null, reach no screen.
     */
    private var view: ChatScreenListener? = null
    val tag = "ConversationPresenter"

    override fun markChatRead(jid: String?) {
        BaseScreenFragment.getChatService().setMessageSaved(jid, true)
    }

    override fun markChatDelivered(jid: String?) {
        view?.onNumberChanged(jid)
    }

    override fun resendMessage(message: ZangiMessage?) {
        // A null message returns without touching the view.
        message ?: return
        view?.onMessageUpdated(message, message.chat)
    }

    override fun clearOld(daysOld: Int) {
        view?.onUnreadCountChanged(daysOld)
    }

    override fun saveIncompleteText(conv: Conversation, incompleteText: CharSequence, callback: ((String) -> Unit)?) {
        // Runs on the executor from getMainExecutorService, so the storage call below stays off
        // the caller's thread.
        val storeKeys = Runnable {
            // Nothing is stored for a conversation whose jid is null or empty.
            if (conv == null || TextUtils.isEmpty(conv.conversationJid)) {
                return@Runnable
            }
            val textToStore = incompleteText?.toString() ?: ""
            // Only a changed draft is stored; saving the same text twice logs, stores, calls back
            // and broadcasts just once.
            if (textToStore != conv.getIncompleteText()) {
                conv.setIncompleteText(textToStore)
                Logger.i(tag, "__setIncompleteText__  SET  jid = " + conv.conversationJid + " setIncompleteText = " + textToStore)
                BaseScreenFragment.getStorageService().existsMessage(conv.getId(), textToStore)
                // The callback is posted through the main handler rather than invoked on the
                // executor thread, and receives the conversation jid.
                ZangiApplication.getMainHandler().post {
                    callback?.invoke(conv.conversationJid)
                }

                // The broadcast carries the jid under the c_jid extra so receivers can tell which
                // conversation's draft changed.
                val conversationIntent = Intent("com.simusamobi.voip.XMPP_MESSAGES_UPDATE")
                conversationIntent.putExtra("com.simusamobi.voip.c_jid", conv.conversationJid)
                ZangiApplication.getContext()?.sendBroadcast(conversationIntent)
            }
        }
        ZangiApplication.getMainExecutorService().execute(storeKeys)
    }

    fun setView(listener: ChatScreenListener?) {
        this.view = listener
    }

    override fun setChatFlag(active: Boolean, jid: String?) {
        BaseScreenFragment.getChatService().setSendingEnabled(active, jid)
    }

    override fun createTextMessage(location: String?, chatDirection: Boolean, msg: String?): ZangiMessage {
        return BaseScreenFragment.getChatService().createMessage(location, chatDirection, msg)
    }

    override fun createMessage(chat: String?, body: String?, readByPeer: Boolean, extFields: Map<String, Int>?, replyMsg: ZangiMessage?): ZangiMessage {
        return BaseScreenFragment.getChatService().createForwardedMessage(chat, body, readByPeer, extFields, replyMsg)
    }

    override fun findChat(number: String?): Conversation? {
        return BaseScreenFragment.getStorageService().getConversation(number)
    }

    override fun clearChat(msgId: String?) {
        view?.onContactChanged(msgId ?: return)
    }

    override fun markMessageDelivered(message: ZangiMessage) {
        view?.onMessageRead(message)
    }

    override fun markMessageSent(message: ZangiMessage) {
        // The view hears about the message only when it belongs to the conversation
        // ConversationManager holds as active.
        if (ConversationManager.activeConversation?.conversationJid == message.chat) {
            view?.onMessageResent(message)
        }

        val notificationEngine = NotificationEngine.getInstance()
        val isConnected2 = notificationEngine.audioRouteManager.isConnected2()
        // When isConnected2 reports true, multiSelectMode is switched on; nothing here ever
        // switches it back off.
        if (isConnected2) {
            ConversationManager.multiSelectMode = true
        }
    }

    override fun retryMessage(message: ZangiMessage?) {
        view?.onMessageFailed(message ?: return)
    }

    override fun cancelMessage(message: ZangiMessage?) {
        BaseScreenFragment.getChatService().sendAudioMessage(message)
    }

    override fun addTransfer(state: MessagingService.FileTransferState, messageId: Int, msgId: String?) {
        // A null msgId returns before the view is called, because the elvis return sits inside the
        // argument list.
        view?.onFileTransferProgress(state, messageId, msgId ?: return)
    }

    override fun updateMessageStatus(conversationId: String?, msgId: String?, messageId: String?, status: Int) {
        // A null conversationId or msgId ends the method without calling the view, while a null
        // messageId is passed through unchanged.
        view?.onMediaProgress(conversationId ?: return, msgId ?: return, messageId, status)
    }

    override fun refreshChat(jid: String?) {
        NotificationEngine.getInstance().getChatService().removeMessagesFor(jid)
    }

    override fun getLastMessage(jid: String?): ZangiMessage? {
        return NotificationEngine.getInstance().getStorageService().getLastMessage(jid)
    }

    override fun getUnreadCount(chatJid: String?): Int {
        // A null jid yields 0 without a storage query.
        chatJid ?: return 0
        return NotificationEngine.getInstance().getStorageService().getUnreadCount(chatJid)
    }

    override fun isChatBlocked(jid: String?): Boolean {
        return ConversationManager.isConversationOnScreen(jid)
    }

    override fun saveChatTitle(conversation: Conversation?, action: String?) {
        view?.onConversationChanged(conversation ?: return, action ?: return)
    }

    override fun saveChat(chat: Conversation?) {
        NotificationEngine.getInstance().getStorageService().saveConversation(chat)
    }

    override fun saveMessage(message: ZangiMessage) {
        message ?: return
        val conversationScreenOpened = ConversationManager.activeConversation
        // Three outcomes. If no conversation is active, it is hidden or it is another chat, a
        // sound plays when the chatSettingsSoundKey preference is true (default false). If the
        // chat is on screen, the view is told and the messages are marked seen. Otherwise the view
        // is told only.
        if ((conversationScreenOpened == null || conversationScreenOpened.isHidden() || !(conversationScreenOpened.conversationJid == message.chat))) {

            if(BaseScreenFragment.getPreferences().getBoolean(Constants.chatSettingsSoundKey, false)) {
                // create can return null, hence the safe calls; the completion listener releases
                // each player after it plays once.
                MediaPlayer.create(ZangiApplication.getContext(), R.raw.sms)?.apply { setOnCompletionListener { it.release() } }?.start()
            }
        }
        else if (ConversationManager.isConversationOnScreen(message.chat)) {
            view?.onMessageSent(message)
            // sendMessagesSeen repeats the on-screen check and then calls setMessageSaved with
            // false for this chat.
            sendMessagesSeen(message.chat)
        } else {
            view?.onMessageSent(message)
        }

        val notificationEngine = NotificationEngine.getInstance()
        val isConnected2 = notificationEngine.audioRouteManager.isConnected2()
        if (isConnected2) {
            ConversationManager.multiSelectMode = true
        }
    }

    override fun sendFile(message: ZangiMessage, caption: String?) {
        val imageLoader = ImageLoader.getInstance()
        // The caption is used as the image-cache key: the bitmap is moved from the cache onto the
        // message, and a null caption leaves cachedThumb as it was.
        caption?.let {
            message.cachedThumb = imageLoader.getBitmapFromCache(it)
            imageLoader.removeBitmapFromCache(it)
        }

        BaseScreenFragment.getChatService().sendMediaMessage(message)
    }

    override fun saveMessages(jid: String?, groupChatMember: List<GroupChatMember>) {
        val activeJid = ConversationManager.activeJid
        // Member lists for any chat other than the active jid are ignored.
        if (activeJid != jid) {
            return
        }

        val currentChat = getCurrentChat()
        val groupInfo = currentChat?.getGroup()
        // The view is still told onChatCleared when the active chat has no group info.
        if (groupInfo != null) {
            groupInfo.setMembers(groupChatMember)
        }

        view?.onChatCleared()
    }

    override fun saveInstantMessage(onlineStatus: InstantMessage) {
        view?.onMessageReceived(onlineStatus)
    }

    override fun getMessages(jid: String?, offset: Int, count: Int, smsId: Long?): MutableList<ZangiMessage> {
        // A null jid gives a fresh empty list without a storage query.
        jid ?: return mutableListOf()
        // A null smsId pages from offset; otherwise the page is taken before the message with that
        // id.
        val messages = if (smsId == null) {
            BaseScreenFragment.getStorageService().getMessagesPage(jid, offset, count)
        } else {
            BaseScreenFragment.getStorageService().getMessagesPageBefore(jid, offset, count, smsId)
        }
        return messages
    }

    override fun sendMessagesSeen(jid: String?) {
        // Messages are marked only while the conversation is on screen, so a chat opened later is
        // not marked by an earlier call.
        if (ConversationManager.isConversationOnScreen(jid)) {
            BaseScreenFragment.getChatService().setMessageSaved(jid, false)
            Logger.d(tag, "sendMessagesSeen")
        }
    }

    override fun setMuted(key: String?, isMuted: Boolean) {
        BaseScreenFragment.getChatService().setMessagesRead(key, isMuted)
    }

    override fun deleteMessage(message: ZangiMessage?) {
        view?.onMessageDeleted(message ?: return)
    }

    override fun setMessageFlag(active: Boolean, message: ZangiMessage?) {
        view?.onMessageStatusChanged(active, message ?: return)
    }

    override fun getCurrentChat(): Conversation? {
        return ConversationManager.activeConversation
    }

    override fun updateContactInfo(phone: String?, msgId1: String?, msgId2: String?) {
        view?.onTypingStatusChanged(phone, msgId1 ?: return, msgId2 ?: return)
    }
}
