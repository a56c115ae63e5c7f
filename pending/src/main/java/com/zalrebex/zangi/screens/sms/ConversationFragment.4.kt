package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.content.pm.ActivityInfo
import android.support.design.widget.AppBarLayout
import android.support.v7.app.AppCompatActivity
import android.util.Pair
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.ServiceCallback
import com.zalrebex.zangi.core.services.impl.ServiceMethod
import com.zalrebex.zangi.core.signal.SignalingConnection
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.fragments.ConversationListFragment
import com.zalrebex.zangi.interfaces.ChatSession
import com.zalrebex.zangi.interfaces.ChatSessionListener
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsScreen
import com.zalrebex.zangi.screens.gifs.GifsScreen
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryPanel
import com.zalrebex.zangi.screens.widget.SearchBarView
import com.zalrebex.zangi.voice.record.RecordManager
import com.simusamobi.voip.R
import org.jetbrains.anko.backgroundColor
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer

// Conversation screen: options menu, resume and pause handling, app bar and toolbar setup.
class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, ChatSessionListener, ConversationListener, ConversationListFragment.ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsScreen.ContactSelectionListener, GifsScreen.GifCallback, ScreenListener, ConversationHelper.Callback, GalleryPanel.GallerySelectionListener, SearchBarView.SearchListener {

    private var attachment: AttachmentType? = null
    private var chatSession: ChatSession? = null
    var conversation: Conversation? = null
    private var recordTrigger: AttachmentMenu.MenuItemListener? = null
    private var attachmentMenu: AttachmentMenu? = null

    private var appBar: AppBarLayout? = null

    var toolBar: ConversationToolBar? = null
    private var optionsMenu: Menu? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSearchContainer: RelativeLayout? = null
    private var searchBar: SearchBarView? = null
    private var arrowHandler: SearchResultNavigator? = null
    private var unreadCount: Int = 0
    private var isResumed: Boolean = false
    private var isGroup: Boolean = false
    private var searchMode: Boolean = false
    var refreshTimer: Timer? = null
    private var listFragment: ConversationListFragment? = null


