package com.zalrebex.zangi.screens.sms

import android.content.BroadcastReceiver
import android.content.Intent
import android.text.TextUtils
import android.view.Menu
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.events.ChatEvents.ScrollListener
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider, SelectionCallback, ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsFragment.ContactSelectionListener, GifsFragment.GifCallback, ChatScreenListener, InputHandler.Callback, ChatGalleryFragment.GallerySelectionListener, SearchToolbar.SearchListener {
    private var optionsMenu: Menu? = null
    private var keyboardAction: KeyboardAction? = null
    private var needsRefresh: Boolean = false
    private var unreadCount: Int = 0
    private var attachment: AttachmentType? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var touchStartY: Float = 0f
    private var conversation: Conversation? = null
    private var messageService: MessageRepository? = null
    private var toolBar: ConversationToolBar? = null
    private val hideMode: Int = 0
    private val fileRequestCode: Int = 0
    private var closed: Boolean = false
    private var lastActivityTime: Long = 0
    private val maxSwipeDistance = 0f
    private val bottomPadding = 0


    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    internal enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class AttachmentType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    fun markConversationRead() {
        if (conversation != null && conversation?.conversationJid != null) {
            if (messageService != null) {
                messageService!!.setSMSReed(this.conversation!!.conversationJid)
            }
        }
    }


    private fun updateBadge() {
        if (conversation != null && conversation!!.unreadCount > 0) {
            if (messageService != null) {
                messageService!!.refreshChat(conversation?.conversationJid)
            }
            engine.hideNotification(conversation?.conversationJid)
            val intent = Intent("com.simusamobi.voip.ScreenTabSms.badge")
            intent.putExtra("com.simusamobi.voip.c_jid", conversation?.conversationJid)
            activity?.sendBroadcast(intent)
            ZangiMainApplication.setAppIconBadge(activity)
        }
    }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    companion object

    private fun applyOnlineStatus(message: InstantMessage) {
        if (conversation == null || !conversation!!.isGroupChat) {
            when (message.status) {
                0 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.LAST_VISIT, message.lastActivity)
                1 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.ONLINE, -1)
                else -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TAB_FOR_INFO, -1)
            }
        }
    }

    private fun updateTypingStatus(status: Int) {
        when (status) {
            0 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.PREV, -1)
            1 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TYPING, -1)
            else -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.PREV, -1)
        }
    }

    private fun updateConversationTitle(number: String?) {
        toolBar?.setConversationTitle(conversation?.title)
        if (number == null || number.isEmpty()) return

        if (DimenUtils.getConversationType(number) == DimenUtils.ConversationType.GROUP_CONVERSATION) {
            val conversation = BaseScreenFragment.getContactManager().getConversation(number)
            if (conversation != null) {
                toolBar?.setConversationTitle(conversation.number)
                return
            }
        }

        val contact = contactStorage.getContact(number)
        if (contact != null) {
            setAddContactVisible(false)
            conversation?.name = contact.name
            conversation?.extId = contact.extId
            toolBar?.setConversationTitle(contact.name)
        } else {
            setAddContactVisible(true)
            val number = PhoneNumbers.toNumberWithoutPlus(conversation?.number, PhoneNumbers.getZipCode(), false)
            val userName = ZangiEngine.getInstance().settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
            val profile = NotificationEngine.getInstance().profileService.getProfileByNumber(number)
            if (userName == number) {
                if (profile != null && !TextUtils.isEmpty(profile.displayName)) {
                    toolBar?.setConversationTitle("" + profile.displayName + " (" + context!!.getString(R.string.you) + ")")
                } else {
                    toolBar?.setConversationTitle(context!!.getString(R.string.you))
                }
            } else {
                val displayName = ProfileServiceImpl.getDisplayNameOrDefault(profile, conversation?.number)
                conversation?.title = displayName
                toolBar?.setConversationTitle(displayName)
            }
        }
    }

    override fun onMessageSent(message: ZangiMessage) {
        ZangiApplication.getMainHandler().post {
            if (!isAdded()) return@post
            updateTypingStatus(-1)
            if (message.chat == getConversation()?.conversationJid && getConversation() != null) {
                conversationAdapter.addItem(message)
            } else if (CallingFragmentActivity.chatScreenButtonsState && activity != null) {
                activity?.sendBroadcast(Intent(Constants.SHOW_CHAT_IN_VIDEO_CALL).putExtra("com.simusamobi.voip.c_jid", message.chat).putExtra("show", false))
                Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "CHATfalse")
            }
        }
    }

    override fun onMessageStatusChanged(sent: Boolean, zangiMessage: ZangiMessage) {
        if (sent) {
            activity?.runOnUiThread { updateMessage(zangiMessage) }
        }
    }

    override fun onMessageDeleted(message: ZangiMessage) {
        if (activity == null) return
        val msg: String? = message.chat
        activity?.runOnUiThread {
            msg?.let {
                if (getConversation()?.conversationJid == it) {
                    updateMessage(message)
                }
            }
        }
    }

    override fun onUnreadCountChanged(count: Int) {
        if (activity == null || conversation?.isHidden == true) return
        Logger.d("TIMER_TYPING", "TYPING STATUS ======$count")
        val blockNumber = NotificationEngine.getInstance().blockNumberService.getBlockedNumber(conversation?.getContactNumber())
        if (blockNumber == null) {
            activity?.runOnUiThread { updateTypingStatus(count) }
        }
    }

    override fun onMessageReceived(onlineStatus: InstantMessage) {
        if (conversation?.isHidden == true) return
        if (activity == null) return
        val blockNumber = NotificationEngine.getInstance().blockNumberService.getBlockedNumber(conversation?.getContactNumber()) == null
        if (conversation?.getContactNumber() == PhoneNumbers.getNumberFromJid(onlineStatus.from) && blockNumber) {
            activity?.runOnUiThread {
                applyOnlineStatus(onlineStatus)
                Logger.d(getLogTag(), "!!!!!isOnline=" + onlineStatus.status)
            }
        }
    }

    override fun onConversationChanged(conversation: Conversation, action: String) {
        activity?.runOnUiThread {
            if (action == "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST") {
                handleBack()
                return@runOnUiThread
            }
            if (getConversation() != null && getConversation()?.id == conversation.id) {
                when (action) {
                    "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM",
                    "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM_AVA",
                    "com.simusamobi.voip.GROUP_CHAT_KICK_USER",
                    "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM",
                    "com.simusamobi.voip.GROUP_CHAT_UPDATED",
                    "com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM" ->
                        updateGroupInfo(conversation)
                }
            }
        }
    }


    private fun updateGroupInfo(conversation: Conversation) {
        if (!isAdded()) return
        activity?.runOnUiThread {
            val groupInfo = conversation.getGroupInfo()
            getConversation()?.setGroupInfo(groupInfo)
            getConversation()?.setName(groupInfo.getName())
            getToolBar()?.setConversationTitle(getConversation()?.getNumber())
            getToolBar()?.setOnlineStatus(ConversationToolBar.OnlineStatus2.GROUP, groupInfo.getMembers().size.toString() + " " + getString(R.string.members_lowercase_text))

            // the kick layout is hidden only when the current user owns the group
            if (conversation.getGroupInfo().getMembers().contains(GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER))) {
                getConversationScreen()?.isVisibleKickBottomLayout(false)
            } else {
                getConversationScreen()?.isVisibleKickBottomLayout(true)
            }
        }
    }

    override fun onMediaProgress(conversationId: String, msgId: String, transferId: String?, progress: Int) {
        if (conversation?.conversationJid.equals(conversationId)) {
            if (progress > 0) {
                activity?.runOnUiThread {
                    conversationAdapter.transferIdCreated(msgId, transferId, progress)
                }
            }
        }
    }

    override fun onFileTransferProgress(state: MessagingService.FileTransferState, progress: Int, msgId: String) {
        activity?.runOnUiThread {
            conversationAdapter.updateVideoCompressionItem(msgId, state, progress)
        }

    }

    override fun onContactChanged(msgId: String) {
        MessageUpdateTask(this).executeOnExecutor(ZangiApplication.getMainExecutorService(), messageService?.getLastMessage(msgId))
    }

    override fun onMessageRead(message: ZangiMessage) {
        activity?.runOnUiThread {
            val messageId = message.msgId
            val map = conversationAdapter.getDynamicWidthMap()
            if (map != null) {
                map.remove(messageId)
            }
            val smilies = conversationAdapter.getSmiliesMap()
            if (smilies != null) {
                smilies.remove(messageId)
            }
            conversationAdapter.updateItem(message)
            conversationAdapter.notifyDataSetChanged()
        }
    }

    override fun onTypingStatusChanged(jid: String?, msgId1: String, msgId2: String) {
        if (jid != null && conversation != null && conversation!!.conversationJid != null) {
            if (conversation!!.conversationJid != jid) return
            val messageService = messageService
            val message =
                if (messageService == null) null else messageService.getLastMessage(msgId2)
            if (message != null) {
                ZangiApplication.getMainHandler().post { replaceMessage(msgId1, message) }
            }
        }
    }

    override fun onMessageUpdated(zangiMessage: ZangiMessage?, jid: String) {
        if (conversation?.conversationJid == jid) {
            activity?.runOnUiThread {
                if (zangiMessage != null) {
                    updateMessage(zangiMessage)
                } else {
                    updateTypingStatus(-1)
                    refreshInput()
                }
            }
        }
    }

    override fun onNumberChanged(number: String?) {
        activity?.runOnUiThread {
            updateConversationTitle(getConversation()?.contactNumber)
            conversationAdapter.notifyDataSetChanged()
        }
    }

}
