package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.graphics.Rect
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.text.Spannable
import android.text.SpannableString
import android.util.Pair
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.ItemsSource
import com.zalrebex.zangi.callbacks.MenuController
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.callbacks.ValueCallback
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.helpers.ConversationHelper
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.AttachmentMenu.ConversationOptions
import com.zalrebex.zangi.screens.AttachmentMenu.MenuItemListener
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
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.ViewUtils
import java.util.Calendar
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider, SelectionCallback, ConversationHelper.ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsFragment.ContactSelectionListener, GifsFragment.GifCallback, ChatScreenListener, InputHandler.Callback, ChatGalleryFragment.GallerySelectionListener, SearchToolbar.SearchListener {

    lateinit var bottomSheet: ConversationBottomSheet

    private var bottomSearchContainer: RelativeLayout? = null
    private var appBar: AppBarLayout? = null
    private val viewTag = "ConversationView"
    private val conversationId = "withoutMsgId"
    private var attachment: AttachmentType? = null
    private var isActive = false
    private var lastActivityTime = -1L
    private val hideMode = 1001
    private val chatButtonsSoundId = 1002
    private val closePanelSoundId = 1003
    private var chatSoundState = -1
    private var recordState = ConversationOptions.NONE
    private val fileRequestCode = 777
    private var refreshTimer: Timer? = null
    private var isKeyboardOpen = false
    var conversation: Conversation? = null
    private var keyboardAction: KeyboardAction? = null
    private var unreadCount = 0
    private var closed = true
    private var messageCount = 0
    private var lastScrollPosition: Long? = null
    private var bannerVisible = false
    private var lastClickTime: Long = 0
    private var emotionsVisible = false
    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    conversationScreen?.viewActionsContentView?.setSwipingEnabled(false)
                    switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                    bottomSheet.setKeyboardIsOpen(true)
                    v.isFocusableInTouchMode = true
                    v.requestFocus()
                }
                MotionEvent.ACTION_UP -> {
                    if (bottomSheet.gifState == ConversationBottomSheet.GifState.NONE) {
                        conversationScreen?.viewActionsContentView?.setSwipingEnabled(true)
                    }
                }
            }
            return false
        }
    }
    private val maxSwipeDistance = DimenUtils.dpToPx(30)

    private val minSwipeDistance = DimenUtils.dpToPx(20)

    private var messageService: MessageRepository? = null
    private var touchStartY = 0f
    private var touchStartX = 0f

    private var loadingAnimation: LottieAnimationView? = null
    private var inputMode = MessageFilter.MESSAGE
    private var isTransitioning = false
    private var isRtl: Boolean = false
    private var draftSpan: Spannable = SpannableString("From: ")
    private var pendingSpan: Spannable? = null
    private var stringPair: Pair<String, String>? = null
    private var attachmentMenu: AttachmentMenu? = null
    private var isCancelRight = false
    private var removeClicked = false
    private var emojiVisible = false

    private var wakeLock: PowerManager.WakeLock? = null

    private var isActivityVisible = false
    private var pendingRecordStart = false
    private var micState = -1
    private var contactsController: ContactsFragment? = null
    private var optionsMenu: Menu? = null
    private var menuItem: MenuItem? = null
    private var addContactMenuItem: MenuItem? = null
    private var groupMembersLoaded = true
    private var isSearchMode: Boolean = false
    private var lastSearchId: Long? = null
    private var recordTrigger = MenuItemListener.NONE
    private var currentFragment: Fragment? = null
    private var contactsAdapter: FilterableContactsAdapter? = null

    private var fromEmptyActivity = false
    private lateinit var conversationAdapter: ConversationAdapter

    private var searchBar: SearchToolbar? = null

    private var toolBar: ConversationToolBar? = null

    var conversationScreen: ConversationScreen? = null
    private var anchorView: View? = null
    private var arrowHandler: SmsActionListener? = null
    private var chatSession: MenuController? = null
    private var conversationHelper: ConversationHelper? = null

    private var extendedBar: ExtendedBar? = null

    private var adapterInitialized = false

    private var hideTimer: CountDownTimer? = null

    private var closeOnHide: Boolean = false
    private var actionListener: ItemsSource? = null

    private var broadcastReceiver: BroadcastReceiver? = null

    private var gifStateReceiver: BroadcastReceiver? = null
    private var animator: ObjectAnimator? = null
    private var callReceiver: BroadcastReceiver? = null

    interface VisibilityListener {
        fun onStateChanged(state: Boolean)
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }


    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    private enum class PanelAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4)
    }

    companion object

    private val clickCallback = object : ValueCallback {
        override fun onValue(o: Any) {
            handleSelection(o)
            Logger.debug(logTag, "ClickCallBacksObj = $o")
        }
    }

    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (!isAdded) return
            val titleBarRect = Rect()
            conversationScreen?.getWindowVisibleDisplayFrame(titleBarRect)
            if (activity == null) return
            // visible height difference minus the system bars gives the soft keyboard height
            val heightDiff = conversationScreen!!.rootView.height - titleBarRect.bottom - getKeyboardHeight(activity!!.windowManager)
            if (heightDiff >= DimenUtils.dpToPx(150)) {
                closed = true
                if (heightDiff != unreadCount) {
                    unreadCount = heightDiff
                    setBottomViewHeight(unreadCount)
                    Logger.debug(logTag, "KEYBOARD HEIGHT = $heightDiff")
                }
            }

            if ((heightDiff == 0 && closed)) {
                if (attachment == AttachmentType.KEYBOARD) {
                    switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
                }
                unregisterLayoutListener()
            }
        }
    }

    private val uiHandler = UiHandler(Looper.getMainLooper())

    private val keyListener = View.OnKeyListener { v, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return@OnKeyListener true
        }
        return@OnKeyListener false
    }

    private val hideSearchHandler = Handler()
    private val hideSearchRunnable = Runnable {
        conversationScreen?.searchLayout?.animate()?.setDuration(100)?.translationY(0F)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (adapterInitialized) {
                    conversationScreen?.searchLayout?.visibility = View.GONE
                    conversationScreen?.contactFilterListView?.visibility = View.GONE
                }
            }
        })
    }

    private val showSearchHandler = Handler()
    private val showSearchRunnable = Runnable {
        conversationScreen?.searchLayout?.clearAnimation()
        conversationScreen?.searchLayout?.animate()?.cancel()
        if (conversation != null && conversation!!.isGroup()) {
            conversationScreen?.searchByContactLayout?.visibility = View.VISIBLE
        } else {
            conversationScreen?.searchByContactLayout?.visibility = View.GONE
        }
        micState = ViewUtils.getActionBarHeight(context)
        conversationScreen?.searchLayout?.visibility = View.VISIBLE
        conversationScreen?.searchLayout?.animate()?.setDuration(150)?.translationY(micState.toFloat())?.setListener(null)
    }

    private var pendingRecordPath: String = ""
    private val bottomPadding = 3

    private val dateListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, view.year)
        calendar.set(Calendar.MONTH, view.month)
        calendar.set(Calendar.DAY_OF_MONTH, view.dayOfMonth)
        lastSearchId = calendar.timeInMillis
        if (arrowHandler != null) {
            arrowHandler!!.onSend(lastSearchId.toString(), true, inputMode)
        }
    }

    private val cancelListener = DialogInterface.OnCancelListener { dialog -> inputMode = MessageFilter.MESSAGE }
    private val showListener = DialogInterface.OnShowListener {
        ZangiMainApplication.getMainHandler().postDelayed(object : Runnable {
            override fun run() {
                showKeyboard(searchBar?.getSearchField())
            }
        }, 300)
    }

}