    // Restores listeners, toolbar state and conversation data when the screen is shown again
    fun refreshOnResume() {
        if (conversation?.isGroup() != true) {
            if (conversation?.isPersonal() != true && refreshTimer != null) {
                val viewId = PhoneNumbers.formatNumber(conversation?.getPhoneNumber(), PhoneNumbers.getDefaultRegion(), false)
                val contact = NotificationEngine.getInstance().contactService.getContactByNumber(viewId)
                if (contact == null) {
                    activity?.runOnUiThread {
                        if (refreshTimer != null) {
                            setAddContactVisible(true)
                        }
                    }
                }
            }
        }

        if (conversation?.isReadOnly() == false) {
            prepareAttachmentMenu()
            attachmentMenu?.setSession(chatSession!!, this@ConversationFragment)
        }

        activity?.runOnUiThread {
            updateConversationInfo(conversation)
            isResumed = true
            val ss = NotificationEngine.getInstance().signallingService
            var connectionStatusUi = ss.getConnectionState()
            Logger.d("ConversationToolBar", "connectionStatusChanged -> from on resume")
            if (connectionStatusUi == SignalingConnection.State.CONNECTED) {
                toolBar?.connectionStatusChanged(true)
            } else if (connectionStatusUi == SignalingConnection.State.CONNECTING || connectionStatusUi == SignalingConnection.State.TERMINATING || connectionStatusUi == SignalingConnection.State.NONE) {
                toolBar?.connectionStatusChanged(false)
            }

            updateToolbarStatus()
            refreshMessages()
        }

        if (!isGroup) {
            ServiceMethod.InfoTask(conversation?.getPartnerJid(), ServiceCallback { }).executeOnExecutor(ZangiApplication.getMainExecutorService())
        }
        // A group without loaded members asks for them again
        if (conversation?.isGroup() == true && conversation?.getGroup() != null) {
            if (conversation?.getGroup()?.getMembers()?.size == 0) {
                ZangiEngine.getInstance().messagingService.requestGroupMembers(conversation?.getConversationJid())
            }
        }

    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        consumeBackPress(true)
        if (listFragment != null) {
            listFragment!!.getListView()?.clearDisappearingChildren()
        }
        if (conversation?.isReadOnly() == false && attachmentMenu != null) {
            if (attachmentMenu?.isHidden() == false) {
                attachmentMenu?.hide()
            }


            val attachmentData2 = BaseScreenFragment.getRecordService()
            if (attachmentData2.getRecordState() == RecordManager.State.RECORDING && recordTrigger == AttachmentMenu.MenuItemListener.CLICK) {
                resetRecording()
            }
        }

        if (attachmentMenu != null && !attachmentMenu!!.isHidden()) {
            if (BaseScreenFragment.getRecordService().getPlayerState() == RecordManager.State.IN_PLAY) {
                BaseScreenFragment.getRecordService().stopPlaying()
            }
        }

        val mainActivityRef = ConversationManager.getCallActivityRef()
        if (mainActivityRef?.get() != null) {
            mainActivityRef.get()!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
    }

    fun setAddContactVisible(isVisible: Boolean) {
        if (conversation?.isReadOnly() == true) {
            return
        } else if (isVisible) {
            if (optionsMenu?.findItem(MenuId.ADD_CONTACT_MENU_ID.ordinal) == null && optionsMenu != null) {
                val add = optionsMenu!!.add(0, MenuId.ADD_CONTACT_MENU_ID.ordinal, 0, getString(R.string.add_to_contacts))
                add?.setIcon(R.drawable.invite_btn)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        } else if (optionsMenu?.findItem(MenuId.ADD_CONTACT_MENU_ID.ordinal) != null) {
            optionsMenu?.removeItem(MenuId.ADD_CONTACT_MENU_ID.ordinal)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackClicked()
            }
            MenuId.CALL_MENU_ID.ordinal -> {
                if (PermissionHelper.checkPermission(activity, 1001, true, object : PermissionHelper.PermissionCallback {
                        override fun onResult(permissionShouldBeAsked: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                            if (isGranted) {
                                makeCall()
                            }
                        }
                    })) {
                    makeCall()
                }
            }
            MenuId.SHARED_MEDIA_MENU_ID.ordinal -> {
                val jids = arrayOf(conversation!!.getConversationJid())
                val intent = Intent(activity, SharedMediaActivity::class.java)
                intent.putExtra(Constants.CONVERSATION_JIDS, jids)
                startActivity(intent)
            }
            MenuId.ADD_CONTACT_MENU_ID.ordinal -> {

                if (PermissionHelper.checkPermission(activity, 1010, true, object : PermissionHelper.PermissionCallback {
                        override fun onResult(permissionShouldBeAsked: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                            if (isGranted) {
                                AbstractZangiActivity.startAddContactActivity(activity, conversation?.getPhoneNumber(), "")
                            }
                        }
                    })) {
                    AbstractZangiActivity.startAddContactActivity(activity, conversation?.getPhoneNumber(), "")
                }
            }
            MenuId.ARROW_UP_MENU_ID.ordinal -> arrowHandler?.moveUp()
            MenuId.ARROW_DOWN_MENU_ID.ordinal -> arrowHandler?.moveDown()
            MenuId.SEARCH_MENU_ID.ordinal -> {
                searchMode = true
                closeBottomPanels()
                if (searchBar == null) {
                    searchBar = SearchBarView(context!!)
                    searchBar!!.setSearchListener(this@ConversationFragment)
                }
                if (ConversationManager.getCallActivityRef() != null) {
                    searchBar!!.getSearchInput().enableInput(true)
                    searchBar!!.getSearchInput().setText("")
                    ConversationManager.showSearchView(searchBar!!.getContainer())
                }
                hideToolbarItems()
                showSearchToolbar()
                clearSelection()
                showKeyboard(searchBar?.getSearchInput())
            }
            else -> {
            }
        }
        return true
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class PanelAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    fun initAppBar() {
        appBar = AppBarLayout(context)
        appBar!!.id = R.id.conversation_appbar_id
        appBar!!.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBar!!.backgroundColor = resources.getColor(R.color.app_main_color)
        val topParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        appBar!!.layoutParams = topParams
        initToolBarContainer(appBar!!)
        conversationScreen!!.addView(appBar!!)
        // Content is placed below the app bar
        val params = conversationScreen!!.contentLayout!!.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.BELOW, R.id.conversation_appbar_id)
    }

    fun initToolBarContainer(appBarLayout: AppBarLayout) {
        bottomSearchContainer = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        bottomSearchContainer!!.layoutParams = params
        initToolBar()
        appBarLayout.addView(bottomSearchContainer!!)
    }

    fun initToolBar() {
        toolBar = ConversationToolBar(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBar!!.layoutParams = params
        toolBar!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        toolBar!!.setContentInsetsRelative(0, 0)
        toolBar!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        toolBar?.setDelegate(WeakReference(this))
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolBar)
        appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        if (conversation?.isGroup() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.GROUP, conversation?.getGroup()?.getMembers()?.size.toString() + " " + getString(R.string.members_lowercase_text))
        } else if (conversation?.isSystemMessage() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.SYSTEM_MESSAGE, -1)
        } else if (conversation!!.isPersonal()) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.PERSONAL, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TAB_FOR_INFO, -1)

        }

        bottomSearchContainer!!.addView(toolBar!!)
    }

    companion object

    interface VisibilityListener {
        fun onStateChanged(callEnable: Boolean)
    }

    enum class MessageMenuButton private constructor(private val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4);

        fun getValue(): Int {
            return value
        }
    }
}
