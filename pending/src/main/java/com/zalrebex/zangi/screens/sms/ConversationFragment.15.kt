package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Build
import android.provider.OpenableColumns
import android.text.TextUtils
import android.view.Menu
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.messagelist.MessageListFragment
import com.zalrebex.zangi.ChatNavigation
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.FileMessageUtils
import com.simusamobi.voip.R
import java.io.File

class ConversationFragment :
    BaseScreenFragment(),
    FilterableContactsAdapter.AdapterListener,
    StateProvider,
    SelectionCallback,
    MessageListFragment.ScrollListener,
    ConversationBottomSheet.BottomSheetDelegate,
    ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarDelegate,
    ExtendedBar.ButtonsClickListener,
    ContactsFragment.ContactSelectionListener,
    GifsFragment.GifCallback,
    ChatScreenListener,
    InputHandler.Callback,
    ChatGalleryFragment.GallerySelectionListener,
    SearchToolbar.SearchListener {
    private var mMenu: Menu? = null
    private var keyboardAction: KeyboardAction? = null
    private var unreadCount = 0
    private var keyboardShown = false
    private var broadcastReceiver: BroadcastReceiver? = null
    private var callReceiver: BroadcastReceiver? = null
    private lateinit var conversationAdapter: ConversationAdapter
    private var adapterInitialized = false
    private var contactsController: ContactsFragment? = null
    private var lastScrollPosition: Long? = null
    private var conversation: Conversation? = null
    private var messageService: MessageRepository? = null
    private var bannerVisible = false
    private var listFragment: MessageListFragment? = null
    private val conversationId = ""
    private val fileRequestCode = 1001
    private var closed = false
    private var groupMembersLoaded = false

    private val clickCallback = ClickCallback()

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }


  companion object {
    const val FILE_SIZE = 300 * 1024 * 1024 // number of bytes in 300MB
  }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE,
    }

    private enum class InputPanel {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL,
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD,
    }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4),
        ;
    }

    private fun showContactsTab() {
        contactsController = ContactsFragment()
        contactsController?.setClickCallback(clickCallback)
        contactsController?.setSelectionListener(this)
        contactsController?.setMode(ContactsFragment.ContactsMode.SINGLE_CHAT, null)
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.conversation_background, contactsController, BaseScreenFragment.ScreenType.TAB_CONTACTS.toString())?.commit()
    }

    private fun removeContactsTab() {
        if (contactsController == null) {
            return
        }
        contactsController =
            fragmentManager?.findFragmentByTag(BaseScreenFragment.ScreenType.TAB_CONTACTS.toString()) as ContactsFragment?
        activity?.supportFragmentManager?.beginTransaction()?.remove(contactsController)?.commitAllowingStateLoss()
        contactsController?.release()
        contactsController = null
        if (!bannerVisible) {
            ProfileServiceImpl.ProfileLoadTask(this.conversation?.contactNumber, ServiceCallbackStub()).executeOnExecutor(ZangiApplication.getMainExecutorService())
        }
    }

    private fun setupConversationAdapter() {
        addConversationListFragment()
        conversationAdapter = ConversationAdapter(activity, activity, listFragment)
        conversationAdapter!!.delegate = object : ConversationAdapter.MessageActionListener {
            override fun notifyChange() {
                handleBackPress()
            }

            override fun isActive(): Boolean {
                return if (getConversation() != null && getConversation()!!.group != null && getConversation()!!.group!!.members != null) getConversation()!!.group!!.members!!.contains(
                    GroupChatMember(getUsername(), GroupChatMember.MemberRole.GROUP_OWNER)
                ) else true
            }

            override fun onSelectionChanged(selected: Boolean?) {
                getConversationScreen()?.showTransparentLayerOnBackground(selected!!)
            }

            override fun onDurationChanged(pendingId: Long) {
                val contains = conversationAdapter!!.getItems().any { it.id == pendingId }
                if (!contains) {
                    setMessages(messageService?.getMessages(getConversation()?.conversationJid, 50, 0, pendingId), shouldScroll = true)
                }
                listFragment?.setPendingId(pendingId)
                listFragment?.scrollToMessage(pendingId)
            }

            override fun attachView(v: View) {
                notifyChange()
            }

            override fun bindMessageView(v: View, message: ZangiMessage) {
                openContactInfo(message.from)
            }

            override fun bindMessage(message: ZangiMessage) {
                val bottomSheet = getBottomSheet2()
                bottomSheet.setEditedMessage(message)
                notifyChange()
                bottomSheet.messageInput!!.requestFocus()
                bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
                messageService?.setChatFlag(bottomSheet.isEditMode, getConversation()?.conversationJid)
            }

            override fun clearState() {
                getConversationScreen()?.infoNewMessage?.visibility = View.GONE
            }

            override fun onRefresh() {
                refreshMessages()
            }

            override fun setClickListener(infoClickListener: View.OnClickListener) {
                getConversationScreen()?.infoNewMessage?.setOnClickListener(infoClickListener)
                getConversationScreen()?.infoNewMessage?.visibility = View.VISIBLE
            }

            override fun setChecked(hasChecked: Boolean) {
                setFantasticGroupCanDrag(hasChecked)
            }

            override fun onMessageLongClick(zangiMessage: ZangiMessage) {
                if (!isAdded) {
                    return
                }
                updateMessageInfo(zangiMessage)
            }

            override fun getDateView(): TextView? {
                return getConversationScreen()?._infoNewMessage
            }
        }
        conversationAdapter.setSearchBy(MessageFilter.NONE)
        conversationAdapter.setMessageClickHandler(this)
        listFragment?.setAdapter(conversationAdapter)
    }

    private fun setTitleText(text: String) {
        super.setTitle(text)
    }

    private fun fetchRecentMessages(): List<ZangiMessage>? {
        var count = 0
        if (messageService != null) {
            count = messageService!!.getUnreadCount(conversation?.conversationJid)
        }
        conversationAdapter!!.setUnreadMessagesCount(count)
        if (count > 50) count += 3
        if (count < 50) count = 50
        if (!groupMembersLoaded) {
            groupMembersLoaded = true
        }
        return messageService?.getMessages(conversation?.conversationJid, count, 0, lastScrollPosition)
    }

    override fun onSelectionChanged(tagList: List<Int>?, delegate: Any?) {
        showMessageActions(tagList, delegate)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == fileRequestCode && resultCode == Activity.RESULT_OK) {
            try {
                val android29Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                val uri = data?.data
                var fileName: String = ""
                var size: Long = 0
                var mime: String
                var extension: String = ""
                if (!android29Plus) {
                    extension = MimeTypeMap.getFileExtensionFromUrl(uri!!.path)
                    mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
                } else {
                    mime = context!!.contentResolver.getType(uri!!) ?: ""
                    extension =
                        if (mime.isNotEmpty()) MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "" else ""
                }
                val returnCursor = context?.contentResolver?.query(uri!!, null, null, null, null)
                if (returnCursor != null) {
                    val nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE)
                    if (returnCursor.moveToFirst()) {
                        fileName = returnCursor.getString(nameIndex)
                        size = returnCursor.getLong(sizeIndex)
                    }
                    returnCursor.close()
                } else {
                    val document = File(uri?.path)
                    fileName = document.name
                    size = document.length()
                }
                if (size >= FILE_SIZE) {
                    showToast(getString(R.string.file_size_is_too_big))
                    return
                }
                val uriString = uri.toString()
                val isDocs = uriString.startsWith("content://com.google.android.apps.docs.storage/")
                if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(extension) && fileName.endsWith(
                        extension
                    )
                ) {
                    fileName = fileName.replace("." + extension, "")
                }
                if (isDocs) {
                    FileMessageUtils.sendSharedFile(context, conversation, uri, fileName, extension)
                } else {
                    val filePath = ImageUtils.getPathFromUri(uri)
                    if (mime.startsWith("image")) {
                        FileMessageUtils.sendFileMessageSafe(conversation, filePath)
                    } else if (mime.startsWith("video")) {
                        FileMessageUtils.sendFileMessage(conversation, filePath)
                    } else if (mime.startsWith("audio")) {
                        FileMessageUtils.sendAudioFile(conversation, filePath, fileName, extension)
                    } else {
                        FileMessageUtils.sendDocumentFile(conversation, filePath, fileName, extension)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.e("FILE SHARE", "Can not share the file")
            }
        }
    }

    private fun loadMessagesIfNeeded() {
        if (conversation != null && !conversation?.isNew!!) {
            setMessages(fetchRecentMessages(), true)
        }
    }

    private fun setMessages(
        messages: List<ZangiMessage>?,
        shouldScroll: Boolean,
    ) {
        if (messages != null) {
            if (messages.isNotEmpty()) {
                hideNotStoredInfoView()
            }
            conversationAdapter!!.setItems(messages, shouldScroll)
        }
    }

    fun openContactInfo(contactNumber: String) {
        val contact = PhoneNumbers.addPlusPrefix(contactNumber)
        val cnt = getContactService().getContactByJid(contact)
        var recentCall: RecentCall? = null
        for (group in getRecentService().getRecentItems(false)) {
            if (group.phone == contact) {
                group.setPhone(contact)
                recentCall = group
                break
            }
        }
        if (recentCall == null) {
            recentCall = RecentCall()
            recentCall.setPhone(contact)
            recentCall.setTimestamp(System.currentTimeMillis())
        }
        ChatNavigation.setContact(cnt)
        ChatNavigation.setRecentCall(recentCall)
        AbstractZangiActivity.startContactInfoACtivity(ZangiMainApplication.getContext(), false)
    }
}
