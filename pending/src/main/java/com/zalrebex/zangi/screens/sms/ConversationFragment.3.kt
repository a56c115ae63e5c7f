package com.zalrebex.zangi.screens.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Handler
import android.support.v4.app.FragmentActivity
import android.text.Spannable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.MenuController
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.contacts.ContactListFragment
import com.zalrebex.zangi.screens.gifs.GifActions
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider, SelectionCallback, com.zalrebex.zangi.events.ConversationFragment.ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactListFragment.ContactSelectionListener, GifsFragment.GifCallback, ChatScreenListener, InputHandler.Callback, ChatGalleryFragment.GallerySelectionListener, SearchToolbar.SearchListener {
    private var keyboardAction: KeyboardAction? = null
    private var optionsMenu: Menu? = null
    private var unreadCount = 0
    private var emotionsVisible = false
    private var messageCount = 0
    private var skipNextUpdate: Boolean = false
    private var extendedBar: ExtendedBar? = null

    var refreshTimer: Timer? = null
        private set
    private var gifStateReceiver: BroadcastReceiver? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var callReceiver: BroadcastReceiver? = null
    private lateinit var conversationAdapter: ConversationAdapter

    private var pendingText: Spannable? = null
    private var attachmentMenu: AttachmentMenu? = null
    private var chatSession: MenuController? = null
    lateinit var bottomSheet: ConversationBottomSheet
    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null

    private var isPaused = false
    private lateinit var handler2: Handler
    private lateinit var hideSearchRunnable2: Runnable
    private var isActive = false
    private val bottomPadding = 0
    private var bannerVisible = false

    private var listFragment: com.zalrebex.zangi.events.ConversationFragment? = null

    private var toolBar: ConversationToolBar? = null
    private val touchListener: View.OnTouchListener = View.OnTouchListener { _, _ ->
        run {
        clearContextMenu()
        }
        false}


    private var lastActivityTime: Long = 0
    private lateinit var uiHandler: ScreenHandler

    private var messageService: MessageRepository? = null

    interface VisibilityCallback {
        fun onVisibilityChanged(visible: Boolean)
    }

    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class PanelType {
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

    private enum class KeyboardState {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    enum class MessageMenuButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    companion object

    override fun onPrepareOptionsMenu(menu: Menu?) {
        optionsMenu = menu
        menu?.clear()
        if (conversation?.isGroup() != true && conversation?.isPublicAccount() != true) {
            menu?.add(0, MenuItemId.CALL_MENU_ID.ordinal, 0, getString(R.string.free_call))
                ?.setIcon(R.drawable.chat_phone)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu?.add(0, MenuItemId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        menu?.add(0, MenuItemId.SHARED_MEDIA_MENU_ID.ordinal, 0, getString(R.string.shared_media_text))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        super.onPrepareOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        listFragment?.listView?.clipChildren = false
        isPaused = false
        isActive = true
        toolBar?.conversationTitle = conversation?.title
        if (toolBar?.conversationTitle.isNullOrEmpty()) {
            updateConversationTitle(conversation?.getDisplayName())
        }
        engine.messagingService.addListener(messageService)
        ConversationManager.setFragment(WeakReference<ConversationFragment>(this))
        ConversationManager.setActivity(WeakReference<FragmentActivity>(activity!!))

        if (VideoCallFragment.isVideoFullScreen) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (activity != null && activity?.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }

        if (ConversationManager.isRefreshNeeded()) {
            ConversationManager.setRefreshNeeded(false)
            loadMessagesIfNeeded()
            conversationAdapter.notifyDataSetChanged()
        }

        refreshTimer = Timer()
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                refreshOnResume()
            }
        }, 600L)

        if (conversation?.isNew() == false) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable {
                loadConversationData()
            })
        }

        if (conversation != null && conversation!!.getGroup() != null && conversation!!.getGroup()!!.getMembers() != null) {
            if (conversation!!.getGroup()!!.getMembers().contains(GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    fun showConversation(c: Conversation?) {
        val oldConversation = conversation

        val text = bottomSheet.messageInput!!.text
        sendMessageFromInput(oldConversation, text)

        this.setConversation(c)

        loadIncompleteText(c)
        refreshUserBackground()

        if (c != null && c.isNew()) {
            showContactsTab()
        } else {
            removeContactsTab()
        }

        updateConversationTitle(c?.getContactNumber())

        if (conversation?.isGroup() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.GROUP, "${conversation?.getGroup()?.getMembers()?.size.toString()} ${getString(R.string.members_lowercase_text)}")
        } else if (conversation?.isSystem() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.SYSTEM_MESSAGE, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TAB_FOR_INFO, -1)
        }

        bottomSheet.setVisibility(View.VISIBLE)
        if (skipNextUpdate) {
            skipNextUpdate = false
        } else {
            closeBottomSheet()
        }

        if (VideoCallFragment.isVideoFullScreen) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (activity != null && activity?.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }

        // Offer "add contact" for one-to-one chats whose number is not in the contacts
        if (conversation == null || (!conversation!!.isGroup() && !conversation!!.isPublicAccount())) {
            if (refreshTimer != null) {
                val number = conversation?.getPhoneNumber()
                val zipCode = PhoneNumbers.getZipCode()
                val phoneNumber =
                    PhoneNumbers.toE164Number(number, zipCode, false)
                val contact: ZangiContact? =
                    NotificationEngine.getInstance().getContactService().getContactByNumber(phoneNumber)
                if (contact == null) {
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (refreshTimer != null) {
                                setAddContactVisible(true)
                            }
                        }
                    })
                }
            }
        }

        if (c != null && !c.isNew()) {
            initPlaybackController()
            if (attachmentMenu != null) {
                attachmentMenu!!.attach(chatSession!!, this)
            }
        }
        if (c != null && !c.isNew()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(Runnable {
                loadConversationData()
            })
        }

        loadMessagesIfNeeded()

        if (conversation != null && conversation!!.getGroup() != null && conversation!!.getGroup()!!.getMembers() != null) {
            if (conversation!!.getGroup()!!.getMembers().contains(GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        } else {
            if (conversationScreen?._kickBottomLayout != null) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            }
        }

        updateBadge()

        activity?.invalidateOptionsMenu()
    }

    fun openConversation(s: String?, contact: ZangiContact?): Boolean {
        s?.let {
            val phone = formatPhoneNumber(it) ?: run {
                if (isSendEnabled()) {
                    return false
                }
                return false
            }
            if (!isSendEnabled()) {
                return false
            }
            var newConversation = messageService?.findChat(it)
            if (newConversation == null) newConversation = Conversation()
            if (!(newConversation).isGroup()) {
                if (contact != null) {
                    (newConversation).setContact(contact, phone)
                    (newConversation).setContactExtId(contact.extId)
                } else {
                    (newConversation).setNumber(phone)
                }
            }
            showConversation(newConversation)
            return true
        }
        return false
    }

    private fun initializeComponents() {
        markAsRead()
        markConversationRead()
        updateConversationTitle()
    }

    private fun registerReceivers() {

        callReceiver = object : BroadcastReceiver() {
            override fun onReceive(arg0: Context, intent: Intent) {
                updateConversationTitle(getConversation()?.getContactNumber())
            }
        }
        activity?.registerReceiver(callReceiver, IntentFilter("com.simusamobi.voip.updateContactListUI"))

        gifStateReceiver = object  : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (bottomSheet != null) {
                    val isGifstate = intent.getBooleanExtra("stateGif", false)
                    if (isGifstate) {
                        bottomSheet.changeGifLayoutVisability(View.VISIBLE)
                        bottomSheet.changeToGifState(true)
                    } else {
                        bottomSheet.changeGifLayoutVisability(View.GONE)
                        bottomSheet.changeToGifState(false)
                    }
                }
            }
        }
        activity?.registerReceiver(gifStateReceiver, IntentFilter("GIF_OPEN_HORIZONTAL_PANEL"))
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val fragment = GifsFragment()
                val model = intent.getSerializableExtra(GifActions.getGifExtraKey())
                if (model is GiphyResult) {
                    fragment.setGif(model)
                }
                val layout = appBarLayout
                if (layout != null) {
                    ViewUtils.hideKeyboard(layout)
                }
                activity?.supportFragmentManager?.beginTransaction()?.add(R.id.main_layout, fragment)?.addToBackStack("")?.commit()
                Handler().postDelayed({
                    setGifsAnimating(false)
                }, 500)
            }
        }
        activity?.registerReceiver(broadcastReceiver, IntentFilter(GifActions.getGifSelectedAction()))
    }

    fun updateConversationTitle() {
        val conversation = this.conversation
        if (conversation != null) {
            val title = conversation.title
        }
    }


}
