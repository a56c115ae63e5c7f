package com.zalrebex.zangi.screens.sms

import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.text.Spannable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.ZangiSignalingService
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.events.ConversationListFragment
import com.zalrebex.zangi.callbacks.ItemsSource
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsScreen
import com.zalrebex.zangi.screens.gifs.GifsScreen
import com.zalrebex.zangi.screens.sms.gallery.GalleryScreen
import com.zalrebex.zangi.screens.widget.SearchBar
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl.VoiceState
import com.simusamobi.voip.R
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener,
        StateProvider, SelectionCallback, ConversationListFragment.ScrollListener,
        ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsScreen.ContactSelectionListener,
        GifsScreen.GifCallback, ChatScreenListener, InputHandler.Callback, GalleryScreen.GallerySelectionListener,
        SearchBar.SearchListener {

    lateinit var bottomSheet: ConversationBottomSheet

    private var searchPending = false

    var conversationScreen: ConversationScreen? = null

    private var actionListener: ItemsSource? = null

    private lateinit var conversationAdapter: ConversationAdapter

    private var conversation: Conversation? = null

    private var isRtl = false

    private var groupMembersLoaded = false

    private var appBar: AppBarLayout? = null

    private var lastScrollPosition: Long? = null

    private var menuItem: MenuItem? = null

    private var isResumed: Boolean = false

    private var emotionsVisible = false

    private var emojiVisible = false

    private var closeOnHide = false

    private val minSwipeDistance: Float = 0.toFloat()

    private val maxSwipeDistance: Float = 0.toFloat()

    private var touchStartX: Float = 0.toFloat()

    private var touchStartY: Float = 0.toFloat()

    private var toolBar: ConversationToolBar? = null

    private var listFragment: ConversationListFragment? = null

    private var refreshTimer: Timer? = null

    private var handler: Handler? = null

    private var keyboardAction: KeyboardAction? = null

    private var draftSpan: Spannable? = null

    private lateinit var touchListener: View.OnTouchListener

    private val logTag = ConversationFragment::class.java.simpleName

    private var closed = false

    private var lastActivityTime: Long = 0

    // Number of rows before the end of the list within which the list counts as scrolled to the bottom
    private val bottomPadding: Int = 1

    private val isSendEnabled: Boolean
        get() = true

    private fun setupScrollListener() {
        if (listFragment?.listView == null) return
        listFragment!!.listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                conversationAdapter.scrollStete = scrollState
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val isScrolledToEnd = firstVisibleItem + visibleItemCount > totalItemCount - bottomPadding
                if (isScrolledToEnd) {
                    conversationScreen?.scrollButton?.visibility = View.GONE
                    keyboardIsOpen = false

                } else if (firstVisibleItem + visibleItemCount <= totalItemCount - bottomPadding) {
                    keyboardIsOpen = true

                    if (getRecordService().recordState != VoiceState.RECORDING) {
                        conversationScreen?.scrollButton?.visibility = View.VISIBLE
                    }
                }

                if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && conversationAdapter.count > firstVisibleItem) {
                    val message = conversationAdapter.getItem(firstVisibleItem)
                    val tempdate = DateTimeUtils.formatRelativeDate(message.time!!)
                    if (dateLabel != tempdate) {
                        conversationScreen?.dateFooterView?.let {
                            conversationScreen?.dateFooterView?.text = tempdate
                            conversationScreen?.dateFooterView!!.visibility = if (dateLabel.isEmpty()) View.GONE else View.VISIBLE
                            searchQuery = tempdate
                        }
                    }
                } else if (firstVisibleItem == 0) {
                    conversationScreen?.dateFooterView?.let {
                        it.visibility = View.INVISIBLE
                        it.text = ""
                        searchQuery = ""
                    }
                }
            }
        })
    }

    fun setGifsAnimating(start: Boolean) {
        try {
            val firstVisibleIndex = listFragment?.listView?.firstVisiblePosition!!
            for (i in conversationAdapter.count - 1 downTo 0) {
                val item = conversationAdapter.getItem(i)
                if (item.isGif) {
                    val view = listFragment!!.listView.getChildAt(i - firstVisibleIndex) ?: continue
                    if (conversationAdapter.getItem(i).isIncoming) {
                        if (start) {
                            (view.tag as ConversationAdapter.ImageIncomingViewHolder).startAnimation()
                        } else {
                            (view.tag as ConversationAdapter.ImageIncomingViewHolder).stopAnimation()
                        }
                    } else {
                        if (start) {
                            (view.tag as ConversationAdapter.ImageOutgoingViewHolder).startAnimation()
                        } else {
                            (view.tag as ConversationAdapter.ImageOutgoingViewHolder).stopAnimation()
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    fun updateMessage(msg: ZangiMessage) {
        conversationAdapter.updateItem(msg)
        Logger.d(logTag, "!!!!!Update Message ${msg.toJson()}")
    }

    private fun replaceMessage(oldMessageId: String, msg: ZangiMessage) {
        markConversationRead()
        conversationAdapter.replaceMessage(oldMessageId, msg)
        Logger.d(logTag, "!!!!!Replace Message ")
    }

    private fun setupFocusListener() {
        bottomSheet.messageInput!!.setOnTouchListener(touchListener)
        if (conversation != null && conversation!!.groupUid != null) return
        bottomSheet.messageInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus && isBottomViewVisible) {
                    hideBottomViewOnFocus()
                    bottomSheet.messageInput!!.onFocusChangeListener = null
                }
            }
        }
    }

    override fun buttonsClick(buttonId: Int) {
        if (buttonId == 0) {
            conversationAdapter.onMenuCloseButtonClick()
        } else if (buttonId == MessageMenuButton.COPY_BUTTON.value) {
            conversationAdapter.onMenuCopyButtonClick()
        } else if (buttonId == MessageMenuButton.INFO_BUTTON.value) {
            conversationAdapter.onMenuInfoButtonClick()
        } else if (buttonId == MessageMenuButton.FORWARD_BUTTON.value) {
            conversationAdapter.onMenuForwardButtonClick()
            bottomSheet.editedMessage = null
        } else if (buttonId == MessageMenuButton.DELETE_BUTTON.value) {
            conversationAdapter.onMenuDeleteButtonClick()
        }
    }

    fun showInfoButton(show: Boolean) {
        if (appBar == null) return
        selectionBar.isShowInfoOrCopyButton(show, MessageMenuButton.INFO_BUTTON.value)
    }

    fun showCopyButton(show: Boolean) {
        if (appBar == null) return
        selectionBar.isShowInfoOrCopyButton(show, MessageMenuButton.COPY_BUTTON.value)
    }

    override fun onStatusChanged(status: ConversationToolBar.OnlineStatus?, time: Any?) {
        if (status == null || time == null) return
        toolBar?.setOnlineStatus(status, time)
    }

    override fun updateTitle(title: String?) {
        if (title != null && title.isNotEmpty() && context != null) {
            toolBar?.setConversationTitle(title)
            toolBar?.titleView?.visibility = View.VISIBLE
            isRtl = context!!.resources.getBoolean(R.bool.is_rtl)
            if (Build.VERSION.SDK_INT >= 17) {
                toolBar?.titleView?.setGravity(if (isRtl) Gravity.END else Gravity.START)
            } else {
                toolBar?.titleView?.setGravity(if (isRtl) Gravity.END else Gravity.START)
            }
        } else {
            toolBar?.titleView?.visibility = View.GONE
        }
    }

    fun clearPendingScroll() {
        if (lastScrollPosition != null) {
            listFragment?.setPendingId(lastScrollPosition!!)
            listFragment?.scrollToMessage(lastScrollPosition!!)
            lastScrollPosition = null
        }
    }

    fun handleBack() {
        if (!closeSearchBar() && !closeKeyboardOrPanel()) {
            val signalingService = ZangiSignalingService.getInstance()
            if (!signalingService.isSpeakerOn) {
                updateBadge()
            }
            removeContactsTab()
            activity?.onBackPressed()
            activity?.invalidateOptionsMenu()
        }
    }

    fun closeKeyboardOrPanel(): Boolean {
        val r = Rect()
        conversationScreen?.getWindowVisibleDisplayFrame(r)
        if (closeOnHide) {
            togglePanel()
            hideKeyboard(bottomSheet.messageInput)
            bottomSheet.messageInput?.clearFocus()
            bottomSheet.keyboardIsOpen = false
            return true
        } else {
            if (bottomSheet.keyboardIsOpen) {
                hideKeyboard(bottomSheet.messageInput)
                bottomSheet.messageInput?.clearFocus()
                bottomSheet.keyboardIsOpen = false
                return true
            } else {
                if (isBottomViewVisible) {
                    hideBottomView()
                    bottomSheet.messageInput?.clearFocus()
                    bottomSheet.keyboardIsOpen = false
                    return true
                }
            }
        }
        return false
    }

    fun isTopOfBackStack(): Boolean {
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            val fragmentManager = fragmentActivity.supportFragmentManager
            if (fragmentManager != null) {
                val last = fragmentManager
                        .getBackStackEntryAt(fragmentManager.backStackEntryCount - 1)
                return fragmentManager.findFragmentByTag(last.name) == this && this.isResumed
            }
        }
        return false
    }

    override fun onChatCleared() {
        if (conversation != null && conversation!!.groupInfo != null && conversation!!.groupInfo!!.members != null) {
            if (conversation!!.groupInfo!!.members.contains(GroupChatMember(username, GroupChatMember.GroupMemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    override fun onMessageFailed(message: ZangiMessage) {
        if (activity != null) {
            activity!!.runOnUiThread { updateMessage(message) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopPurgeTimer()
        unregisterConnectivityReceiver()

    }

    override fun onListScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    override fun setTouchHandleActive(active: Boolean) {}

    override fun onMenuAnimationEnd() {}

    interface VisibilityListener {
        fun onStateChanged(isOpen: Boolean)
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

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class MessageMenuButton constructor(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    companion object
}
