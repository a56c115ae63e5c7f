/*
 * Runs a single chat screen. It builds the bottom input sheet, the conversation screen and an app
 * bar with a toolbar in code, then loads stored messages into a ConversationAdapter that a child
 * MessageListFragment hosts. Events from the messaging service reach it through the
 * ConversationPresenter held in messageService and are posted onto the UI thread as adapter or
 * toolbar updates. Input from the bottom sheet goes through switchPanel, which swaps the emoji,
 * gallery and voice child fragments and animates the panel container, and through performAction,
 * which picks the text, forward, file, emoticon or location sender by an integer type. Voice
 * recording is a small state machine in recordState (NONE, LOCK, PROCESS), driven by the mic
 * group's touch callbacks, a CountDownTimer and the shared record service. onCreateView must run
 * before any other callback, because bottomSheet and conversationAdapter are lateinit and are
 * assigned only there.
 */
package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.OpenableColumns
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Pair
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.airbnb.lottie.LottieAnimationView
import com.simusamobi.voip.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.AvatarManager.ChatNavigation
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.IndexCallback
import com.zalrebex.zangi.callbacks.ItemsSource
import com.zalrebex.zangi.callbacks.MenuController
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.callbacks.ValueCallback
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.enums.ContactType
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.services.Refreshable as ServiceCallback
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl as ServiceMethod
import com.zalrebex.zangi.core.services.impl.ZangiHttpService as ZangiHTTPServices
import com.zalrebex.zangi.core.services.impl.RegistrationService as ZangiSignalingService
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.signal.SignalConnection
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.contacts.ContactsMultiSelectFragment
import com.zalrebex.zangi.types.ContactMenuAction
import com.zalrebex.zangi.core.util.ContactsHelper
import com.zalrebex.zangi.core.util.HasType
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.util.StringUtils
import com.zalrebex.zangi.events.MessageListFragment
import com.zalrebex.zangi.events.MessageListFragment as ConversationHelper
import com.zalrebex.zangi.items.HtmlImageGetter
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl.VoiceState
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.AttachmentMenu.ConversationOptions
import com.zalrebex.zangi.screens.AttachmentMenu.MenuItemListener
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.CallTypeDialog
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifActions
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.core.util.video.VideoCompressor as VideoConverter
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.FileMessageUtils
import com.zalrebex.zangi.utils.ViewUtils
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Calendar
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.backgroundColor

/**
 * Implements many listener interfaces so that the bottom sheet, toolbar, conversation screen, list
 * fragment, gallery, GIF screens, voice recorder and search toolbar can all call back into this
 * one object. Most of those callbacks end in switchPanel, performAction, a ConversationAdapter
 * update or a toolbar status change.
 */
@Suppress("unused")
class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider, SelectionCallback, MessageListFragment.ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsFragment.ContactSelectionListener, GifsFragment.GifCallback, ChatScreenListener, VoiceRecordFragment.VoiceRecordListener, ChatGalleryFragment.GallerySelectionListener, SearchToolbar.SearchListener {

    /**
     * Assigned in initBottomSheet only when a context is present. Reading it earlier, or after
     * that method found no context, throws UninitializedPropertyAccessException, so every method
     * that touches the input sheet depends on onCreateView having run.
     */
    lateinit var bottomSheet: ConversationBottomSheet

    /**
     * RelativeLayout inside the app bar that holds the toolbar, the selection bar from
     * getSelectionBar and any view given to attachSearchView. It stays null when initAppBar is
     * skipped during forwarding, so those methods must not run in that case.
     */
    private var bottomSearchContainer: RelativeLayout? = null
    private var appBar: AppBarLayout? = null
    private val viewTag = "ConversationView"
    /**
     * Fixed id under which the record service plays and seeks the unsent voice preview.
     * updatePlayVoiceIcon compares it with the service's playingPath to tell whether the clip now
     * playing is this screen's preview.
     */
    private val conversationId = "withoutMsgId"
    /**
     * Panel most recently chosen by switchPanel. Each later call compares the requested panel with
     * it to decide between showing, swapping and hiding. It is null until the first switch.
     */
    private var attachment: AttachmentType? = null
    /**
     * Set to true in onResume. sendMessageFromInput saves the draft only while this is true, so a
     * draft is not written before the first resume.
     */
    private var isActive = false
    /**
     * Id of the search result now highlighted, written only through setSearchedMessageId; -1
     * clears the highlight in the adapter.
     */
    private var lastActivityTime = -1L
    /**
     * Used as a sound id, not a mode. playPanelSound plays open_panel for this value, chat_buttons
     * for chatButtonsSoundId and close_panel for closePanelSoundId.
     */
    private val hideMode = 1001
    private val chatButtonsSoundId = 1002
    private val closePanelSoundId = 1003
    private var chatSoundState = -1
    /**
     * Stage of the current voice recording, written only by setRecordState (also through the
     * option property). LOCK means the mic was slid to the lock, PROCESS means the clip is stopped
     * and shown as a preview, and NONE means idle.
     */
    private var recordState = ConversationOptions.NONE
    /**
     * Request code of the document picker started by switchPanel for FILE_TRANSFER.
     * onActivityResult handles only results that carry this code.
     */
    private val fileRequestCode = 777
    /**
     * Created in each onResume to run refreshOnResume after 600 ms, and cancelled and cleared by
     * stopPurgeTimer in onDestroy. showConversation and refreshOnResume also treat a non-null
     * value as a condition before showing the add-contact item.
     */
    private var refreshTimer: Timer? = null
    /**
     * Set by the list scroll listener: true while the list is scrolled away from its last rows,
     * false near the end. needShowScrollButton returns it, and it also decides whether the scroll
     * button comes back when recording stops.
     */
    private var isKeyboardOpen = false
/**
 * The JvmName annotations rename the property accessors on the JVM, so they do not clash with the
 * explicit getConversation() function declared below.
 */
@get:JvmName("getConversationValue")
@set:JvmName("setConversationValue")
    var conversation: Conversation? = null
    /**
     * Chosen by togglePanel, toggleGifPanel and hideBottomView, then read on the next togglePanel
     * call while closeOnHide is true. CLOSE opens the gallery panel there.
     */
    private var keyboardAction: KeyboardAction? = null
    /**
     * Holds the last soft-keyboard height in pixels measured by layoutListener.
     * setBottomViewHeight applies it to the panel container, and onStop saves it to preferences.
     */
    private var unreadCount = 0
    /**
     * Cleared when the layout listener is registered for the keyboard and in
     * closeBottomSheetWithNoAnim, and set once a keyboard-sized inset is measured. layoutListener
     * unregisters itself only after a zero height is measured while this is true, so the zero
     * reading taken before the keyboard appears is ignored.
     */
    private var closed = true
    private var messageCount = 0
    /**
     * Message timestamp handed over by ConversationManager. fetchRecentMessages passes it to
     * getMessages as the anchor, and clearPendingScroll scrolls to it once and then clears it.
     */
    private var lastScrollPosition: Long? = null
    /**
     * Copied from ConversationManager.callActive at creation. When false, removeContactsTab also
     * starts a profile load for the conversation's number.
     */
    private var bannerVisible = false
    /**
     * Time of the last accepted title click from SystemClock.elapsedRealtime. onTitleClick ignores
     * clicks that come less than 1000 ms later.
     */
    private var lastClickTime: Long = 0
    /**
     * True while the message-action dialog from showMessageActions is open, which blocks a second
     * dialog. The dialog's dismiss listener sets it back to false.
     */
    private var emotionsVisible = false
    /**
     * Attached to the message input. A touch-down disables the swipe container, opens the keyboard
     * panel and takes focus; a touch-up re-enables swiping only while no GIF state is active. It
     * returns false so the EditText still handles the touch itself, for example to place the
     * cursor.
     */
    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(v: View, ev: MotionEvent): Boolean {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    conversationScreen?.viewActionsContentView?.setSwipingEnabled(false)
                    switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                    bottomSheet.keyboardIsOpen = true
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
    /**
     * A swipe-to-close drag is cancelled once its vertical travel passes this distance in either
     * direction.
     */
    private val maxSwipeDistance = DimenUtils.dpToPx(30)

    /**
     * Horizontal travel to the right that starts a swipe-to-close drag in onListTouch.
     */
    private val minSwipeDistance = DimenUtils.dpToPx(20)

    /**
     * The ConversationPresenter created in onCreateView and registered as the messaging service's
     * listener; onResume registers it again. It is null before onCreateView, and several methods
     * use it with !! or ?. on that basis.
     */
    private var messageService: MessageRepository? = null
    /**
     * Raw coordinates where the current drag began. onListTouch resets them to 0 on release.
     */
    private var touchStartY = 0f
    private var touchStartX = 0f

    /**
     * Lottie view for the recording lock icon, fetched and configured lazily by initLockView.
     */
    private var loadingAnimation: LottieAnimationView? = null
    /**
     * Search mode: MESSAGE searches text, CONTACTS filters by sender through contactsAdapter, and
     * DATE jumps to a day chosen in the date picker. The cancel listener, onNotFound,
     * closeSearchBar and an emptied query all reset it to MESSAGE.
     */
    private var inputMode = MessageFilter.MESSAGE
    private var isTransitioning = false
    private var isRtl: Boolean = false
    /**
     * Prefix put in front of a selected contact or date in the search field. initSearch colours it
     * white and appends pendingSpan after it.
     */
    private var draftSpan: Spannable = SpannableString("From: ")
    /**
     * Contact name or number, or the formatted date, appended after draftSpan when a CONTACTS or
     * DATE search returns.
     */
    private var pendingSpan: Spannable? = null
    private var stringPair: Pair<String, String>? = null
    private var attachmentMenu: AttachmentMenu? = null
    /**
     * Setting read in loadSettings (default false). It is passed to the bottom sheet and screen
     * and decides on which side updateCancelButton draws the slide-to-cancel arrow.
     */
    private var isCancelRight = false
    private var removeClicked = false
    private var emojiVisible = false

    /**
     * Dim-screen wake lock held while recording. acquireWakeLock creates it when a recording
     * starts; releaseWakeLock frees it from lockAction, resetRecording and onGifPanelShown.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    private var isActivityVisible = false
    private var pendingRecordStart = false
    /**
     * Holds the action bar height read in showSearchRunnable, used as the distance the search
     * layout slides down.
     */
    private var micState = -1
    /**
     * Contacts list shown instead of the conversation background while a new conversation has no
     * recipient yet. removeContactsTab releases and clears it.
     */
    private var contactsController: ContactsFragment? = null
    /**
     * Menu captured in onPrepareOptionsMenu. setAddContactVisible does nothing until it is set.
     */
    private var optionsMenu: Menu? = null
    private var menuItem: MenuItem? = null
    private var addContactMenuItem: MenuItem? = null
    private var groupMembersLoaded = true
    /**
     * True while a horizontal swipe-to-close drag is in progress in onListTouch. It switches the
     * move handler between waiting for the drag to start and moving the screen.
     */
    private var isSearchMode: Boolean = false
    /**
     * Milliseconds of the day picked in the date dialog, sent as the DATE query and formatted back
     * into the search label.
     */
    private var lastSearchId: Long? = null
    /**
     * How the current recording was triggered. With CLICK, onRecordStateChanged runs the record
     * timer and onPause discards a recording in progress.
     */
    private var recordTrigger = MenuItemListener.NONE
    /**
     * Child panel fragment last shown by switchPanel. It is hidden in the next transaction before
     * another one is shown.
     */
    private var currentFragment: Fragment? = null
    private var contactsAdapter: FilterableContactsAdapter? = null

    /**
     * Set when the host activity is an EmptyActivity. onListTouch then ignores touches, so
     * swipe-to-close is off.
     */
    private var fromEmptyActivity = false
    /**
     * Assigned in setupConversationAdapter during onCreateView. Every list update in this class
     * goes through it, so none may run before that.
     */
    private lateinit var conversationAdapter: ConversationAdapter

    /**
     * Created on the first SEARCH menu selection and reused after that.
     */
    private var searchBar: SearchToolbar? = null

    private var toolBar: ConversationToolBar? = null

@get:JvmName("getConversationScreenValue")
@set:JvmName("setConversationScreenValue")
    var conversationScreen: ConversationScreen? = null
    private var anchorView: View? = null
    /**
     * Search engine built in initSearch for the current conversation. onSend runs a query;
     * onDismiss and onAttach step to the neighbouring result, with the two directions swapped in
     * DATE mode by onSearchUpClicked and onSearchDownClicked.
     */
    private var arrowHandler: SmsActionListener? = null
    /**
     * MenuController built in initPlaybackController and passed to attachmentMenu.attach. Its
     * callbacks set recordTrigger, start the preview and refresh play icons.
     */
    private var chatSession: MenuController? = null
    private var conversationHelper: ConversationHelper? = null

    private var extendedBar: ExtendedBar? = null

    private var adapterInitialized = false

    /**
     * CountDownTimer behind the recording clock and the amplitude meter. stopRecordTimer,
     * resetRecording and hideVisualizer cancel and clear it.
     */
    private var hideTimer: CountDownTimer? = null

    /**
     * Flipped by each togglePanel call that does something. While true, hideBottomView and
     * closeKeyboardOrPanel route through togglePanel instead of hiding directly.
     */
    private var closeOnHide: Boolean = false

    /**
     * Receivers registered in registerReceivers and unregistered in onDestroy. animator below is
     * the repeating mic pulse from startMicPulse.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    private var gifStateReceiver: BroadcastReceiver? = null
    private var animator: ObjectAnimator? = null
    private var callReceiver: BroadcastReceiver? = null

    interface VisibilityListener {
        fun onStateChanged(state: Boolean)
    }

    /**
     * Read by togglePanel while closeOnHide is true: OPEN_KEYBOARD shows the keyboard,
     * OPEN_EMOTIONS shows the emoji panel, and CLOSE switches to the gallery panel.
     */
    enum class KeyboardAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    /**
     * switchPanel uses each entry's name as the child fragment tag, so renaming an entry changes
     * the tag the panel is looked up by.
     */
    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    /**
     * Ordinals serve as menu item ids in onPrepareOptionsMenu, setAddContactVisible and
     * onOptionsItemSelected, so reordering the entries changes the ids.
     */
    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    /**
     * Computed by switchPanel and carried out by animatePanel. NONE returns there at once and
     * DO_NOTHING reaches the else branch, so neither animates.
     */
    private enum class PanelAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    /**
     * value is the button id given to ExtendedBar and matched in buttonsClick, where 0 means
     * close. Button order comes from the insertion order in getSelectionBar, not from this
     * declaration order.
     */
    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4)
    }

    /**
     * MAX_RECORD is the length of the recording CountDownTimer; onTick shows MAX_RECORD minus the
     * time remaining, so with 7,195,000 ms left the clock shows 5,000 ms. onActivityResult rejects
     * picked files whose size is FILE_SIZE (314,572,800 bytes) or more.
     */
    companion object {
        // Two hours, in milliseconds
        private const val MAX_RECORD: Long = 2 * 60 * 60 * 1000
        const val FILE_SIZE = 300 * 1024 * 1024 // number of bytes in 300MB
    }

    /**
     * Given to the contacts tab. handleSelection treats a String value as a typed number to open
     * and a Long as a contact id; any other value is ignored.
     */
    private val clickCallback = object : ValueCallback {
        override fun onValue(o: Any) {
            handleSelection(o)
            Logger.debug(logTag, "ClickCallBacksObj = $o")
        }
    }

    /**
     * Registered by registerLayoutListener while the keyboard is expected. It measures the
     * keyboard on every layout pass and removes itself once the keyboard has gone.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // A layout pass can come after the fragment is detached or the activity is gone; both
            // guards stop it before activity!! is reached.
            if (!isAdded) return
            val titleBarRect = Rect()
            conversationScreen?.getWindowVisibleDisplayFrame(titleBarRect)
            if (activity == null) return
            // visible height difference minus the system bars gives the soft keyboard height
            val heightDiff = conversationScreen!!.rootView.height - titleBarRect.bottom - getKeyboardHeight(activity!!.windowManager)
            // Example: root height 2200, visible frame bottom 1300 and 100 px of system bars give
            // 800 px. Anything of 150 dp or more counts as a keyboard, and smaller insets are
            // ignored.
            if (heightDiff >= DimenUtils.dpToPx(150)) {
                closed = true
                // The panel container is resized only when the measured height changes, so
                // repeated layout passes do not trigger more layouts.
                if (heightDiff != unreadCount) {
                    unreadCount = heightDiff
                    setBottomViewHeight(unreadCount)
                    Logger.debug(logTag, "KEYBOARD HEIGHT = $heightDiff")
                }
            }

            // A zero height after a keyboard was measured means the keyboard closed. An open
            // keyboard panel is then hidden, and unregisterLayoutListener also sets keyboardIsOpen
            // to false.
            if ((heightDiff == 0 && closed)) {
                if (attachment == AttachmentType.KEYBOARD) {
                    switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
                }
                unregisterLayoutListener()
            }
        }
    }

    /**
     * Main-looper handler used by code on pool threads (recording start and stop, playback
     * controller) to post UI work.
     */
    private val uiHandler = UiHandler(Looper.getMainLooper())

    /**
     * Back key presses on the conversation screen go to handleBack and are reported as consumed;
     * other keys pass through.
     */
    private val keyListener = View.OnKeyListener { v, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack()
            return@OnKeyListener true
        }
        return@OnKeyListener false
    }

    private val hideSearchHandler = Handler()
    /**
     * Slides the search layout back to translationY 0 in 100 ms. At the end it hides the layout
     * and the contact filter list only if adapterInitialized, which setSearchActive sets, is true
     * at that moment.
     */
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
    /**
     * Drops any running animation, shows the by-contact search row only for group chats, then
     * slides the search layout down by the action bar height in 150 ms. postSearchRunnable
     * schedules it through the aliases handler2 and hideSearchRunnable2.
     */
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
    // Number of rows before the end of the list within which the list counts as scrolled to the bottom
    private val bottomPadding = 3

    /**
     * Reads the picker's own year, month and day. Calendar.getInstance starts at the current
     * moment, so the result is that day at the current time of day. The value is sent to the
     * search as a string in DATE mode.
     */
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

    /**
     * Cancelling the date dialog returns the search to plain text mode.
     */
    private val cancelListener = DialogInterface.OnCancelListener { dialog -> inputMode = MessageFilter.MESSAGE }
    /**
     * 300 ms after the date dialog appears, the keyboard is shown again for the search field.
     */
    private val showListener = DialogInterface.OnShowListener {
        ZangiMainApplication.getMainHandler().postDelayed(object : Runnable {
            override fun run() {
                showKeyboard(searchBar?.getSearchText())
            }
        }, 300)
    }

    val logTag: String = "ConversationFragment ==>"
    private var pendingText: Spannable? = null
    private var attachmentType: AttachmentType? = null
    private var listFragment: MessageListFragment? = null

    private var highlightPair: Pair<String, String>? = null
    /**
     * Same Runnable object as showSearchRunnable; postSearchRunnable removes and re-posts it under
     * this name.
     */
    private val hideSearchRunnable2: Runnable = showSearchRunnable

    fun getConversationScreen(): ConversationScreen? = conversationScreen

    fun  getConversation(): Conversation? = conversation

    fun getToolBar(): ConversationToolBar? = toolBar

    /**
     * Fetches the Lottie view from the screen on first use, loads the lock animation into it and
     * hands it to the mic group; later calls return the cached view. If the screen is still null
     * it returns null and tries again on the next call.
     */
    private fun initLockView(): LottieAnimationView? {
        if (loadingAnimation == null) {
            loadingAnimation = conversationScreen?.getLottieAnimationView()

            loadingAnimation?.setAnimation(R.raw.lock)

            bottomSheet.fantasticGroup.setLockView(loadingAnimation)
        }

        return loadingAnimation
    }

    /**
     * Example: count 3 shows the selection bar, fades it in only if the toolbar was still visible
     * (the move from 0 to a selection), hides the toolbar and turns the status bar grey; count 0
     * reverses this. Without an app bar only the count is stored.
     */
    fun setSelectedCount(count: Int) {
        messageCount = count
        if (appBar == null) {
            return
        }
        if (messageCount > 0) {
            getSelectionBar().show()

            if (toolBar != null && toolBar!!.visibility == View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
                getSelectionBar().startAnimation(animation)
            }
            toolBar?.visibility = View.GONE
            setStatusBarColor(R.color.status_bar_gray_color)
        } else {
            getSelectionBar().hide()
            toolBar?.visibility = View.VISIBLE
            setStatusBarColor(R.color.status_bar_color)
        }
        getSelectionBar().setCount(messageCount.toString())
    }

    /**
     * The status bar colour can only be set from API 21; earlier versions keep the theme colour.
     */
    private fun setStatusBarColor(colorRes: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity?.window ?: return
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(window.context, colorRes)
        }
    }

    /**
     * Built lazily on first use and added to bottomSearchContainer next to the toolbar. The
     * LinkedHashMap keeps insertion order, so the buttons appear as delete, copy, info, forward.
     */
    private fun getSelectionBar(): ExtendedBar {
        if (extendedBar == null) {
            val itemIds = LinkedHashMap<Int, Int>()
            itemIds[MessageMenuButton.DELETE_BUTTON.value] = R.drawable.ic_action_delete
            itemIds[MessageMenuButton.COPY_BUTTON.value] = R.drawable.ic_action_copy
            itemIds[MessageMenuButton.INFO_BUTTON.value] = R.drawable.ic_action_info
            itemIds[MessageMenuButton.FORWARD_BUTTON.value] = R.drawable.ic_action_forward
            extendedBar = ExtendedBar(activity!!, itemIds)
            extendedBar!!.delegate = this
            bottomSearchContainer!!.addView(extendedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val layoutParams = extendedBar!!.layoutParams as RelativeLayout.LayoutParams
                extendedBar!!.layoutParams = layoutParams
            }
        }
        return extendedBar!!
    }

    /**
     * Keeps the field and the adapter's highlighted id in step; -1 removes the highlight.
     */
    private fun setSearchedMessageId(id: Long) {
        lastActivityTime = id
        conversationAdapter.currentSearchedMessageId = lastActivityTime
    }

    /**
     * Returns the real display height minus the usable height, which is the space taken by system
     * bars outside the app window. Example: real 2340 and usable 2214 give 126. On API 17 and
     * lower it returns 0.
     */
    private fun getKeyboardHeight(windowManager: WindowManager): Int {
        var keyboardHeight = 0
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val display = windowManager.defaultDisplay
            val realDisplayMetrics = DisplayMetrics()
            display.getRealMetrics(realDisplayMetrics)

            val realHeight = realDisplayMetrics.heightPixels

            val displayMetrics = DisplayMetrics()
            display.getMetrics(displayMetrics)

            val displayHeight = displayMetrics.heightPixels

            keyboardHeight = realHeight - displayHeight
        }
        return keyboardHeight
    }

    /**
     * The order of the setup calls matters. The settings are read before the bottom sheet is built
     * because it takes isCancelRight. The sheet exists before the screen that receives it. The
     * presenter is in place before initializeComponents, whose markAsRead uses messageService!!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.d(logTag, "onCreateView!!!!!")

        // Only weak references are stored, so other screens can reach the live fragment and
        // activity without keeping them alive after they are destroyed.
        ConversationManager.conversationFragmentRef = WeakReference(this)

        bannerVisible = ConversationManager.callActive

        if (activity is EmptyActivity) {
            fromEmptyActivity = true
        }

        ConversationManager.callActivityRef = WeakReference(activity!!)

        // The conversation handed over by ConversationManager; setConversation replaces null with
        // a hidden placeholder.
        val conv = ConversationManager.takePendingConversation()
        setConversation(conv)

        loadSettings()

        initBottomSheet()
        initConversationScreen()
        setupFantasticGroupListener()
        setupConversationAdapter()

        // While a forward is in progress the app bar is not built and the flag is cleared, so only
        // one creation skips it.
        if (!ConversationManager.forwardingInProgress) {
            initAppBar()
        } else {
            ConversationManager.forwardingInProgress = false
        }

        // A pending timestamp makes the first load anchor on that message instead of the latest
        // ones.
        lastScrollPosition = ConversationManager.pendingTimestamp
        if (lastScrollPosition != null) {
            groupMembersLoaded = false
        }

        // The presenter becomes the messaging service's single listener; onResume sets it again in
        // case another screen replaced it.
        messageService = ConversationPresenter().apply {
            setView(this@ConversationFragment)
        }.also {
            getZangiApp().messagingService.setListener(it)
        }

        registerReceivers()
        initializeComponents()
        updateBadge()
        conversationScreen?.checkUserBackground(conversation)

        // A new conversation has no messages yet: the contacts list is shown and the input sheet
        // hidden until a recipient is chosen.
        if (conversation != null && conversation!!.isNew()) {
            showContactsTab()
            bottomSheet.visibility = View.GONE
        } else {
            removeContactsTab()
        }

        // Loads the latest messages for an existing conversation; new ones are skipped inside.
        loadMessagesIfNeeded()
        setupFocusListener()

        conversationScreen?.setOnKeyListener(keyListener)

        listFragment?.listener = this

        return conversationScreen
    }

    // Dragging the screen to the right closes the conversation once it passes a quarter of the width.
    override fun onListTouch(view: View?, event: MotionEvent?) {
        if (VideoCallFragment.isVideoFullScreen || fromEmptyActivity) {
            return
        }

        // Touches are ignored while video is full screen or when the host is an EmptyActivity.
        when (event?.action) {
            MotionEvent.ACTION_DOWN, 5 -> {
                touchStartX = event.getRawX()
                touchStartY = event.getRawY()

            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                val deltaX = event.getRawX() - touchStartX
                val deltaY = event.getRawY() - touchStartY
                if (isSearchMode) {
                    // The drag is abandoned when the finger moved more down than right, or more
                    // than 30 dp vertically in either direction; the screen then animates back to
                    // x = 0.
                    if (deltaY > deltaX || deltaY > maxSwipeDistance || deltaY < -maxSwipeDistance) {
                        isSearchMode = false
                        touchStartX = conversationScreen!!.width.toFloat()

                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                        return
                    }
                    // While dragging, the screen follows the finger: x is the raw X minus the
                    // point where the drag began.
                    conversationScreen!!.x = event.getRawX() - touchStartX
                } else {
                    // The drag starts only after 20 dp of rightward travel. The start point is
                    // then reset, so the screen begins moving from x = 0 and not with a jump.
                    if (deltaX > minSwipeDistance) {
                        touchStartX = event.getRawX()
                        touchStartY = event.getRawY()
                        isSearchMode = true
                    }
                }
                // Dragging to the left of the starting edge is not allowed.
                if (conversationScreen!!.x < 0) {
                    conversationScreen!!.x = 0f
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                // A release with no drag in progress only clears the start coordinates.
                if (!isSearchMode) {
                    touchStartX = 0f
                    touchStartY = 0f
                    return
                }
                isSearchMode = false
                // Below the threshold the screen snaps back in 200 ms; otherwise it slides out by
                // its full width and goBack runs when that animation ends. A ViewPropertyAnimator
                // calls only the Animator callbacks of this listener.
                if (conversationScreen!!.x < (conversationScreen!!.width - touchStartX) / 4) {
                    conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                } else {
                    conversationScreen?.animate()?.setListener(object : Animator.AnimatorListener, Animation.AnimationListener {
                        override fun onAnimationRepeat(animation: Animation) {}
                        override fun onAnimationRepeat(animator: Animator) {}
                        override fun onAnimationEnd(animator: Animator) {
                            goBack()
                        }
                        override fun onAnimationEnd(animation: Animation) {
                            goBack()
                        }
                        override fun onAnimationCancel(animator: Animator) {}
                        override fun onAnimationStart(animator: Animator) {}
                        override fun onAnimationStart(animation: Animation) {}
                    })?.translationXBy(conversationScreen!!.width.toFloat())?.setDuration(200)?.start()
                }
                touchStartX = 0f
                touchStartY = 0f
            }
        }
    }

    fun refreshUserBackground() {
        conversationScreen?.checkUserBackground(conversation)
    }

    /**
     * Attaches the list scroll listener each time the fragment starts. setupScrollListener returns
     * early if the list view does not exist yet.
     */
    override fun onStart() {
        super.onStart()
        setupScrollListener()
    }

    /**
     * On stop: closes the selection menu, saves the unsent text as a draft, saves the measured
     * keyboard height and hides the keyboard.
     */
    override fun onStop() {
        super.onStop()

        conversationAdapter.onMenuCloseButtonClick()

        sendMessageFromInput(conversation, bottomSheet.messageInput?.text)

        // The keyboard height kept in unreadCount is saved so it is available after the screen is
        // recreated.
        getPreferences().putIntAndCommit(Constants.keyboardHeightKey, unreadCount, true)

        hideKeyboard(bottomSheet.messageInput)
    }

    /**
     * The list fragment is added with an asynchronous commit, so its view does not exist yet when
     * setupConversationAdapter hands it the adapter.
     */
    private fun addConversationListFragment() {
        val chatListFragment = childFragmentManager.beginTransaction()
        listFragment = Fragment.instantiate(activity, MessageListFragment::class.java.name) as MessageListFragment
        chatListFragment.add(R.id.conversationLinear2, listFragment)
        chatListFragment.commit()
    }

    /**
     * Saves the input text as the conversation's draft, not as a message. Nothing is saved while a
     * GIF state is active or before the first resume, and the call returns when the conversation
     * is null. When the save completes, onMessageUpdated(null, jid) refreshes the list if the
     * fragment is still attached.
     */
    private fun sendMessageFromInput(b: Conversation?, sequence: CharSequence?) {
        if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
            return
        }

        if (isActive) {
            messageService?.saveIncompleteText(b ?: return, sequence ?: "") { jid ->
                if (context == null) {
                    return@saveIncompleteText
                }
                if (b != null) {
                    onMessageUpdated(null, b.getConversationJid())
                }
            }
        }
    }

    /**
     * Reads the RTL flag from resources and the cancel-side setting, default false. Both must be
     * known before the bottom sheet and screen are built.
     */
    private fun loadSettings() {
        val resources = context!!.resources
        isRtl = resources.getBoolean(R.bool.is_rtl)
        isCancelRight = getContactManager().getBoolean(Constants.switchToLeftKey, false)
    }

    /**
     * A null conversation becomes a hidden, unpinned placeholder, so the rest of the class can
     * treat conversation as present. The hidden flag makes onUnreadCountChanged and
     * onMessageReceived ignore events for it.
     */
    private fun setConversation(conversation: Conversation?) {
        if (conversation == null) {
            this.conversation = Conversation().apply { isHidden = true; isPinned = false }
        } else {
            this.conversation = conversation
        }
    }
    private var skipNextUpdate: Boolean = false

    private var isPaused = false
    private val handler2: Handler = showSearchHandler

    interface VisibilityCallback {
        fun onVisibilityChanged(visible: Boolean)
    }

    /**
     * The menu is rebuilt on every invalidate. clear() also removes an add-contact item added
     * earlier, so setAddContactVisible must add it again. The call item appears only for
     * one-to-one chats that are not public accounts.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        optionsMenu = menu
        menu?.clear()
        if (conversation?.isGroup() != true && conversation?.isPublicAccount() != true) {
            menu?.add(0, MenuId.CALL_MENU_ID.ordinal, 0, getString(R.string.free_call))
                ?.setIcon(R.drawable.chat_phone)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu?.add(0, MenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        menu?.add(0, MenuId.SHARED_MEDIA_MENU_ID.ordinal, 0, getString(R.string.shared_media_text))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        super.onPrepareOptionsMenu(menu)
    }

    /**
     * Order of resume work: mark active, restore the title, re-register the presenter and the weak
     * references, settle orientation, reload if flagged, schedule refreshOnResume, refresh the
     * chat data in the background, then set the kick layout from group ownership.
     */
    override fun onResume() {
        super.onResume()
        listFragment?.listView?.clipChildren = false
        isPaused = false
        isActive = true
        toolBar?.setConversationTitle(conversation?.title ?: "")
        // When the conversation has no title yet, the display name is used instead.
        if (toolBar?.getConversationTitle().isNullOrEmpty()) {
            updateConversationTitle(conversation?.getDisplayName())
        }
        getZangiApp().messagingService.setListener(messageService)
        ConversationManager.conversationFragmentRef = WeakReference<ConversationFragment>(this)
        ConversationManager.callActivityRef = WeakReference<FragmentActivity>(activity!!)

        // Full-screen video forces portrait. Otherwise a portrait lock left earlier is released so
        // the screen can rotate.
        if (VideoCallFragment.isVideoFullScreen) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (activity != null && activity?.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }

        // The refresh flag is consumed once: the messages are reloaded and the list redrawn.
        if (ConversationManager.isRefreshNeeded) {
            ConversationManager.isRefreshNeeded = false
            loadMessagesIfNeeded()
            conversationAdapter.notifyDataSetChanged()
        }

        // The Timer runs refreshOnResume on its own thread after 600 ms; that method hops to the
        // UI thread for view work.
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

        // The kick layout is hidden only when the member list contains the current user with the
        // GROUP_OWNER role; contains depends on GroupChatMember equality.
        if (conversation != null && conversation!!.getGroup() != null && conversation!!.getGroup()!!.getMembers() != null) {
            if (conversation!!.getGroup()!!.getMembers().contains(GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER))) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            } else {
                conversationScreen?.isVisibleKickBottomLayout(true)
            }
        }
    }

    /**
     * Switches the screen to another conversation in place. The old draft is saved before
     * conversation changes, then the new draft is loaded into the input. Title, status,
     * add-contact item, recording controls, messages and kick layout are all rebuilt for the new
     * conversation.
     */
    fun showConversation(c: Conversation?) {
        val oldConversation = conversation

        val text = bottomSheet.messageInput!!.text
        sendMessageFromInput(oldConversation, text)

        this.setConversation(c)

        loadIncompleteText(c)
        refreshUserBackground()

        // A new conversation shows the contacts list to choose a recipient; an existing one
        // removes it.
        if (c != null && c.isNew()) {
            showContactsTab()
        } else {
            removeContactsTab()
        }

        updateConversationTitle(c?.getContactNumber())

        // The status line shows the member count for groups, the system label for system chats,
        // and otherwise the tap-for-info hint.
        if (conversation?.isGroup() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.GROUP, "${conversation?.getGroup()?.getMembers()?.size.toString()} ${getString(R.string.members_lowercase_text)}")
        } else if (conversation?.isSystem() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.SYSTEM_MESSAGE, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TAB_FOR_INFO, -1)
        }

        bottomSheet.setVisibility(View.VISIBLE)
        // skipNextUpdate lets exactly one switch keep the bottom sheet as it is.
        if (skipNextUpdate) {
            skipNextUpdate = false
        } else {
            closeBottomSheetWithNoAnim()
        }

        if (VideoCallFragment.isVideoFullScreen) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (activity != null && activity?.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }

        // Offer "add contact" for one-to-one chats whose number is not in the contacts
        if (conversation == null || (!conversation!!.isGroup() && !conversation!!.isPublicAccount())) {
            // The non-null timer serves as the condition for offering add-contact, here and again
            // on the UI thread before the item is added.
            if (refreshTimer != null) {
                val number = conversation?.getPhoneNumber()
                val zipCode = PhoneNumbers.getZipCode()
                // The number is converted to E.164 with the user's zip code before the contact
                // lookup, so a local number and its international form find the same contact.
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

        // Non-new conversations get a fresh playback controller, and the attachment menu is
        // attached to it.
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
            // When there is no group member list, the kick layout is hidden if the screen has one.
            if (conversationScreen?._kickBottomLayout != null) {
                conversationScreen?.isVisibleKickBottomLayout(false)
            }
        }

        initializeComponents()
        updateBadge()

        // Invalidating the options menu makes onPrepareOptionsMenu rebuild the items for the new
        // conversation.
        activity?.invalidateOptionsMenu()
    }

    /**
     * Returns false when s is null or cannot be formatted. Otherwise it reuses the stored chat
     * found for s or creates a new Conversation, sets the contact with the formatted number or
     * just the number for one-to-one chats, shows it and returns true.
     */
    fun openConversation(s: String?, contact: ZangiContact?): Boolean {
        s?.let {
            val phone = formatPhoneNumber(it) ?: run {
                if (isSendEnabled) {
                    return false
                }
                return false
            }
            if (!isSendEnabled) {
                return false
            }
            var newConversation = messageService?.findChat(it)
            if (newConversation == null) newConversation = Conversation()
            if (!(newConversation).isGroup()) {
                if (contact != null) {
                    (newConversation).setContact(contact, phone)
                    (newConversation).setExtId(contact.extId)
                } else {
                    (newConversation).setNumber(phone)
                }
            }
            showConversation(newConversation)
            return true
        }
        return false
    }

    /**
     * markAsRead uses messageService!!, so this must run after the presenter is created.
     */
    private fun initializeComponents() {
        markAsRead()
        markConversationRead()
        updateConversationTitle()
    }

    /**
     * Registers three receivers with the activity, each unregistered in onDestroy: contact-list
     * updates refresh the title, a GIF panel broadcast shows or hides the GIF layout from its
     * "stateGif" extra, and a GIF selection opens GifsFragment.
     */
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
                // A selected GIF opens GifsFragment over main_layout on the activity back stack.
                // 500 ms later the GIF animations in the list are stopped while the overlay is
                // shown.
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

    // Options menu, resume and pause handling, app bar and toolbar setup.
    private var isResumed: Boolean = false
    private var isGroup: Boolean = false
    private var searchMode: Boolean = false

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

        // Only conversations that are not read-only get a playback controller and attachment menu;
        // chatSession!! is safe here because initPlaybackController has just assigned it.
        if (conversation?.isReadOnly() == false) {
            initPlaybackController()
            attachmentMenu?.attach(chatSession!!, this@ConversationFragment)
        }

        activity?.runOnUiThread {
            updateConversationInfo(conversation)
            isResumed = true
            val ss = NotificationEngine.getInstance().signalingService
            var connectionStatusUi = ss.getConnectionState()
            Logger.d("ConversationToolBar", "connectionStatusChanged -> from on resume")
            // Connection states map to the toolbar indicator: CONNECTED shows connected;
            // CONNECTING, TERMINATING and NONE show not connected; any other state leaves it
            // unchanged.
            if (connectionStatusUi == SignalConnection.ConnectionState.CONNECTED) {
                toolBar?.connectionStatusChanged(true)
            } else if (connectionStatusUi == SignalConnection.ConnectionState.CONNECTING || connectionStatusUi == SignalConnection.ConnectionState.TERMINATING || connectionStatusUi == SignalConnection.ConnectionState.NONE) {
                toolBar?.connectionStatusChanged(false)
            }

            updateToolbarStatus()
            loadMessagesIfNeeded()
        }

        if (!isGroup) {
            ServiceMethod.ProfileLoadTask(conversation?.getPartnerJid(), ServiceCallback {}).executeOnExecutor(ZangiApplication.getMainExecutorService())
        }
        // A group without loaded members asks for them again
        if (conversation?.isGroup() == true && conversation?.getGroup() != null) {
            if (conversation?.getGroup()?.getMembers()?.size == 0) {
                ZangiEngine.getInstance().messagingService.startGroupCheck()
            }
        }

    }

    /**
     * On pause: back-press handling closes the keyboard or panel, a click-started recording in
     * progress is discarded, preview playback stops while the attachment menu is shown, and the
     * activity's orientation is unlocked.
     */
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
            // Only recordings started by a mic press are discarded here.
            if (attachmentData2.getRecordState() == VoiceMessageManagerImpl.VoiceState.RECORDING && recordTrigger == AttachmentMenu.MenuItemListener.CLICK) {
                resetRecording()
            }
        }

        if (attachmentMenu != null && !attachmentMenu!!.isHidden()) {
            if (BaseScreenFragment.getRecordService().playState == VoiceMessageManagerImpl.VoiceState.IN_PLAY) {
                BaseScreenFragment.getRecordService().stopPlaying()
            }
        }

        val mainActivityRef = ConversationManager.callActivityRef
        if (mainActivityRef?.get() != null) {
            mainActivityRef.get()!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        }
    }

    /**
     * Read-only conversations never get the item. findItem keeps it from being added twice, and
     * nothing happens while optionsMenu is still null.
     */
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

    /**
     * Always returns true, including for unknown ids. Call and add-contact run at once when
     * checkPermission returns true, or later from its callback once the permission is granted.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                handleBack()
            }
            MenuId.CALL_MENU_ID.ordinal -> {
                if (PermissionHelper.checkPermission(activity, 1001, true, object : PermissionHelper.PermissionCallback {
                        override fun onResult(permissionShouldBeAsked: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                            if (isGranted) {
                                startCall()
                            }
                        }
                    })) {
                    startCall()
                }
            }
            MenuId.SHARED_MEDIA_MENU_ID.ordinal -> {
                // Shared media opens for this conversation's jid only, passed as a one-element
                // array.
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
            MenuId.ARROW_UP_MENU_ID.ordinal -> arrowHandler?.onDismiss()
            MenuId.ARROW_DOWN_MENU_ID.ordinal -> arrowHandler?.onAttach()
            // Opening search builds the search toolbar once, shows it through ConversationManager
            // with empty, editable text, hides the menu item, creates a search engine, closes any
            // message selection and shows the keyboard.
            MenuId.SEARCH_MENU_ID.ordinal -> {
                searchMode = true
                closeBottomSheetWithNoAnim()
                if (searchBar == null) {
                    searchBar = SearchToolbar(context!!)
                    searchBar!!.setListener(this@ConversationFragment)
                }
                if (ConversationManager.callActivityRef != null) {
                    searchBar!!.getSearchText().enableInput(true)
                    searchBar!!.getSearchText().setText("")
                    ConversationManager.showSearchView(searchBar!!.getContainer())
                }
                updateMenuVisibility(false)
                initSearch()
                conversationAdapter.onMenuCloseButtonClick()
                showKeyboard(searchBar?.getSearchText())
            }
            else -> {
            }
        }
        return true
    }

    /**
     * The app bar gets a fixed id so that the content layout's BELOW rule can refer to it; the
     * toolbar and the selection bar live inside it.
     */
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

    /**
     * Installing the toolbar as the support action bar, together with setHasOptionsMenu, routes
     * the menu callbacks to this fragment. conversation!! holds here because setConversation never
     * leaves it null.
     */
    fun initToolBar() {
        toolBar = ConversationToolBar(context)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBar!!.layoutParams = params
        toolBar!!.setPopupTheme(R.style.AppTheme_PopupOverlay)
        toolBar!!.setContentInsetsRelative(0, 0)
        toolBar!!.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar!!.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        toolBar?.delegate = WeakReference(this)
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
    private var recordTimer: Timer? = null
    private var refreshCount: Int = 0

    private var isResume: Boolean = false
    private var menuItemVisible = true

    private var isSelectionMode: Boolean = false
    private var skipHide: Boolean = false
    private var startRecord: Boolean = false

    private fun initConversationScreen() {
        // The screen receives bottomSheet, so initBottomSheet must have run first.
        conversationScreen = ConversationScreen(context!!, false, isCancelRight, bottomSheet)
        conversationScreen?.setClickable(true)
        conversationScreen?.setDelegate(this)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        conversationScreen?.layoutParams = params
    }

    /**
     * Builds the input sheet's panel and gives it a weak reference back to this fragment. If
     * context is null, nothing is assigned and bottomSheet stays uninitialized.
     */
    private fun initBottomSheet() {
        context?.let {
            bottomSheet = ConversationBottomSheet(it, isCancelRight)
            bottomSheet.createPannel()
            bottomSheet.delegate = WeakReference(this)
            if (Constants.loadOptionsOnStart) {
                getZangiApp().stickerService
            }
        }
    }

    /**
     * Hold-to-record flow. Touch-down starts recording. Releasing without locking sends the clip,
     * sliding to the lock keeps recording hands-free, tapping the lock sends, and dragging to
     * cancel discards the file. The option property reads and writes recordState.
     */
    fun setupFantasticGroupListener() {
        bottomSheet.fantasticGroup.setOnEventListener(object : CustomViewGroup.OnMicEventListener {
            // Locked: further dragging is disabled, the state becomes LOCK, the lock animation
            // plays, the mic icon turns into send, and the input is disabled until the state
            // returns to NONE.
            override fun onLocked() {
                bottomSheet.fantasticGroup.setCanDrag(false)
               option = ConversationOptions.LOCK
               lockMicAnimation()
               if  (bottomSheet.sendImageVoice != null && option != ConversationOptions.NONE ) {
                   bottomSheet.sendImageVoice?.setImageResource(R.drawable.send)
               }
                startView()
               bottomSheet.messageInput?.isEnabled = false
            }

            // Cancel: plays the cancel sound, discards the recording and resets the mic layout.
            override fun onCancelDrag() {
                deleteRecordMicAnimation()
                bottomSheet.fantasticGroup.setCanDrag(true)
                bottomSheet.fantasticGroup.scaleDownMicLayout()
            }

            override fun onTouchDown() {
                // Recording is refused for blocked numbers (isNotBlocked shows the block dialog),
                // during a live call, without the permission, while already recording, or while a
                // preview is in PROCESS.
                startRecord = isRecordAllowed(conversation!!.getPhoneNumber())
                if ( startRecord) {
                    if (AvSession.hasLiveSession()) {
                        return
                    }
                    val permission = PermissionHelper.checkPermission(NotificationEngine.getInstance().getMainContext() as Context, 1012, true, null)
                    if (!permission) {
                        bottomSheet.fantasticGroup.setCanDrag(false)
                        return
                    }
                    val recordService = getRecordService()
                    val realState = recordService.recordState
                    if (realState == VoiceState.RECORDING) {
                        return
                    }

                    if ( option == ConversationOptions.PROCESS) {
                        bottomSheet.fantasticGroup.setCanDrag(false)
                        return
                    }

                    conversationScreen?.scrollButton?.visibility = View.GONE
                    conversationScreen?.viewActionsContentView?.setSwipingEnabled(false)

                    if (bottomSheet.fantasticGroup.canDrag()) {
                        bottomSheet.fantasticGroup.scaleUpMicLayout()
                    }
                    // A new recording starts only from NONE. The wake lock and visualizer come
                    // first, then recording begins on a pool thread; the timer and onRecordStarted
                    // are posted back to the UI thread.
                    if (option == ConversationOptions.NONE) {
                        prepareForRecording()
                        startView()
                        bottomSheet.showRecordBottomView()
                        showMicAnimation()
                        recordTrigger = AttachmentMenu.MenuItemListener.CLICK
                        getRecordService()
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(
                            object : Runnable {
                                override fun run() {
                                    getRecordService().startRecording()
                                    afterStartRecording()
                                    uiHandler.post(object : Runnable {
                                        override fun run() {
                                            onRecordStarted()
                                        }
                                    })
                                }
                            }
                        )
                    }
                    bottomSheet.fantasticGroup.bringToFront()

                }
            }

            // Release without locking, state still NONE. Recording stops on a pool thread, the
            // duration is turned into whole seconds and sent; sendSound drops clips under 1
            // second. The input then returns to mic mode.
            override fun onTouchUp() {
                if ( startRecord && option == ConversationOptions.NONE) {
                                if (AvSession.hasLiveSession()) {
                                    return
                                }
                    // The permission is checked again without prompting, so releasing the finger
                    // never opens a request dialog.
                    val permission = PermissionHelper.checkPermission(NotificationEngine.getInstance().getMainContext() as Context, 1012, false, null)
                    if (!permission) {
                        bottomSheet.fantasticGroup.setCanDrag(true)
                        return
                    }
                    if (bottomSheet.fantasticGroup.canDrag()) {
                        bottomSheet.fantasticGroup.scaleDownMicLayout()
                    }

                    lockMicAnimation()

                                    AsyncTask.THREAD_POOL_EXECUTOR.execute(
                                        object : Runnable {
                                            override fun run() {
                                                getRecordService().stopRecording(null)
                                                stopView()
                                                val duration = getRecordService().getDuration(getRecordService().currentPath).toLong()
                                                val durationFinal = DimenUtils.toSeconds(duration).toInt()
                                                val path = getRecordService().currentPath
                                                sendSound(path, durationFinal, null)
                                            }
                                        }
                                    )

                                    lockAction(true)

                                    switchToButtonOrText()
                                    conversationScreen?.viewActionsContentView?.setSwipingEnabled(true)
                    bottomSheet.showMenuBottomView()
                    if (needShowScrollButton()) {
                        conversationScreen?.scrollButton?.visibility = View.VISIBLE
                    }
                }
            }

            // Tapping the lock after locking: the clip is stopped and sent if it lasts at least 1
            // second after DimenUtils.toSeconds; shorter clips are discarded as a cancel.
            override fun onLockViewClick(lockView: LottieAnimationView) {
                lockAction(false)
                option = ConversationOptions.PROCESS
                bottomSheet.showMenuBottomView()
                getRecordService().stopRecording(null)
                stopView()
                val duration = getRecordService().getDuration(getRecordService().currentPath).toLong()
                val durationFinal = DimenUtils.toSeconds(duration).toInt()
                if (durationFinal >= 1) {
                    sendVoiceRecord()
                    switchToButtonOrText()
                    if (needShowSendMessageContainer()) {
                        bottomSheet.sendTextContainer!!.visibility = View.VISIBLE
                        bottomSheet.menuBtnContainer.visibility = View.INVISIBLE
                    }
                } else {
                    deleteRecordMicAnimation()
                    bottomSheet.fantasticGroup.setCanDrag(true)
                }
                bottomSheet.fantasticGroup.scaleDownMicLayout()
            }
        })
    }

    /**
     * Refuses while any AV session exists, closes an existing calling screen, then calls the
     * conversation number with a "+" prefix and stores that dialled number in preferences.
     */
    private fun startCall() {
        if (AvSession.getSessionCount() > 0) {
            showMessageRes(R.string.is_on_anoter_call)
            return
        }
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }
        CallHelper.setCallsEnabled(false)
        CallHelper.startCall(activity as Activity?, "+" + conversation?.getPhoneNumber())
        getPreferences().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + conversation?.getPhoneNumber())
    }

    /**
     * Closes the keyboard, reverts the GIF panel only when there is no unsent text, and hides a
     * visible bottom panel. The adapter delegate's notifyChange and chatSession.hide both call it.
     */
    fun handleBackPress() {
        if (bottomSheet.keyboardIsOpen) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
        }
        if (bottomSheet.getUnsendedText().toString().isEmpty()) {
            if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                bottomSheet.revertGifPanel()
            }
        }
        if (isBottomViewVisible()) {
            hideBottomView()
        }
    }

    /**
     * Only the first matching branch runs. The result says whether the bottom panel was visible on
     * entry, or true when a search menu was collapsed. Example: with the keyboard open and a panel
     * visible, only the keyboard is closed, yet it returns true.
     */
    fun consumeBackPress(collapseSearch: Boolean): Boolean {
        var handled = isBottomViewVisible()
        when {
            bottomSheet.keyboardIsOpen -> {
                switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
            }
            handled && !skipHide -> {
                hideBottomView()
            }
            collapseSearch && isSearchMenuExpanded() && collapseSearchMenu() -> {
                handled = true
            }
        }
        return handled
    }

    // a container only a few pixels high counts as hidden
    fun isBottomViewVisible(): Boolean {
        // 0 is View.VISIBLE; the container must also be taller than 12 px.
        return conversationScreen!!.bottomViewContainer!!.visibility == 0 && conversationScreen!!.bottomViewContainer!!.height > 12
    }

    /**
     * With closeOnHide set, the panel closes through togglePanel with the CLOSE action; otherwise
     * switchPanel hides everything.
     */
    fun hideBottomView() {
        if (isBottomViewVisible()) {
            if (closeOnHide) {
                keyboardAction = KeyboardAction.CLOSE
                togglePanel()
            } else {
                switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
            }
        }
    }

    // The toolbar reports a click on its title through onClick2().
    override fun onClick2() = onTitleClick()

    /**
     * Clicks within 1000 ms of the last accepted one are ignored. System conversations do nothing.
     * Groups open the members screen with the jid and the serialized conversation. Your own number
     * opens shared media. Other contacts fill AvatarManager and open contact info.
     */
    fun onTitleClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        if (conversation == null || conversation?.isSystemConversation() ?: false) {
            return
        }
        if (conversation?.isGroup() ?: false) {
            val group = Intent(ZangiMainApplication.getContext(), GroupMembersActivity::class.java)
            group.putExtra("com.simusamobi.voip.CURRENT_CONVERSATION", conversation!!.getConversationJid())
            group.putExtra("com.simusamobi.voip.GET_GROUP_CHAT", conversation as Serializable?)
            group.putExtra("ABC", "FROM_CONVERSATION_ACTIVITY")
            startActivity(group)
        } else {
            val extId = conversation?.getContactExtId()
            if (extId != null) {
                val contactNumber = PhoneNumbers.numberFromJid(conversation!!.getConversationJid())
                if (contactNumber == PhoneNumbers.numberFromJid(PhoneNumbers.getCurrentUserNumber())) {
                    val numbers = arrayOf(conversation!!.getConversationJid())
                    val intent = Intent(activity as Context?, SharedMediaActivity::class.java)
                    intent.putExtra(Constants.userPhoneNumberForMediaExtra, numbers)
                    startActivity(intent)
                    return
                }
                // the extras are filled in but this intent is never started
                val intent = Intent(ZangiMainApplication.getContext(), EmptyActivity::class.java)
                intent.putExtra("com.simusamobi.voip.selectedcontactextid", extId)
                intent.putExtra("com.simusamobi.voip.CURRENT_CONVERSATION", conversation!!.getConversationJid())
                val selectedContact = getStorageService().getContactByNumber(contactNumber)
                var recentItem: RecentCall?
                if (selectedContact == null) {
                    if (StringUtils.isEmpty(contactNumber)) {
                        return
                    }
                    val recentItems = getRecentService().getRecentItems(false)
                    recentItem = null
                    for (group in recentItems) {
                        if (group.phone == contactNumber) {
                            recentItem = group
                            break
                        }
                    }
                    if (recentItem == null) {
                        recentItem = RecentCall()
                        recentItem.phone = contactNumber
                        recentItem.timestamp = System.currentTimeMillis()
                    }
                    AvatarManager.setRecentItem(recentItem)
                    AvatarManager.setContactNumber(getStorageService().getNumberByValue(recentItem.phone))
                } else {
                    if (selectedContact.extId != null) {
                        AvatarManager.setExtId(selectedContact.extId)
                    }
                    AvatarManager.setContact(selectedContact)
                    AvatarManager.setRecentItem(null)
                }
                AvatarManager.setConversation(conversation)
                AbstractZangiActivity.startContactInfoACtivity(activity as Context?, false)
            }
        }
        bottomSheet.revertGifPanel()
    }

    /**
     * Groups are skipped. messageService!! means this must not run before onCreateView has created
     * the presenter.
     */
    fun markAsRead() {
        if (conversation?.isGroup() == true) {
            return
        }

        messageService!!.markChatRead(conversation?.getConversationJid())
    }
    private var needsRefresh: Boolean = false

    fun markConversationRead() {
        if (conversation != null && conversation?.conversationJid != null) {
            if (messageService != null) {
                BaseScreenFragment.getContactManager().getMessageIndex(this.conversation!!.conversationJid)
            }
        }
    }

    /**
     * Runs only when the conversation has unread messages: the chat is refreshed, all
     * notifications are cancelled, a badge broadcast carrying the jid is sent and the app icon
     * badge is updated.
     */
    private fun updateBadge() {
        if (conversation != null && conversation!!.unreadCount > 0) {
            if (messageService != null) {
                messageService!!.refreshChat(conversation?.conversationJid)
            }
            NotificationEngine.getInstance().cancelAllNotifications()
            val intent = Intent("com.simusamobi.voip.ScreenTabSms.badge")
            intent.putExtra("com.simusamobi.voip.c_jid", conversation?.conversationJid)
            activity?.sendBroadcast(intent)
            ZangiMainApplication.setAppIconBadge(activity)
        }
    }

    /**
     * Group chats ignore presence. Status 0 shows the last visit from lastActivity, 1 shows
     * online, and any other value shows the tap-for-info hint.
     */
    private fun applyOnlineStatus(message: InstantMessage) {
        if (conversation == null || !conversation!!.isGroup()) {
            when (message.status) {
                0 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.LAST_VISIT, message.lastActivity)
                1 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.ONLINE, -1)
                else -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TAB_FOR_INFO, -1)
            }
        }
    }

    /**
     * 1 shows typing; any other value, including the -1 sent by onMessageSent and
     * onMessageUpdated, restores the previous status.
     */
    private fun updateTypingStatus(status: Int) {
        when (status) {
            0 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.PREV, -1)
            1 -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TYPING, -1)
            else -> toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.PREV, -1)
        }
    }

    /**
     * Title lookup order. A group jid shows the stored group's number field. A saved contact shows
     * the contact name and hides add-contact. Your own number shows "(you)", after the profile
     * name when there is one. Anything else shows the profile display name or the number, which
     * also becomes the conversation title.
     */
    private fun updateConversationTitle(number: String?) {
        toolBar?.setConversationTitle(conversation?.title ?: "")
        if (number == null || number.isEmpty()) return

        if (DimenUtils.getConversationType(number) == DimenUtils.ConversationType.GROUP_CONVERSATION) {
            val conversation = BaseScreenFragment.getStorageService().getConversationByJid(number)
            if (conversation != null) {
                toolBar?.setConversationTitle(conversation.number ?: "")
                return
            }
        }

        val contact = getContactService().getContactByNumber(number)
        if (contact != null) {
            setAddContactVisible(false)
            conversation?.name = contact.name
            conversation?.setExtId(contact.extId)
            toolBar?.setConversationTitle(contact.name ?: "")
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

    /**
     * Posted to the main thread and dropped if the fragment was detached. Messages for this
     * conversation are added to the list; during a video call's chat screen, messages for other
     * chats send a broadcast with show=false instead.
     */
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

    /**
     * The count is passed to updateTypingStatus, so 1 shows typing. Events are ignored for the
     * hidden placeholder and for blocked numbers.
     */
    override fun onUnreadCountChanged(count: Int) {
        if (activity == null || conversation?.isHidden == true) return
        Logger.d("TIMER_TYPING", "TYPING STATUS ======$count")
        val blockNumber = NotificationEngine.getInstance().blockNumberService.getBlockedNumber(conversation?.getContactNumber())
        if (blockNumber == null) {
            activity?.runOnUiThread { updateTypingStatus(count) }
        }
    }

    /**
     * Presence is applied only when its sender number matches this conversation's number and that
     * number is not blocked.
     */
    override fun onMessageReceived(onlineStatus: InstantMessage) {
        if (conversation?.isHidden == true) return
        if (activity == null) return
        val blockNumber = NotificationEngine.getInstance().blockNumberService.getBlockedNumber(conversation?.getContactNumber()) == null
        if (conversation?.getContactNumber() == PhoneNumbers.getNumberFromJid(onlineStatus.from) && blockNumber) {
            activity?.runOnUiThread {
                applyOnlineStatus(onlineStatus)
                Logger.d(logTag, "!!!!!isOnline=" + onlineStatus.status)
            }
        }
    }

    /**
     * The delete-history action closes this screen whatever conversation it names; that check
     * comes before the id comparison. The other group actions refresh group info only when the ids
     * match.
     */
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

    /**
     * Copies the group info and name into the current conversation, shows the member count and
     * sets the kick layout from ownership, on the UI thread.
     */
    private fun updateGroupInfo(conversation: Conversation) {
        if (!isAdded()) return
        activity?.runOnUiThread {
            val groupInfo = conversation.getGroupInfo()
            getConversation()?.setGroupInfo(groupInfo)
            getConversation()?.setName(groupInfo.getName())
            getToolBar()?.setConversationTitle(getConversation()?.getNumber() ?: "")
            getToolBar()?.setOnlineStatus(ConversationToolBar.OnlineStatus2.GROUP, groupInfo.getMembers().size.toString() + " " + getString(R.string.members_lowercase_text))

            // the kick layout is hidden only when the current user owns the group
            if (conversation.getGroupInfo().getMembers().contains(GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER))) {
                getConversationScreen()?.isVisibleKickBottomLayout(false)
            } else {
                getConversationScreen()?.isVisibleKickBottomLayout(true)
            }
        }
    }

    /**
     * Only positive progress for this conversation reaches the adapter; a transfer id that does
     * not parse as an integer becomes 0.
     */
    override fun onMediaProgress(conversationId: String, msgId: String, transferId: String?, progress: Int) {
        if (conversation?.conversationJid.equals(conversationId)) {
            if (progress > 0) {
                activity?.runOnUiThread {
                    conversationAdapter.transferIdCreated(msgId, transferId?.toIntOrNull() ?: 0, progress)
                }
            }
        }
    }

    override fun onFileTransferProgress(state: MessagingService.FileTransferState, progress: Int, msgId: String) {
        activity?.runOnUiThread {
            conversationAdapter.updateVideoCompressionItem(msgId, state, progress)
        }

    }

    /**
     * The stored message for msgId is refreshed off the main thread by MessageUpdateTask, then
     * redrawn on the main thread.
     */
    override fun onContactChanged(msgId: String) {
        MessageUpdateTask(this).executeOnExecutor(ZangiApplication.getMainExecutorService(), messageService?.getLastMessage(msgId))
    }

    /**
     * Removing the cached width and smiley entries makes the adapter measure and render the row
     * again.
     */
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

    /**
     * For this conversation only: the row for msgId1 is replaced with the stored message for
     * msgId2, on the main thread.
     */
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

    /**
     * A null message (as sent by the draft-save callback) redraws the whole list and clears
     * typing; a message updates only its own row.
     */
    override fun onMessageUpdated(zangiMessage: ZangiMessage?, jid: String) {
        if (conversation?.conversationJid == jid) {
            activity?.runOnUiThread {
                if (zangiMessage != null) {
                    updateMessage(zangiMessage)
                } else {
                    updateTypingStatus(-1)
                    conversationAdapter.notifyDataSetChanged()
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
    private var hasPendingUpdate: Boolean = false

    private var handler: Handler? = null

    /**
     * Unregisters only callReceiver; onDestroy unregisters the other two separately.
     */
    private fun unregisterConnectivityReceiver() {
        activity?.unregisterReceiver(callReceiver)
    }

    /**
     * Cancels pending refreshOnResume runs and clears the field, which also turns off the
     * add-contact checks that test it.
     */
    private fun stopPurgeTimer() {
        refreshTimer?.run {
            cancel()
            purge()
            refreshTimer = null
        }
    }

    private fun hideNotStoredInfoView() {
        conversationScreen?.hideNotStoredInfo()
    }

    private fun setEmptyConvInfoVisible(visible: Boolean) {
        if (visible) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    /**
     * Smooth-scrolls to the adapter count, the position just past the last row.
     */
    override fun onScrollButtonClick() {
        listFragment?.listView?.smoothScrollToPosition(conversationAdapter.count)
        conversationAdapter.notifyDataSetChanged(true)
    }

    override fun onGoToZangiStoredInfoClick() {
        val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.security_link)))
        startActivity(viewIntent)
    }

    /**
     * Switches search to DATE mode and opens a picker set to today. Its positive button is
     * labelled "jump to date" and its date goes to dateListener.
     */
    override fun onExtraAction() {
        inputMode = MessageFilter.DATE
        val dateDialog: DatePickerDialog
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        dateDialog = DatePickerDialog(this!!.context!!, R.style.DatePickerDialogStyle, dateListener, year, month, day)
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), dateDialog)
        dateDialog.setOnShowListener(showListener)
        dateDialog.setOnCancelListener(cancelListener)
        dateDialog.show()
    }

    override fun onContactFilterListShown() {
        if (conversation?.isGroup() == true) {
            loadGroupMembers()
        }
    }

    /**
     * After confirmation, a delete-history broadcast is sent with the jid, the chat is saved and
     * the screen closes; cancel only dismisses the dialog.
     */
    override fun onDeletedFromGroupClick() {
        val builder = AlertDialogHelper.createBuilder(context)
        builder.setMessage(getString(R.string.deleted_from_group_text))
        builder.setCancelable(true)
        builder.setNegativeButton(getString(R.string.cancel).uppercase(), DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        builder.setPositiveButton(getString(R.string.deleted_from_group_button_action_text).uppercase(), object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                val ctx = context
                if (ctx != null) {
                    val intent = Intent("com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST")
                    intent.putExtra("com.simusamobi.voip.c_jid", conversation?.getConversationJid())
                    ctx.sendBroadcast(intent)
                }
                messageService?.saveChat(conversation)
                handleBack()
            }
        })
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    override fun onGiphyLongPress(res: GiphyResult) {
        showGiphyResult(res)
    }

    /**
     * The view is first removed from this container, so attaching one that is already there does
     * not fail because it has a parent.
     */
    fun attachSearchView(v: View) {
        anchorView = v

        bottomSearchContainer!!.removeView(v)
        v.visibility = View.VISIBLE
        bottomSearchContainer!!.addView(v)
    }

    /**
     * Application has selected a contact from a filtering interface
     */
    override fun onContactSelected(contact: Any) {
        arrowHandler?.let {
            highlightPair = if (contact is Pair<*, *>) contact as? Pair<String, String>
            else null
            val res = highlightPair?.second
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            // the first character of the number is dropped
            it.onSend(res?.substring(1, res.length), true, inputMode)
        }
    }

    fun removeSearchView(v: View?) {
        v?.visibility = View.GONE
        bottomSearchContainer!!.removeView(v)
    }

    fun collapseSearchMenu(): Boolean {
        addContactMenuItem?.let { result ->
            result.collapseActionView()
            addContactMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }
        return false
    }

    fun isSearchMenuExpanded(): Boolean {
        addContactMenuItem?.let { result ->
            if (addContactMenuItem?.isActionViewExpanded == true) {
                return true
            }
        }
        return false
    }

    /**
     * Shows the contact filter list; the search-by-contact layout is shown only for group chats.
     */
    override fun onSecondaryAction() {
        conversationScreen?.destroyOldContactFilterListView()
        setSearchActive(false)
        inputMode = MessageFilter.CONTACTS
        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        val isGroup = conversation?.isGroup() == true
        conversationScreen?.searchByContactLayout?.visibility = if (isGroup) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when the search bar is showing. It then restores the bottom sheet, removes
     * the bar, clears the highlight and search key, goes back to MESSAGE mode and restores the app
     * theme.
     */
    fun closeSearchBar(): Boolean {
        if (searchBar != null) {
            if (searchBar!!.getContainer().visibility == View.VISIBLE) {
                emojiVisible = false
                resetBottomSheet()
                removeSearchView(searchBar?.getContainer())
                setSearchActive(true)
                setSearchedMessageId(-1)
                inputMode = MessageFilter.MESSAGE
                conversationAdapter.setSearchKey("", inputMode)
                conversationAdapter.notifyDataSetChanged()
                activity?.setTheme(R.style.AppTheme)
                return true
            }
        }

        return false
    }

    private fun resetBottomSheet() {
        // Non-owners get the kick layout instead of the input. A null member list makes the
        // comparison false, so nothing changes then.
        if (conversation?.getGroup()?.getMembers()?.contains(GroupChatMember(username, GroupChatMember.GroupMemberRole.GROUP_OWNER)) == false) {
            bottomSheet.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet.searchResultInfo.text = ""
        bottomSheet.bottomSearchView.visibility = View.GONE
    }

    /**
     * adapterInitialized records whether search is active. true hides the search layout and
     * contact list at once; hideSearchRunnable reads it when its animation ends.
     */
    private fun setSearchActive(active: Boolean) {
        handler?.removeCallbacks(hideSearchRunnable)
        adapterInitialized = active
        if (adapterInitialized) {
            conversationScreen?.searchLayout?.visibility = View.GONE
            conversationScreen?.contactFilterListView?.visibility = View.GONE
        }
    }

    /**
     * Load and inject to contact adapter all members of current group conversation
     */
    fun loadGroupMembers() {
        val contactList = ArrayList<Pair<String, String>>()
        val members = conversation?.getGroup()?.getMembers()
        // Names are resolved on the executor: a saved contact's name, else the profile's first
        // name, else "". The adapter is built back on the main thread and skipped if the fragment
        // has lost its context.
        ZangiApplication.getMainExecutorService().execute(Runnable {
            for (i in 0 until members!!.size) {
                val m = members[i]
                val name: String
                // the own account is listed under the "me" label
                if (!m.memberJid.contains(username, false)) {
                    val zangiContact = contactService.getContactByNumber(m.memberJid)
                    name = if (zangiContact == null) {
                        val profile = getProfileService()
                                .getProfileByJid(DimenUtils.normalizeNumber(m.memberJid))
                        profile?.firstName ?: ""
                    } else {
                        zangiContact.name
                    }
                } else {
                    name = resources.getString(R.string.me_text)
                }
                contactList.add(Pair(name, DimenUtils.normalizeNumber(m.memberJid)))
            }

            ZangiApplication.getMainHandler().post(Runnable {
                if (context == null) {
                    return@Runnable
                }
                contactsAdapter = FilterableContactsAdapter(context, contactList, conversationScreen?.contactFilterListView)
                contactsAdapter!!.setDelegate(this@ConversationFragment)
                conversationScreen?.contactFilterListView?.adapter = contactsAdapter
            })
        })
    }

    private fun applySearchChatTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }
    private var keyboardPending: Boolean = false
    private var searchContainer: RelativeLayout? = null
    private var screenController: Any? = null
    private var panelOpened: Boolean = false
    private var viewCreated: Boolean = false
    private lateinit var dateSetListener: DatePickerDialog.OnDateSetListener

    interface KeyboardVisibilityEvent {
        fun onVisibilityChanged(isOpen: Boolean)
    }

    /**
     * A new search engine is created for each search session, bound to this conversation's jid.
     * Its callbacks update the list, the result counter, the arrow buttons and the search field.
     */
    private fun initSearch() {
        arrowHandler = ChatSearchHolder(context, conversation?.getConversationJid(), object : ChatMessageCallback {
            override fun onMessagesLoaded(messages: List<ZangiMessage>) {
                setMessages(messages, true)
                // For CONTACTS the label is the sender's name, or the number when the name is
                // empty. For DATE it is year.month.day, with Calendar's zero-based month plus 1
                // and no zero padding.
                when (inputMode) {
                    MessageFilter.CONTACTS -> {
                        if (highlightPair!!.first.isEmpty()) {
                            pendingSpan = SpannableString(highlightPair?.second)
                        } else {
                            pendingSpan = SpannableString(highlightPair?.first)
                        }
                    }
                    MessageFilter.DATE -> {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = lastSearchId!!
                        val year = calendar.get(Calendar.YEAR)
                        val month = calendar.get(Calendar.MONTH) + 1
                        val date = calendar.get(Calendar.DAY_OF_MONTH)
                        pendingSpan = SpannableString("$year.$month.$date")
                    }
                    else -> {
                    }
                }
                // Contact and date searches display "From: " followed by the label in the search
                // field, then lock the field and hide its cursor.
                if (inputMode == MessageFilter.CONTACTS || inputMode == MessageFilter.DATE) {
                    draftSpan.setSpan(ForegroundColorSpan(Color.WHITE), 0, draftSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (searchBar != null) {
                        searchBar!!.getSearchText().setText(draftSpan)
                    }

                    if (pendingSpan != null) {
                        pendingSpan!!.setSpan(ForegroundColorSpan(resources.getColor(R.color.color_white_trans_9)), 0, pendingSpan!!.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    if (searchBar != null) {
                        searchBar!!.getSearchText().append(pendingSpan)
                    }

                    if (searchBar != null) {
                        searchBar!!.getSearchText().isCursorVisible = false
                    }
                    if (searchBar != null) {
                        searchBar!!.getSearchText().enableInput(false)
                    }
                }
            }

            // Example with count 5: i = 0 shows "5 of 5" and disables down; i = 4 shows "1 of 5"
            // and disables up. Buttons are enabled again only at i = 1 and i = count − 2, one step
            // away from each end.
            override fun goToMessage(pendingId: Long, i: Int, count: Int) {
                val index = count - i
                setSearchedMessageId(pendingId)
                listFragment?.setPendingId(pendingId)
                if (i == 0) {
                    bottomSheet?.disableSearchDownButton(inputMode)
                } else if (i == 1) {
                    bottomSheet?.enableSaerchDownButton(inputMode)
                }
                if (i == count - 1) {
                    bottomSheet?.disableSearchUpButton(inputMode)
                } else if (i == count - 2) {
                    bottomSheet?.enableSearchUpButton(inputMode)
                }
                bottomSheet?.showSearchResultInfoText("$index of $count")
                Logger.log("CHAT_SEARCH ", "goToMessage", "$index of $count")
                showBottomSearchView()
                conversationAdapter.notifyDataSetChanged()

                listFragment?.scrollToMessage(pendingId)
            }

            override fun setSearchKey(_searchKey: String) {
                bottomSheet.showSearchResultInfoText("")
                Logger.debug("sssssssssssss", "setSearchKey")
                Logger.log("CHAT_SEARCH ", "_searchKey: ", _searchKey)
                conversationAdapter.setSearchKey(_searchKey, inputMode)
            }

            // No result resets to MESSAGE mode, sends an empty query, clears the highlight,
            // disables both arrows and shows the no-results text.
            override fun onNotFound() {
                Logger.log("CHAT_SEARCH ", "notFounded")
                bottomSheet.disableSearchArrowButtons()
                inputMode = MessageFilter.MESSAGE
                arrowHandler?.onSend("", true, inputMode)
                setSearchedMessageId(-1)
                conversationAdapter.setSearchKey("", inputMode)
                bottomSheet.disableSearchArrowButtons()
                conversationAdapter.notifyDataSetChanged()
                bottomSheet.showSearchResultInfoText(context!!.getString(R.string.no_results))
            }

            // The text shows the position; with more than one result, DATE enables the down arrow
            // and the other modes enable the up arrow.
            override fun onFound(position: Int) {
                Logger.log("CHAT_SEARCH ", "onFound", position.toString())
                bottomSheet?.showSearchResultInfoText(position.toString())
                if (position > 1) {
                    when (inputMode) {
                        MessageFilter.DATE -> {
                            bottomSheet?.enableSearchArrowDownButton()
                        }
                        MessageFilter.MESSAGE, MessageFilter.CONTACTS -> {
                            bottomSheet?.enableSearchArrowUpButton()
                        }
                        else -> {
                        }
                    }
                }
            }

        })
        postSearchRunnable()
        showBottomSearchView()
    }

    /**
     * Removing before posting keeps only one showSearchRunnable pending; it runs 300 ms later.
     */
    private fun postSearchRunnable() {
        handler2.removeCallbacks(hideSearchRunnable2)
        handler2.postDelayed(hideSearchRunnable2, 300)
    }

    private fun showBottomSearchView() {
        bottomSheet.setVisibility(View.VISIBLE)
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet.bottomSearchView?.visibility = View.VISIBLE
        bottomSheet.bottomSearchView?.bringToFront()

    }

    /**
     * Example: "ab" searches messages. "a" with count 0 is ignored. "a" with count 1 or more is
     * treated as a backspace, which switches to MESSAGE, sends an empty query and clears the
     * highlight, as an empty query does.
     */
    override fun onTextChanged(query: String, count: Int) {
        Logger.log("CHAT_SEARCH ", "onQueryTextChanged ", query + ", searchBy " + inputMode)

        val isBackspace = query.length == 1 && count >= query.length
        if (query.length == 1 && !isBackspace) {
            return
        }

        if (query.isEmpty() || isBackspace) {
            inputMode = MessageFilter.MESSAGE
        }

        when (inputMode) {
            MessageFilter.MESSAGE -> {
                arrowHandler?.onSend(if (isBackspace) "" else query, true, inputMode)
            }
            MessageFilter.CONTACTS -> {
                conversationScreen?.getContactFilterListView()?.visibility = View.VISIBLE
                contactsAdapter?.filter?.filter(query)
            }
            else -> {
            }
        }

        if (!query.isEmpty() && !isBackspace) {
            searchBar?.getClearButton()?.visibility = View.VISIBLE
            setSearchActive(true)
        } else {
            searchBar?.getClearButton()?.visibility = View.GONE
            setSearchedMessageId(-1)
            conversationAdapter.setSearchKey("", inputMode)
            bottomSheet.disableSearchArrowButtons()
            conversationAdapter.notifyDataSetChanged()
            postSearchRunnable()
        }
    }

    override fun onSearch() {
        Logger.log("CHAT_SEARCH ", "onSearchButtonClik ")
        arrowHandler?.onDismiss()
    }

    /**
     * Shows the soft keyboard for view and marks it open in the sheet; without an activity only
     * the focus and flag change.
     */
    fun showKeyboard2(view: View?) {
        val inputManager = if (activity != null) {
            activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        } else null
        view?.requestFocus()
        inputManager?.showSoftInput(view, 0)
        bottomSheet.keyboardIsOpen = true
    }

    /**
     * Two halves chosen by closeOnHide. When it is true and a panel is visible, the saved
     * keyboardAction runs; with no panel, only the close sound plays. When it is false and the
     * number is not blocked, the next action is chosen, a multi-line input container is shrunk
     * back, and an edited list is redrawn. Each half flips closeOnHide and starts its sheet
     * animation; a blocked number flips nothing.
     */
    private fun togglePanel() {
        if (closeOnHide) {
            if (isBottomViewVisible()) {
                if (keyboardAction != null) {
                    when (keyboardAction) {
                        ConversationFragment.KeyboardAction.OPEN_KEYBOARD -> {
                            closed = false
                            registerLayoutListener()
                            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                            showKeyboard2(bottomSheet.messageInput)
                        }
                        ConversationFragment.KeyboardAction.OPEN_EMOTIONS -> {
                            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                            if (!conversation!!.isGroup()) {
                                bottomSheet.messageInput?.requestFocus()
                            }
                        }
                        ConversationFragment.KeyboardAction.CLOSE -> {
                            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
                        }
                        null -> {}
                    }
                }
            } else {
                if (isChatSoundEnabled()) {
                    NotificationEngine.getInstance().getAudio().playOnce(R.raw.close_panel)
                    NotificationEngine.getInstance().getAudio().stopPlayback()

                }
            }
            // Flipped after the action, so the next call takes the other half.
            closeOnHide = !closeOnHide
            bottomSheet.startLeftAnimation()
        } else {
            if (isNotBlocked(conversation!!.number)) {
                if (isBottomViewVisible()) {
                    keyboardAction = ConversationFragment.KeyboardAction.OPEN_EMOTIONS
                } else if (bottomSheet.keyboardIsOpen) {
                    keyboardAction = ConversationFragment.KeyboardAction.OPEN_KEYBOARD
                } else {
                    keyboardAction = ConversationFragment.KeyboardAction.OPEN_KEYBOARD
                }

                if (bottomSheet.messageInput!!.lineCount > 1) {
                    val params = bottomSheet.sendTextContainer!!.layoutParams
                    params.height = DimenUtils.toPx(36)
                    bottomSheet.sendTextContainer!!.layoutParams = params
                }

                closeOnHide = !closeOnHide
                if (bottomSheet.isEditMode()) {
                    conversationAdapter.notifyDataSetChanged()
                }
                bottomSheet.startRightAnimation()
            }
        }
    }
    private var menuItemEnabled: Boolean = false
    private var isPanelBusy: Boolean = false

    val logTag12 = ConversationFragment::class.java.canonicalName!!

    // The chat's soft-input mode while no panel is open; the camera and video screens open from it.
    private val panelMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

    /**
     * Sets the activity window's soft-input mode.
     */
    private fun applyPanelMode(mode: Int) {
        activity?.window?.setSoftInputMode(mode)
    }

    private fun takePhoto() = takeMedia(false)

    private fun takeVideo() = takeMedia(true)

    // The camera app needs the camera permission; what it takes is shown and sent from the gallery, which needs the media one.
    private fun takeMedia(video: Boolean) {
        // The callback runs takeMedia again after a grant, so both checks repeat before the
        // capture screen opens with the "video" flag.
        val again = PermissionHelper.PermissionCallback { _, granted -> if (granted) takeMedia(video) }
        if (PermissionHelper.checkPermission(activity, 1002, true, again) && PermissionHelper.checkPermission(activity, 1007, true, again)) {
            startActivity(Intent(activity, TakePhotoActivity::class.java).putExtra("video", video))
        }
    }

    // Shows, swaps or hides the bottom panel that belongs to the chosen attachment type.
    private fun switchPanel(v: View?, newPanel: ConversationFragment.AttachmentType) {
        if (!this.isAdded) {
            return
        }
        // Reading childFragmentManager can throw once the fragment is being torn down; the switch
        // is then dropped.
        val fragmentManager: FragmentManager?
        try {
            fragmentManager = this.childFragmentManager
        } catch (e: Exception) {
            Logger.e(this.logTag12, e.message)
            return
        }

        if (fragmentManager == null) {
            return
        }
        val transaction = fragmentManager.beginTransaction()
        var fragment: Fragment? = fragmentManager.findFragmentByTag(newPanel.name)
        var needToAddFragmentToTransaction = false
        // A gallery fragment that already exists is told its menu animation ended before it is
        // shown again.
        if (fragment != null && fragment is ChatGalleryFragment) {
            (fragment as ChatGalleryFragment).onMenuAnimationEnd()
        }

        if (fragment == null) {
            needToAddFragmentToTransaction = true

            when (newPanel) {
                ConversationFragment.AttachmentType.EMOTIONS -> {

                    // The sound depends on whether the keyboard was open when the emoji panel was
                    // requested.
                    val smileyState = this.bottomSheet?.keyboardIsOpen
                    val soundId = if (smileyState == true) chatButtonsSoundId else hideMode
                    playPanelSound(soundId)

                    fragment = Fragment.instantiate(this.activity as Context, StickerPanelFragment::class.java.name)
                    val frg = fragment as StickerPanelFragment
                    frg.listener = object : StickerPanelFragment.StickerPanelListener {
                        override fun onStickerSelected(giphyResult: GiphyResult) {
                            onGiphyLongPress(giphyResult)
                        }

                        override fun onEmojiSelected(value: String?) {
                            if (value == null) {
                                return
                            }
                            // Emoji chosen in the panel go out at once as an emoticon message
                            // (performAction type 3); onTextInserted only inserts smiley text into
                            // the input.
                            performAction(3, null, "", 0, "", value, 0.0, 0.0)
                        }

                        override fun onTextInserted(smiley: SpannableStringBuilder) {
                            DimenUtils.insertText(this@ConversationFragment.bottomSheet.messageInput, smiley, null)
                        }

                        override fun onPanelRefresh() {
                            this@ConversationFragment.bottomSheet.messageInput!!.dispatchKeyEvent(
                                    KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        }

                        override fun onPageChanged(position: Int) {
                            // Leaving the panel page at position 2 while a GIF state is active
                            // hides the GIF panel and returns focus to the input.
                            if (position != 2) {
                                if (this@ConversationFragment.bottomSheet?.gifState != ConversationBottomSheet.GifState.NONE) {

                                    this@ConversationFragment.bottomSheet?.revertToHideState()
                                    this@ConversationFragment.bottomSheet?.removeGifPanel()

                                    this@ConversationFragment.bottomSheet?.messageInput!!.requestFocus()
                                }
                            }
                        }
                    }

                    this@ConversationFragment.bottomSheet?.keyboardIsOpen = false
                }
                ConversationFragment.AttachmentType.GALLERY -> {
                    val galleryState = !this.bottomSheet!!.keyboardIsOpen && !this.isBottomViewVisible()
                    val galleryId = if (galleryState) hideMode else chatButtonsSoundId
                    playPanelSound(galleryId)

                    fragment = Fragment.instantiate(this.activity as Context, ChatGalleryFragment::class.java.name)
                    val galleryFragment = fragment as ChatGalleryFragment?
                    itemsSource = galleryFragment
                    galleryFragment!!.setHost(this)
                }
                ConversationFragment.AttachmentType.LOCATION -> {
                    closeBottomSheetWithNoAnim()

                    playPanelSound(chatButtonsSoundId)

                    // The location picker is started 100 ms after the sheet closes.
                    Handler().postDelayed(Runnable { startActivity(Intent(activity, MapLocationPicker::class.java)) }, 100)
                }

                ConversationFragment.AttachmentType.CAMERA -> {
                    closeBottomSheetWithNoAnim()
                    playPanelSound(chatButtonsSoundId)

                    // A two-row chooser: row 0 takes a photo and row 1 records a video. Neither
                    // starts while the video-call chat buttons are shown, and video is refused
                    // while a compression is running.
                    val fragment1 = CallTypeDialog()
                    fragment1.setHeaderVisible(false)

                    val items = ArrayList<BottomSheetAdapter.SheetItem>()
                    items.add(BottomSheetAdapter.SheetItem(
                            R.drawable.ic_action_photo,
                            R.string.take_photo_title))

                    items.add(BottomSheetAdapter.SheetItem(
                            R.drawable.ic_action_video,
                            R.string.take_video_title))
                    val adapter = BottomSheetAdapter(this.activity as Context, items)
                    fragment1.setAdapter(adapter as BaseAdapter)
                    fragment1.setItemSelectionListener(object : IndexCallback {
                        override fun onIndex(index: Int) {
                            this@ConversationFragment.applyPanelMode(this@ConversationFragment.panelMode)
                            when (index) {
                                0 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    this@ConversationFragment.closeBottomSheetWithNoAnim()
                                    this@ConversationFragment.takePhoto()
                                }
                                1 -> if (!CallingFragmentActivity.chatScreenButtonsState) {
                                    val checker = VideoConverter.getInstance()
                                    if (!checker.isConverting()) {
                                        this@ConversationFragment.closeBottomSheetWithNoAnim()
                                        this@ConversationFragment.takeVideo()
                                    } else {
                                        this@ConversationFragment.showMessageRes(R.string.is_on_another_process)
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    })

                    fragment1.show(childFragmentManager, newPanel.name)
                }

                ConversationFragment.AttachmentType.CONTACT -> {
                    closeBottomSheetWithNoAnim()
                    checkContactsPermission()
                }

                ConversationFragment.AttachmentType.FILE_TRANSFER -> {
                    closeBottomSheetWithNoAnim()

                    playPanelSound(chatButtonsSoundId)

                    // Document picking uses ACTION_OPEN_DOCUMENT from API 19 and
                    // ACTION_GET_CONTENT before that, for any type of openable file; the result
                    // comes back to onActivityResult.
                    val intent: Intent
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                        intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    } else {
                        intent = Intent(Intent.ACTION_GET_CONTENT)
                    }
                    intent.type = "*/*"
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
                    startActivityForResult(intent, this.fileRequestCode)
                }
                ConversationFragment.AttachmentType.VOICE_RECORD -> {
                    fragment = Fragment.instantiate(this.activity as Context, VoiceRecordFragment::class.java.name)
                    (fragment as VoiceRecordFragment).setListener(this)
                }
                // Opening the keyboard registers the layout listener to measure it. If a panel is
                // visible, the input's touch listener and the emoji button are disabled until
                // animatePanel ends.
                ConversationFragment.AttachmentType.KEYBOARD -> {

                    this.closed = false
                    registerLayoutListener()

                    if (isBottomViewVisible()) {
                        this.bottomSheet?.messageInput!!.setOnTouchListener(null)
                        this.bottomSheet?.emotionsButton!!.isEnabled = false
                        showKeyboard2(this.bottomSheet?.messageInput)
                        playPanelSound(chatButtonsSoundId)

                    } else {
                        if (this.bottomSheet?.keyboardIsOpen == false) {
                            playPanelSound(hideMode)
                        }
                    }

                   if (this.bottomSheet?.gifState == ConversationBottomSheet.GifState.SHOW) {
                        this.toggleGifPanel()
                    }

                }
                // Hide-all closes the keyboard and turns the menu button back to its closed state
                // when a GIF state is active.
                ConversationFragment.AttachmentType.HIDE_ALL -> {
                    if (this.bottomSheet?.keyboardIsOpen == true) {
                        hideKeyboard(this.bottomSheet?.messageInput)
                    }
                    if (this.bottomSheet?.gifState != ConversationBottomSheet.GifState.NONE) {
                        this.bottomSheet?.rotateOpenMenuContainerBtn(ConversationBottomSheet.MenuButtonState.CLOSE, false)
                    }
                    playPanelSound(closePanelSoundId)
                }
            }
        } else {

            // When the fragment already exists only the sound is chosen: open when nothing is
            // showing, close when the visible gallery is hidden or re-selected, and the button
            // sound otherwise.
            if (!this.isBottomViewVisible() && this.bottomSheet?.keyboardIsOpen == false) {
                playPanelSound(hideMode)
            } else if (this.attachment === ConversationFragment.AttachmentType.GALLERY && this.isBottomViewVisible() && (newPanel === ConversationFragment.AttachmentType.HIDE_ALL || newPanel === ConversationFragment.AttachmentType.GALLERY)) {
                playPanelSound(closePanelSoundId)
            } else {
                playPanelSound(chatButtonsSoundId)
            }
        }

        // Any switch other than to the keyboard stops measuring, which also marks the keyboard
        // closed.
        if (newPanel != ConversationFragment.AttachmentType.KEYBOARD) {
            unregisterLayoutListener()
        }

        val changePanel = this.attachment != null && this.attachment === newPanel
        val viewShowedBefore = v != null && v.visibility == View.VISIBLE
        val fragmentExists = fragment != null
        var action = PanelAction.NONE
        // Outcomes: the same panel while visible gives HIDE with both icons off; any panel while
        // hidden gives SHOW; another panel while visible gives OPEN_KEYBOARD for the keyboard,
        // otherwise DO_NOTHING, so the content swaps without animation.
        if (!changePanel && !viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, true)
            action = PanelAction.SHOW
        } else if (changePanel && !viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, true)
            action = PanelAction.SHOW
        } else if (!changePanel && viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, true)
            action = if (newPanel == ConversationFragment.AttachmentType.KEYBOARD) {
                PanelAction.OPEN_KEYBOARD
            } else {
                PanelAction.DO_NOTHING
            }
        } else if (changePanel && viewShowedBefore) {
            setTabIconActive(this.attachment, false)
            setTabIconActive(newPanel, false)
            action = PanelAction.HIDE
        }

        if (this.currentFragment != null) {
            transaction.hide(this.currentFragment!!)
        }

        // Types with no fragment, such as KEYBOARD and HIDE_ALL, only animate a visible container.
        // Example: gallery visible and HIDE_ALL requested gives DO_NOTHING, which becomes HIDE
        // here, so the container slides away.
        if (fragmentExists) {
            if (needToAddFragmentToTransaction) {
                transaction.add(R.id.bottom_view_fragment_holder, fragment!!, newPanel.name)
            }
            transaction.show(fragment!!)
            this.currentFragment = fragment
            this.animatePanel(v, action)
        } else if (viewShowedBefore) {
            if (action != PanelAction.OPEN_KEYBOARD) {
                this.animatePanel(v, PanelAction.HIDE)
            } else {
                this.animatePanel(v, action)
            }
        }
        transaction.commitAllowingStateLoss()
        this.attachment = newPanel
    }

    /**
     * SHOW slides the panel up from its own height in 200 ms and hides the keyboard under
     * ADJUST_PAN. HIDE makes it GONE at once with a 100 ms slide. OPEN_KEYBOARD slides it down
     * over 500 ms and makes it GONE at the end.
     */
    private fun animatePanel(panel: View?, action: PanelAction) {
        if (action == PanelAction.NONE || panel == null) {
            return
        }

        val fromYDelta: Float
        val toYDelta: Float
        val duration: Long

        when (action) {
            PanelAction.SHOW -> {

                fromYDelta = panel.getHeight().toFloat()
                toYDelta = 0.0f

                val window = this.activity?.getWindow()
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

                hideKeyboard(this.bottomSheet?.messageInput)

                panel.visibility = View.VISIBLE
                duration = 200
            }
            PanelAction.HIDE -> {
                fromYDelta = 0.0f
                toYDelta = panel.getHeight().toFloat()
                duration = 100
                panel.visibility = View.GONE
            }
            PanelAction.OPEN_KEYBOARD -> {
                fromYDelta = 0.0f
                toYDelta = panel.getHeight().toFloat()
                duration = 500
            }
            else -> return
        }

        val translate = TranslateAnimation(0f, 0f, fromYDelta, toYDelta)
        translate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

                val window = this@ConversationFragment.activity?.getWindow()
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
            }

            // At the end the window goes back to ADJUST_RESIZE, and the emoji button, the input
            // and its touch listener, removed when the keyboard was opened over a panel, are
            // restored.
            override fun onAnimationEnd(animation: Animation) {
                if (action == PanelAction.OPEN_KEYBOARD) {
                    panel.visibility = View.GONE
                }
                val window = this@ConversationFragment.activity?.window
                window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

                val sheet = this@ConversationFragment.bottomSheet
                if (sheet != null) {
                    sheet.emotionsButton?.setEnabled(true)
                }
                val sheet2 = this@ConversationFragment.bottomSheet
                if (sheet2 != null) {
                    sheet2.messageInput?.setEnabled(true)
                }
                val sheet3 = this@ConversationFragment.bottomSheet
                if (sheet3 != null) {
                    sheet3.messageInput?.setOnTouchListener(this@ConversationFragment.touchListener)
                }

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        translate.setDuration(duration)
        panel.startAnimation(translate)
    }

    /**
     * Only EMOTIONS, GALLERY and VOICE_RECORD have icons to change; an active EMOTIONS tab shows
     * the keyboard symbol on the smiley button.
     */
    private fun setTabIconActive(attachmentType: ConversationFragment.AttachmentType?, active: Boolean) {
        if (attachmentType == null) {
            return
        }

        when (attachmentType) {
            ConversationFragment.AttachmentType.EMOTIONS -> if (active) {
                this@ConversationFragment.bottomSheet?.changeSmileyButtonState(ConversationBottomSheet.InputMode.KEYBOARD)
            } else {
                this@ConversationFragment.bottomSheet?.changeSmileyButtonState(ConversationBottomSheet.InputMode.SMILEY)
            }
            ConversationFragment.AttachmentType.GALLERY -> if (active) {
                this@ConversationFragment.bottomSheet?.galleryBtn!!.setImageResource(R.drawable.conversation_gallery_active)
            } else {
                this@ConversationFragment.bottomSheet?.galleryBtn!!.setImageResource(R.drawable.conversation_gallery)
            }
            ConversationFragment.AttachmentType.VOICE_RECORD -> if (active) {
                bottomSheet?.sendVoiceLayout!!.setBackgroundResource(0)
                bottomSheet?.sendImageVoice!!.setImageResource(R.drawable.mic_icon_active)
            } else {
                bottomSheet?.sendVoiceLayout!!.setBackgroundResource(R.drawable.mic_icon_background)
                bottomSheet?.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
            }
            else -> {
            }
        }
    }
    private var keyboardWasOpen: Boolean = false

    interface ScrollListener {
        fun onScrollStateChanged(visible: Boolean)
    }

    override fun getCount2(): Int = computeContentWidth()

    // Screen width minus a 50dp margin.
    private fun computeContentWidth(): Int {
        val display = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(display)
        return display.widthPixels - DimenUtils.dpToPx(50)
    }

    private fun registerLayoutListener() {
        conversationScreen?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Unregistering also clears keyboardIsOpen, so every switch away from the keyboard marks it
     * closed.
     */
    private fun unregisterLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            conversationScreen?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } else {
            conversationScreen?.viewTreeObserver?.removeGlobalOnLayoutListener(layoutListener)
        }
        bottomSheet.keyboardIsOpen = false
    }

    /**
     * Sizes the panel container to the measured keyboard height, so a panel takes the same space
     * the keyboard did.
     */
    private fun setBottomViewHeight(height: Int) {
        conversationScreen?.bottomViewContainer?.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        conversationScreen?.bottomViewContainer?.requestLayout()
        conversationScreen?.bottomViewContainer?.invalidate()
        conversationScreen?.bottomViewContainer?.refreshDrawableState()
    }

    /**
     * Callback-to-panel mapping as wired here: this one and onKeyboardShown open the gallery,
     * onEmotionsClicked the file picker, onGifPanelHidden the camera chooser, onMenuOpened the
     * location picker and onAttachPressed the contact picker.
     */
    override fun onAttachmentMenuOpened() {
        switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
    }

    /**
     * Sends the selected gallery items, or the typed text when none are selected, then closes the
     * sheet afterwards if emojiVisible is set.
     */
    override fun onContactClicked() {
        if (isNotBlocked(conversation?.jid)) {
            sendSelectedMedia()
            uiHandler.post(object : Runnable {
                override fun run() {
                    if (emojiVisible) {
                        closeBottomSheetWithNoAnim()
                    }
                }
            })
        }
    }

    /**
     * A locked or stopped recording is closed out: the UI returns to mic mode and, if a file path
     * exists, recording stops, the wake lock is released and the clip is sent when it lasts at
     * least 1 second.
     */
    override fun onGifPanelShown() {
        if (recordState == ConversationOptions.LOCK || recordState == ConversationOptions.PROCESS) {
            setRecordState(ConversationOptions.NONE)
            hideVisualizer()
            setFantasticGroupCanDrag(true)
            bottomSheet.fantasticGroup.scaleDownMicLayout()
            bottomSheet.hideVoicePlayView()
            bottomSheet.showMenuBottomView()
            bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
            if (BaseScreenFragment.getRecordService().currentPath == null || BaseScreenFragment.getRecordService().currentPath.length == 0) {
                return
            }
            if (closeOnHide) {
                bottomSheet.menuBtnContainer.visibility = View.VISIBLE
            }
            BaseScreenFragment.getRecordService().stopRecording(null)
            releaseWakeLock()
            val duration = BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().currentPath)
            val sec = DimenUtils.toSeconds(duration.toLong())
            if (sec < 1) return
            val durationSec = DimenUtils.toSeconds(duration.toLong())
            val url = BaseScreenFragment.getRecordService().currentPath
            sendFileMessage(url, durationSec, null)
            bottomSheet.sendAndVoiceButtonsVisibility(false)
        }
    }

    override fun onEmotionsClicked() {
        if (isNotBlocked(conversation!!.jid)) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.FILE_TRANSFER)
        }
    }

    /**
     * Null or one-character ids are not checked and count as not blocked. A blocked id shows the
     * block dialog and returns false.
     */
    private fun isNotBlocked(jid: String?): Boolean {
        if (jid != null && jid.length > 1) {
            val myProfile = NotificationEngine.getInstance().blockContactService.getBlockedNumber(jid)
            if (myProfile != null) {
                CallHelper.showBlockContactDialog(activity, jid, null)
                return false
            }
        }
        return true
    }

    override fun onKeyboardShown() {
        switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
    }

    /**
     * Under low memory a warning is shown first and its OK button opens the camera chooser anyway;
     * otherwise the chooser opens only for unblocked chats.
     */
    override fun onGifPanelHidden() {
        if (memoryInfo.lowMemory) {
            val lowMemoryWarning = AlertDialogHelper.createBuilder(context)
            lowMemoryWarning.setMessage(getString(R.string.memory_is_full_message))
            lowMemoryWarning.setCancelable(true)
            lowMemoryWarning.setPositiveButton(getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.CAMERA)
                    }
                })
            lowMemoryWarning.create().show()
        } else if (isNotBlocked(conversation?.jid)) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.CAMERA)
        }
    }

    private val memoryInfo: ActivityManager.MemoryInfo
        get() {
            val activityManager =
                context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            return memoryInfo
        }

    override fun onMenuOpened() {
        if (isNotBlocked(conversation?.jid)) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.LOCATION)
        }
    }

    override fun onAttachPressed() {
        if (isNotBlocked(conversation?.jid)) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.CONTACT)
        }
    }

    override fun onAttachmentClosed() {}

    override fun onInputFocused() {}

    /**
     * Toggles between the keyboard and the emoji panel with the input and emoji button disabled
     * until animatePanel ends. The emoji button's padding is changed to suit each state.
     */
    override fun onEditStarted() {
        if (isNotBlocked(conversation?.jid)) {
            bottomSheet.emotionsButton?.isEnabled = false
            bottomSheet.messageInput?.isEnabled = false
            if (isBottomViewVisible()) {
                switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                bottomSheet.emotionsButton!!.setPadding(
                    DimenUtils.dpToPx(6),
                    DimenUtils.dpToPx(6),
                    DimenUtils.dpToPx(6),
                    DimenUtils.dpToPx(6)
                )
            } else {
                switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                bottomSheet.emotionsButton!!.setPadding(
                    -1,
                    DimenUtils.dpToPx(6),
                    DimenUtils.dpToPx(11),
                    DimenUtils.dpToPx(8)
                )
                if (conversation != null && !conversation!!.isGroup) {
                    bottomSheet.messageInput?.requestFocus()
                }
            }
        }
    }

    /**
     * While a GIF state is HIDE this reopens it; otherwise it toggles the side panel.
     */
    override fun onAttachClicked() {
        if (bottomSheet.gifState == ConversationBottomSheet.GifState.HIDE) {
            toggleGifPanel()
        } else {
            togglePanel()
        }
    }

    /**
     * Plays the unsent recording under this screen's fixed id, drawing progress on the wave view.
     */
    @Throws(IOException::class)
    override fun onAudioWaveStart(audioWaveView: AudioWaveView) {
        BaseScreenFragment.getRecordService().play(BaseScreenFragment.getRecordService().currentPath, conversationId, audioWaveView)
    }

    /**
     * Seeks the preview to the wave view's progress and plays from there.
     */
    override fun onAudioWaveUpdate(audioWaveView: AudioWaveView) {
        BaseScreenFragment.getRecordService().seekAndPlay(BaseScreenFragment.getRecordService().currentPath,
            conversationId,
            audioWaveView,
            audioWaveView.progress.toInt())
    }

    /**
     * Sets the play/pause icon from the current paused state, then asks the record service to play
     * the current file.
     */
    override fun cancelRecording(audioWaveView: AudioWaveView) {
        try {
            val f = File(getRecordService().currentPath)
            if (bottomSheet.playVoiceFile != null) {
                if (BaseScreenFragment.getRecordService().isPaused()) bottomSheet.playVoiceFile!!
                    .setImageResource(R.drawable.pause_voice) else bottomSheet.playVoiceFile!!
                    .setImageResource(R.drawable.play_voice)
            }
            getRecordService().play(f.absolutePath, conversationId, audioWaveView)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Stops any preview that is playing, then resets the input, which also deletes the recorded
     * file.
     */
    override fun onAttachmentOpened() {
        if (BaseScreenFragment.getRecordService().playState === VoiceMessageManagerImpl.VoiceState.IN_PLAY) {
            getRecordService().stopPlaying()
        }
        resetInputState()
    }

    override fun onEditModeChanged(editMode: Boolean) {
        if (messageService != null) {
            messageService!!.setChatFlag(editMode, conversation?.jid)
        }
    }

    /**
     * In DATE mode up and down call the opposite search methods from the other modes.
     */
    override fun onSearchUpClicked() {
        Logger.log("CHAT_SEARCH ", "arrowUpClick ")
        if (arrowHandler == null) {
            return
        }
        if (inputMode === MessageFilter.DATE) {
            arrowHandler?.onAttach()
        } else {
            arrowHandler?.onDismiss()
        }
    }

    override fun onSearchDownClicked() {
        Logger.log("CHAT_SEARCH ", "arrowDownClick ")
        if (arrowHandler == null) {
            return
        }
        if (inputMode === MessageFilter.DATE) {
            arrowHandler?.onDismiss()
        } else {
            arrowHandler?.onAttach()
        }
    }
    private var pendingHide = false

    override fun onGifHidden() {
        conversationScreen?.showGifLayout()
    }

    override fun getGifLayout(): GifLinearLayout? = conversationScreen!!.gifsLinearLayout

    override fun onGifsClosed() {
        setGifsAnimating(true)
        appBar?.let { ViewUtils.showWithAnimation(it) }
    }

    /**
     * Opens GifsFragment over main_layout on the activity back stack with the result in both its
     * arguments and its setter, hides the app bar, and stops list GIF animations 500 ms later.
     * onGifsClosed restarts them and shows the app bar again.
     */
    private fun showGiphyResult(giphyResult: GiphyResult) {
        val fragment = GifsFragment()
        fragment.setCallback(this)
        appBar?.let { ViewUtils.hideWithAnimation(it) }
        val bundle = Bundle()
        bundle.putSerializable("giphyResult", giphyResult)
        fragment.arguments = bundle
        fragment.setGiphyResult(giphyResult)
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.main_layout, fragment)
            ?.addToBackStack("")
            ?.commit()

        Handler().postDelayed({ setGifsAnimating(false) }, 500)
    }

    /**
     * Does nothing when chat sounds are off. Each known id plays its sound and then calls
     * stopPlayback; any other id plays nothing.
     */
    private fun playPanelSound(i: Int) {
        if (!isChatSoundEnabled()) {
            return
        }
        if (i == hideMode) {
            NotificationEngine.getInstance().getAudio().playOnce(R.raw.open_panel)
            NotificationEngine.getInstance().getAudio().stopPlayback()
        } else if (i == chatButtonsSoundId) {
            NotificationEngine.getInstance().getAudio().playLoop(R.raw.chat_buttons)
            NotificationEngine.getInstance().getAudio().stopPlayback()
        } else if (i == closePanelSoundId) {
            NotificationEngine.getInstance().getAudio().playOnce(R.raw.close_panel)
            NotificationEngine.getInstance().getAudio().stopPlayback()
        }
    }

    fun isChatSoundEnabled(): Boolean {
        // The setting is read once and cached: -1 unknown, 1 enabled, 0 disabled
        if (chatSoundState == -1) {
            chatSoundState =
                if (BaseScreenFragment.getSettings().getBoolean("com.simusamobi.voip.CHAT_SOUND", true)) 1 else 0
        }
        return chatSoundState == 1
    }

    /**
     * From SHOW, the GIF panel opens as HIDE and the keyboard is shown with measurement on.
     * Otherwise the state becomes SHOW and, for an unblocked chat, the next keyboard action is
     * chosen, a multi-line input is shrunk and the emoji panel opens.
     */
    private fun toggleGifPanel() {
        if (bottomSheet.gifState == ConversationBottomSheet.GifState.SHOW) {
            bottomSheet.showGifPannel()
            bottomSheet.gifState = ConversationBottomSheet.GifState.HIDE
            pendingHide = false
            registerLayoutListener()
            showKeyboard2(bottomSheet.messageInput)
        } else {
            bottomSheet.gifState = ConversationBottomSheet.GifState.SHOW
            if (isNotBlocked(conversation?.number)) {
                if (isBottomViewVisible()) {
                    keyboardAction = KeyboardAction.OPEN_EMOTIONS
                } else if (bottomSheet.keyboardIsOpen) {
                    keyboardAction = KeyboardAction.OPEN_KEYBOARD
                } else {
                    keyboardAction = KeyboardAction.OPEN_KEYBOARD
                }
                if (bottomSheet.messageInput != null) {
                    // A multi-line input is shrunk back to a single line height
                    if (bottomSheet.messageInput!!.lineCount > 1) {
                        val layoutParams = bottomSheet.sendTextContainer?.layoutParams
                        layoutParams?.height = DimenUtils.dpToPx(36)
                        bottomSheet.sendTextContainer?.layoutParams = layoutParams
                    }
                }
                switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
            }
        }
    }

    /**
     * Entering from NONE or REVERTED restores the draft into the input with smiley spans and the
     * cursor at the end. From REVERTED, the sticker panel is moved to page 0 one second later.
     * Entering SHOW from NONE saves the draft and disables swiping.
     */
    override fun onGifClicked() {
        var isnew = false
        if (bottomSheet.gifState == ConversationBottomSheet.GifState.NONE || bottomSheet.gifState == ConversationBottomSheet.GifState.REVERTED) {
            val s = loadIncompleteText(conversation)
            if (context == null) {
                return
            }
            val builder = SpannableStringBuilder()

            isnew = EmoticonHelper.appendSmileySpans(s, builder, context!!.resources)
            if (isnew) {
                DimenUtils.setTextSafe(bottomSheet.messageInput, builder, null, TextView.BufferType.SPANNABLE)
                try {
                    bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                if (s != "") {
                    bottomSheet.setUnsendedText(s)
                }
                bottomSheet.messageInput!!.setSelection(s.length)
            }
            if (currentFragment is StickerPanelFragment) {
                if (bottomSheet.gifState == ConversationBottomSheet.GifState.REVERTED) {
                    ZangiApplication.getMainHandler().postDelayed({
                        val currFrag = currentFragment as StickerPanelFragment
                        currFrag.onPositionSelected(0)
                    }, 1000)
                }
            }
            conversationScreen?.viewActionsContentView?.setSwipingEnabled(true)
        } else {
            if (bottomSheet.gifState == ConversationBottomSheet.GifState.SHOW && bottomSheet.gifLastState == ConversationBottomSheet.GifState.NONE) {
                saveIncompleteText(
                    conversation,
                    if (bottomSheet.messageInput != null) bottomSheet.messageInput!!.text else ""
                )
            }
            conversationScreen?.viewActionsContentView?.setSwipingEnabled(false)
        }
    }

    /**
     * Returns "" when detached or when the conversation has no jid. A draft with smileys is set as
     * spanned text with the cursor moved to the end; otherwise the plain text goes into the sheet.
     */
    fun loadIncompleteText(c: Conversation?): String {
        if (!isAdded) {
            return ""
        }
        var str = ""
        if (c != null && !TextUtils.isEmpty(c.jid)) {
            str = c.getIncompleteText() ?: ""
            Logger.log(logTag12, "__setIncompleteText__  GET  jid = " + c.jid + " setIncompleteText = " + str)
            val builder = SpannableStringBuilder()
            val isnew = EmoticonHelper.appendSmileySpans(str, builder, resources)
            if (isnew) {
                DimenUtils.setTextSafe(bottomSheet.messageInput, builder, null, TextView.BufferType.SPANNABLE)
                try {
                    bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } else {
                if (str !== "") {
                    bottomSheet.setUnsendedText(str)
                }
                bottomSheet.messageInput!!.setSelection(str.length)
            }
        }
        return str
    }

    /**
     * Writes only when the text differs from the stored draft: first to the conversation object,
     * then through the presenter. A null text is saved as "".
     */
    fun saveIncompleteText(c: Conversation?, charSequence: CharSequence?) {
        if (c != null && !TextUtils.isEmpty(c.jid)) {
            val str: String? = charSequence?.toString() ?: ""
            val str2: String? = c.getIncompleteText()
            if (!TextUtils.equals(str2, str)) {
                c.setIncompleteText(str)
                Logger.log(
                    logTag12,
                    "__setIncompleteText__  SET  jid = " + c.jid + " setIncompleteText = " + str
                )
                messageService?.saveIncompleteText(c ?: return, str ?: "")
            }
        }
    }

    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        val pm = activity?.getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "by record")
            wakeLock?.let {
                if (!it.isHeld) {
                    it.acquire()
                }
            }
        }
    }

    /**
     * Only a preview in PROCESS state is updated. The pause icon and playing time are shown when
     * the record service is playing this screen's preview; otherwise the play icon.
     */
    fun updatePlayVoiceIcon() {
        if (bottomSheet.playVoiceFile == null || recordState != AttachmentMenu.ConversationOptions.PROCESS) {
            return
        }
        if (BaseScreenFragment.getRecordService().playingPath == conversationId && BaseScreenFragment.getRecordService().playState == VoiceMessageManagerImpl.VoiceState.IN_PLAY) {
            bottomSheet.playVoiceFile!!.setImageResource(R.drawable.pause_voice)
            bottomSheet.voiceTimeText!!.text = BaseScreenFragment.getRecordService().playingTime
        } else {
            bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
        }
    }
    private var isRecording = false

    /**
     * The lock icon becomes visible and slides from 100 to 0 on the Y axis over 100 ms.
     */
    fun showMicAnimation() {
        initLockView()?.visibility = View.VISIBLE
        ViewUtils.translateY(initLockView(), 100f, 0f, 100).start()
    }

    fun showVisualizerBackground() {
        conversationScreen?.visualizerBackground?.animate()?.setDuration(100)
            ?.translationY(0f)?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    getConversationScreen()?.visualizerBackground?.visibility = View.VISIBLE
                }
            })?.start()
    }

    /**
     * Reports the current recording stage to the caller.
     */
    override fun onCreateContactRequested(): ConversationOptions = recordState

    private fun playCancelSound() {
        if (isChatSoundEnabled()) {
            NotificationEngine.getInstance().getAudio().playOnce(R.raw.cancel_voice_message)
            NotificationEngine.getInstance().getAudio().stopPlayback()
        }
    }

    /**
     * True when the input holds any text.
     */
    override fun onClose() = bottomSheet.messageInput!!.text.length > 0

    private fun releaseWakeLock() {
        if (wakeLock != null && wakeLock!!.isHeld)
            wakeLock!!.release()
    }

    /**
     * Click-started recordings drive the timer: RECORDING starts it and STOP_RECORDING stops it. A
     * stop during a live AV session also resets the input to mic mode. The scroll button returns
     * if the list was away from its end.
     */
    fun onRecordStateChanged(type: VoiceState) {
        when (type) {
            VoiceState.RECORDING -> {
                if (recordTrigger == MenuItemListener.CLICK) {
                    startRecordTimer()
                }
            }

            VoiceState.STOP_RECORDING -> {
                if (isKeyboardOpen) {
                    conversationScreen?.scrollButton?.visibility = View.VISIBLE
                }

                if (recordTrigger == MenuItemListener.CLICK) {
                    stopRecordTimer()
                    if (AvSession.hasLiveSession()) {
                        resetToMicMode()
                        resetInputState()
                    }
                }
            }

            else -> {}
        }
    }

    private fun resetToMicMode() {
        hideVisualizer()
        setRecordState(ConversationOptions.NONE)
        bottomSheet.showMenuBottomView()
        setFantasticGroupCanDrag(true)
        bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
    }

    /**
     * LOCK turns the label into a tappable CANCEL. Otherwise a slide-to-cancel hint shows an arrow
     * on the left exactly when isRtl equals isCancelRight, and on the right otherwise.
     */
    private fun updateCancelButton() {
        if (bottomSheet.recordCancelText == null) return
        if (recordState === ConversationOptions.LOCK) {
            bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            bottomSheet.recordCancelText!!.setTextColor(resources.getColor(R.color.app_main_color))
            bottomSheet.recordCancelText!!.setText(R.string.cancel)
            bottomSheet.recordCancelText!!.isAllCaps = true
            bottomSheet.recordCancelText!!.setOnClickListener { playCancelSound(); resetRecording() }
        } else {
            if (isRtl) {
                if (isCancelRight) {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)

                } else {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)

                }
            } else {
                if (isCancelRight) {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                } else {
                    bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                }
            }
            bottomSheet.recordCancelText!!.setTextColor(resources.getColor(R.color.slide_to_cancel_color))
            bottomSheet.recordCancelText!!.setText(R.string.cancel_recording_text)
            bottomSheet.recordCancelText!!.isAllCaps = false
            bottomSheet.recordCancelText!!.setOnClickListener(null)
        }
    }

    private fun showRecordingLayout() {
        bottomSheet.showMenuBottomView()
        resetInputState()
        resetRecording()
        bottomSheet.fantasticGroup.canDrag = true
        bottomSheet.fantasticGroup.scaleDownMicLayout()
    }

    /**
     * Synchronized, and it stops any running timer first, so only one timer exists. Every 100 ms
     * it shows the elapsed time (with 7,199,900 ms left, 100 ms) and feeds the recorder's max
     * amplitude to the visualizer; the mic pulse starts on the UI thread.
     */
    @Synchronized
    private fun startRecordTimer() {
        stopRecordTimer()
        if (bottomSheet == null || conversationScreen == null) return
        hideTimer = object : CountDownTimer(MAX_RECORD, 100) {
            override fun onTick(l: Long) {
                if (bottomSheet == null) return
                val time = DateTimeUtils.formatElapsed(MAX_RECORD - l)
                if (bottomSheet.recordTimerText == null) return
                try {
                    if (time != bottomSheet.recordTimerText!!.text.toString()) {
                        bottomSheet.recordTimerText!!.text = time
                    }
                } catch (e: Exception) {
                    bottomSheet.recordTimerText!!.text = time
                }
                var max = 0
                try {
                    if (BaseScreenFragment.getRecordService().recorder != null)
                        max = BaseScreenFragment.getRecordService().recorder.maxAmplitude
                } catch (e: NullPointerException) {
                }

                getConversationScreen()?.visualizerView?.update(max)

            }

            override fun onFinish() {

            }
        }.start()
        uiHandler.post { startMicPulse() }
    }

    /**
     * Resets the clock text to formatElapsed(0) and stops the pulse on the view's own thread, so
     * it can be called from other threads.
     */
    @Synchronized
    private fun stopRecordTimer() {
        if (hideTimer != null) {
            hideTimer?.cancel()
            hideTimer = null
        }

        bottomSheet.recordTimerText?.let {
            it.post {
                val text = DateTimeUtils.formatElapsed(0)
                if (bottomSheet != null && bottomSheet.recordTimerText != null) {
                    bottomSheet.recordTimerText!!.text = text
                }
                stopMicPulse()
            }
        }
    }

    /**
     * Discards the recording: timer cancelled, recording stopped, wake lock released, file
     * deleted, input back to mic mode with dragging allowed and focus on the text field.
     */
    private fun resetRecording() {
        if (hideTimer != null) {
            hideTimer?.cancel()
            hideTimer = null
        }
        BaseScreenFragment.getRecordService().stopRecording(null)

        releaseWakeLock()

        BaseScreenFragment.getRecordService().deleteFile(BaseScreenFragment.getRecordService().currentPath)

        resetToMicMode()
        bottomSheet.fantasticGroup.scaleDownMicLayout()
        bottomSheet.fantasticGroup.canDrag = true
        bottomSheet.messageInput!!.requestFocus()
    }

    /**
     * Fades the mic icon from alpha 1 to 0 over 500 ms, reversing forever; an earlier pulse is
     * cancelled first.
     */
    private fun startMicPulse() {
        bottomSheet.recordMicIcon ?: return
        if (animator != null) stopMicPulse()
        animator = ViewUtils.fadeAlpha(bottomSheet.recordMicIcon, 1f, 0f, 500L)
        animator?.repeatMode = ValueAnimator.REVERSE
        animator?.repeatCount = ValueAnimator.INFINITE
        animator?.start()
    }

    private fun stopMicPulse() {
        animator ?: return
        animator?.cancel()
        animator = null
    }

    override fun onRecordStarted() {
        conversationAdapter.updatePlayItems()
    }

    /**
     * The finished clip is sent as a file message (type 2) with the current milliseconds as its
     * id; an empty path sends nothing.
     */
    override fun onRecordFinished(path: String?, duration: Long) {
        conversationAdapter.updatePlayItems()
        if (path.isNullOrEmpty()) return
        performAction(2, null, path, duration.toInt(), "" + System.currentTimeMillis(), "", 0.0, 0.0)
    }

    /**
     * Besides resetting the UI, this deletes the current record file when a path exists.
     */
    private fun resetInputState() {
        setRecordState(ConversationOptions.NONE)
        hideVisualizer()
        setFantasticGroupCanDrag(true)
        bottomSheet.hideVoicePlayView()
        bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
        if (BaseScreenFragment.getRecordService().currentPath != null) {
            BaseScreenFragment.getRecordService().deleteFile(BaseScreenFragment.getRecordService().currentPath)
        }
        bottomSheet.messageInput?.requestFocus()
    }

    private var itemsSource: ItemsSource? = null
    private var editMode: Boolean = false
    private var isSearch = false

    /**
     * Also hides the lock icon and rewinds its animation to the start.
     */
    fun setFantasticGroupCanDrag(canDrag: Boolean) {
        initLockView()?.visibility = View.GONE
        initLockView()?.cancelAnimation()
        initLockView()?.progress = 0f
        bottomSheet?.fantasticGroup?.setCanDrag(canDrag)
    }

    /**
     * Cancels the record timer, slides the visualizer down by 100 dp in 100 ms, then hides it and
     * recreates the meter so the next recording starts empty.
     */
    fun hideVisualizer() {
        hideTimer?.cancel()
        hideTimer = null
        conversationScreen?.visualizerBackground?.animate()
            ?.setDuration(100L)
            ?.translationY(DimenUtils.dpToPx(100).toFloat())
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    conversationScreen?.visualizerBackground?.visibility = View.GONE
                    conversationScreen?.visualizerView?.recreate()
                }
            })
            ?.start()
    }

    private fun setRecordState(state: ConversationOptions) {
        when (state) {
            ConversationOptions.LOCK -> recordState = ConversationOptions.LOCK
            ConversationOptions.PROCESS -> recordState = ConversationOptions.PROCESS
            ConversationOptions.NONE -> {
                recordState = ConversationOptions.NONE
                // unlock the screen orientation again
                activity?.requestedOrientation = -1
                bottomSheet?.messageInput?.isEnabled = true
            }
            else -> {}
        }
    }

    /**
     * Dispatch by type: -1 offers the send-as-SMS or invite dialog, 0 sends or edits text, 1
     * forwards, 2 sends a file or voice clip, 3 an emoticon and 4 a location. The send button
     * stays disabled only while this call runs.
     */
    fun performAction(type: Int, zangiMessage: ZangiMessage?, filePath: String, duration: Int, msgId: String, key: String, latitude: Double, longitude: Double) {
        disableSendButton()
        when (type) {
            -1 -> {
                val number = PhoneNumbers.getNumberFromJid(zangiMessage!!.to)
                showNotZangiNumberDialog(number, zangiMessage.msg, zangiMessage.msgId)
            }
            0 -> {
                // Example: 15,001 characters show the character-limit toast and send nothing;
                // 15,000 pass.
                if (bottomSheet!!.messageInput!!.length() <= 15000) {
                    if (bottomSheet?.isEditMode() == true) {
                        applyEdit(bottomSheet?.editedMessage, bottomSheet?.messageInput!!.text.toString())
                    } else {
                        sendTextMessage()
                    }
                } else {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> forwardMessage(zangiMessage)
            2 -> sendFileMessage(filePath, duration, msgId)
            3 -> sendEmoticon(key)
            4 -> sendLocation(latitude, longitude)
            else -> {}
        }
        enableSendButton()
    }

    /**
     * Three choices: send the text as SMS through the HTTP service, invite the number by SMS, or
     * cancel.
     */
    private fun showNotZangiNumberDialog(number: String, message: String, msgId: String) {
        val cancelListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        val sendListener = DialogInterface.OnClickListener { _, _ -> sendSms(number, message, msgId) }
        val inviteListener = DialogInterface.OnClickListener { _, _ -> inviteNumber(number) }
        AlertDialogHelper.showThreeButtonDialog(
            activity,
            R.string.titel_not_zangi_number,
            R.string.send_GSM_message,
            R.string.send,
            R.string.invite_btn,
            R.string.cancel,
            sendListener,
            inviteListener,
            cancelListener,
            true
        )
    }

    /**
     * A progress dialog covers the request. Body "OK" broadcasts delivery; any other body, a null
     * result or an unknown message shows an error; "Not enough credit" shows an info dialog.
     */
    private fun sendSms(to: String, message: String, msgId: String) {
        object : AsyncTask<String, Void, ServiceResult<String>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg params: String): ServiceResult<String> {
                return ZangiHTTPServices.getInstance().sendSms(to, message, false)
            }

            override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)
                if (result == null) {
                    showMessageRes(R.string.error_message)
                } else if (result.body != null) {
                    if (result.body == "OK") {
                        activity?.sendBroadcast(Intent("com.simusamobi.voip.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showMessageRes(R.string.error_message)
                    }
                } else if (result.message == "Not enough credit") {
                    showInfoDialog(R.string.not_enough_credit, R.string.titel_zangi)
                } else {
                    showMessageRes(R.string.error_message)
                }
                hideProgress()
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService())
    }

    /**
     * Clearing closed keeps layoutListener from treating the next zero-height layout as a closed
     * keyboard.
     */
    fun closeBottomSheetWithNoAnim() {
        closed = false
        bottomSheet.closeWithNoAnim()
    }

    /**
     * The send and voice buttons are shown when items are selected, when the input holds text, or
     * during a live AV session.
     */
    override fun onSelectionChanged(list: List<HasType>?) {
        var showToolbar = list!!.isNotEmpty()

        if (!showToolbar) {
            val inputLength = bottomSheet!!.messageInput!!.text.length

            if (inputLength > 0 || AvSession.hasLiveSession()) {
                showToolbar = true
            }
        }
        bottomSheet.sendAndVoiceButtonsVisibility(showToolbar)
    }

    override fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    /**
     * The trim drops spaces and control characters at both ends; an empty result sends nothing.
     * The message carries the smiley and link flags and the reply target, then the input and its
     * tag are cleared.
     */
    private fun sendTextMessage() {
        if (!isSendEnabled) {
            return
        }
        var text = ""
        if (bottomSheet!!.messageInput!!.text != null) {
            text = bottomSheet!!.messageInput!!.text.toString()
        }
        text = text.trim { it <= ' ' }
        if (text.isEmpty()) {
            return
        }
        Logger.d(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED")

        messageService?.let {
            val contactNumber = conversation!!.getConversationJid()
            val isGroup = conversation!!.isGroup()
            val flags: Map<String, Int> = buildMessageFlags(text)
            it.createMessage(contactNumber, text, isGroup, flags, bottomSheet!!.mReplyMessage)
        }
        bottomSheet.setText("")
        bottomSheet.messageInput!!.tag = ""
    }

    /**
     * Without selected items this falls back to sending text. Otherwise the selection is copied
     * and sent on the executor: photos as image messages and videos as video messages, with videos
     * of 314,572,800 bytes or more skipped.
     */
    private fun sendSelectedMedia() {
        val itemSource = itemsSource
        if (itemSource == null || itemSource.count <= 0) {
            performAction(0, null, "", 0, "", "", 0.0, 0.0)
            return
        }
        val selectedItems: ArrayList<*>? = ArrayList(itemSource.onClose())
        if (isSendEnabled && conversation != null) {
            ZangiApplication.getMainExecutorService().submit(Runnable {
                if (conversation == null) {
                    return@Runnable
                }
                for (obj in selectedItems!!) {
                    when ((obj as HasType).type) {
                        ContactType.PHOTO_ENTRY -> {
                            val tempMsg = MessagingService.createImageMessage(
                                conversation!!.getConversationJid(),
                                (obj as PhotoEntry).path,
                                "",
                                conversation!!.isGroup()
                            )
                            messageService?.sendFile(tempMsg)
                        }

                        ContactType.VIDEO_ENTRY -> {
                            if (activity != null) {
                                activity?.runOnUiThread(Runnable {
                                    val path = (obj as VideoEntry).path
                                    val file = File(path)
                                    val length = file.length()
                                    // videos of 300 MB and more are not sent
                                    if (length >= 314572800L) {
                                        showToast(getString(R.string.file_size_is_too_big))
                                    }
                                })
                            }

                            val videoEntry = obj as VideoEntry

                            val videoPath = videoEntry.path
                            val videoFile = File(videoPath)
                            val videoLength = videoFile.length()

                            if (videoLength >= 314572800L) {
                                continue
                            }

                            val videoMsg = MessagingService.createVideoMessage(
                                conversation!!.getConversationJid(),
                                videoEntry.path,
                                "",
                                conversation!!.isGroup()
                            )
                            messageService?.sendFile(videoMsg)
                        }
                        else -> {}
                    }
                }
            })
            itemsSource?.onCreateContactRequested()
            return
        }
    }

    /**
     * hasSmile is 1 when EmoticonHelper found a smiley, else 0; hasLink is always -1 here.
     */
    private fun buildMessageFlags(text: String): Map<String, Int> {
        val result: MutableMap<String, Int> = HashMap()
        val hasSmiley: Int
        val sb = StringBuilder()
        if (EmoticonHelper.replaceSmileysInto(text, sb)) {
            hasSmiley = 1
        } else {
            hasSmiley = 0
        }
        val hasLink = -1
        result["hasSmile"] = hasSmiley
        result["hasLink"] = hasLink
        return result
    }

    /**
     * The message is saved through the presenter only when both a conversation and a message
     * exist.
     */
    private fun forwardMessage(mMessage: ZangiMessage?) {
        if (!isSendEnabled) {
            return
        }
        if (conversation != null && mMessage != null) {
            messageService?.saveMessage(mMessage)
        }
    }

    private fun disableSendButton() {
        bottomSheet?.sendButton?.isEnabled = false
    }

    private fun enableSendButton() {
        bottomSheet?.sendButton?.isEnabled = true
    }
    private var flagR: Boolean = false
    private var stateRestored: Boolean = false
    private var layoutPending: Boolean = false
    private var timer: Timer? = null
    private var appBarLayout: AppBarLayout? = null
    private var menuItemDisabled: Boolean = false
    private var spannableText: Spannable? = null
    private lateinit var fragmentTag: String
    private lateinit var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * The text is the two numbers joined by "*": latitude 1.5 and longitude −2.25 give
     * "1.5*-2.25". The message is added to the list at once.
     */
    fun sendLocation(latitude: Double, longitude: Double) {
        if (!isSendEnabled) {
            return
        }
        val message = messageService?.createTextMessage(
                java.lang.Double.toString(latitude) + "*" + java.lang.Double.toString(longitude),
                conversation!!.isGroup, "")
        conversationAdapter.addItem(message)
    }

    /**
     * Builds a voice message whose text is the duration: duration 7 with no rel gives msg "7" and
     * id "msgId" plus the current milliseconds. A 50-sample waveform is stored as bytes and as
     * text. Durations of 0 or less send nothing.
     */
    private fun sendFileMessage(voiceFile: String?, duration: Int, rel: String?) {
        if (duration <= 0) {
            return
        }
        if (!isSendEnabled || conversation == null) {
            return
        }

        val msg = ZangiMessage()
        msg.to = conversation!!.jid
        msg.chat = conversation!!.jid
        msg.isIncoming = false
        msg.isGroup = conversation!!.isGroup()
        msg.filePath = voiceFile
        val currentTime = System.currentTimeMillis()
        msg.time = currentTime
        msg.msg = java.lang.Long.toString(duration.toLong())
        val data = BaseScreenFragment.getRecordService().getWaveform(50)
        val waveform = Arrays.toString(data)

        msg.byteData = data
        msg.msgInfo = waveform

        msg.msgId = "msgId" + if (rel != null) rel else java.lang.Long.toString(currentTime)
        msg.setMsgTypeByInt(4)
        messageService?.cancelMessage(msg)
    }

    fun sendEmoticon(key: String) {
        if (!isSendEnabled || conversation == null) {
            return
        }
        messageService?.setMuted(key, conversation!!.isGroup)
    }

    /**
     * An unchanged text only ends editing. Otherwise the message is updated locally with its
     * cached layout info and extras reset, and a type-22 packet carrying the original id in rel is
     * sent. If it was the chat's last message, the preview is updated and broadcast.
     */
    private fun applyEdit(message: ZangiMessage?, newText: String) {
        if (!isSendEnabled) {
            return
        }
        // the trimmed result is discarded; the text is used as typed
        newText.trim()
        bottomSheet.editedMessage = null
        if (newText == message!!.msg) {
            conversationAdapter.finishEdit()
            return
        }
        message.msg = newText
        message.isEdited = true
        val info = message.zangiMessageInfo
        info!!.width = -1f
        info.setlWidth(-1f)
        info.hasSmile = -1
        info.hasLink = -1

        BaseScreenFragment.getStorageService().updateMessageInfo(info)
        message.imageUrl = null
        message.extra = null

        BaseScreenFragment.getStorageService().clearConversationInfo(message.msgId)
        conversationAdapter.updateItem(message)
        conversationAdapter.notifyDataSetChanged()
        BaseScreenFragment.getStorageService().removeMessage(message)
        val zMsg = ZangiMessage()
        zMsg.to = conversation!!.jid
        zMsg.chat = conversation!!.jid
        zMsg.from = username
        zMsg.isIncoming = false
        zMsg.isGroup = conversation!!.isGroup()
        zMsg.msg = newText
        zMsg.setMsgTypeByInt(22)
        zMsg.msgInfo = ""
        zMsg.rel = message.msgId
        zMsg.msgId = "msgId" + java.lang.Long.toString(System.currentTimeMillis())
        zMsg.time = message.time
        zMsg.convId = message.convId
        // Editing in a chat with yourself marks the packet personal, and no callback is set for
        // it.
        zMsg.isPersonal = conversation!!.jid == username
        zMsg.imageUrl = null
        refreshMessage(message)
        getChatService().sendMessagePacket(zMsg)
        if (!zMsg.isPersonal) {
            getChatService().setMessageCallback(zMsg, null)
        }
        conversationAdapter.finishEdit()
        val lastMessage = messageService?.getLastMessage(conversation!!.jid) ?: return
        if (lastMessage.id == message.id) {
            updateLastMessage(zMsg, zMsg.chat)
            val intent = Intent("com.simusamobi.voip.XMPP_MESSAGES_UPDATE")
            intent.putExtra("com.simusamobi.voip.c_jid", conversation!!.jid)
            ZangiApplication.getContext()!!.sendBroadcast(intent)
        }
    }

    /**
     * Does nothing while menuItem is null. The item is hidden for groups, for the hidden
     * placeholder and when disabled; otherwise flag decides.
     */
    private fun updateMenuVisibility(flag: Boolean) {
        if (menuItem != null) {
            if (menuItemDisabled || conversation != null && conversation!!.isGroup || conversation != null && conversation!!.isHidden) {
                menuItem!!.isVisible = false
            } else {
                menuItem!!.isVisible = flag
            }
        }
    }

    /**
     * Drops the cached width and rebuilds the message info on the executor.
     */
    private fun refreshMessage(message: ZangiMessage) {
        ZangiApplication.getMainExecutorService().submit(object : Runnable {
            override fun run() {
                conversationAdapter.getDynamicWidthMap().remove(message.msgId)
                updateMessageInfo(message)
            }
        })
    }

    /**
     * Recomputes the smiley flag and resets the width fields to -1. A message without info gets a
     * new record saved together with the message; an existing record is updated. The message is
     * marked sent in storage in both cases.
     */
    fun updateMessageInfo(message: ZangiMessage) {
        val text = message.msg
        val builder = StringBuilder()
        val hasSmile = EmoticonHelper.replaceSmileysInto(text, builder)
        ViewUtils.applySpans(builder, Html.fromHtml(builder.toString(), HtmlImageGetter(resources, false), null))
        if (message.zangiMessageInfo == null) {
            val info = ZangiMessageInfo()
            info.hasSmile = if (hasSmile) 1 else 0
            info.hasLink = -1
            info.width = -1f
            info.setlWidth(-1f)
            info.msgId = message.msgId
            BaseScreenFragment.getStorageService().saveMessageInfo(info)
            message.zangiMessageInfo = info
            BaseScreenFragment.getStorageService().saveMessage(message)
        } else {
            message.zangiMessageInfo.hasSmile = if (hasSmile) 1 else 0
            message.zangiMessageInfo.hasLink = -1
            message.zangiMessageInfo.width = -1f
            message.zangiMessageInfo.setlWidth(-1f)
            BaseScreenFragment.getStorageService().updateMessageInfo(message.zangiMessageInfo)
        }
        BaseScreenFragment.getStorageService().markMessageSent(message)
    }

    /**
     * A new menu and controller are built on every call. The controller records the trigger,
     * starts the preview (PROCESS plus visualizer), refreshes play icons on pause, closes the
     * keyboard and panels on hide, and resets the play icon on show.
     */
    private fun initPlaybackController() {
        attachmentMenu = AttachmentMenu()
        chatSession = object : MenuController {
            override fun setListener(mode: AttachmentMenu.MenuItemListener) {
                recordTrigger = mode
            }

            override fun start() {
                setRecordState(AttachmentMenu.ConversationOptions.PROCESS)
                showVisualizer()
            }

            override fun pause() {
                uiHandler.post(object : Runnable {
                    override fun run() {
                        conversationAdapter.updatePlayItems()
                    }
                })
            }

            override fun hide() {
                if (bottomSheet.keyboardIsOpen) {
                    bottomSheet.keyboardIsOpen = false
                    hideKeyboard(bottomSheet.messageInput)
                }
                handleBackPress()
            }

            override fun show() {
                if (bottomSheet.playVoiceFile != null && recordState == AttachmentMenu.ConversationOptions.PROCESS) {
                    bottomSheet.playVoiceFile!!.setImageResource(R.drawable.play_voice)
                }
            }
        }
    }

    /**
     * Shown only when the recorded file exists: the sampled amplitudes and duration replace the
     * live meter and the mic turns into send.
     */
    private fun showVisualizer() {
        if (BaseScreenFragment.getRecordService().currentPath != null && ImageUtils.fileExists(BaseScreenFragment.getRecordService().currentPath)) {
            val sduration = DateTimeUtils.formatElapsed(BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().currentPath).toLong())
            val amplitudes = BaseScreenFragment.getRecordService().getRecordedSamples()
            hideVisualizer()
            bottomSheet.showVisualizerBottomView(amplitudes, sduration)
            if (closeOnHide) {
                bottomSheet.sendTextContainer!!.visibility = View.VISIBLE
                bottomSheet.menuBtnContainer.visibility = View.INVISIBLE
            }
            if (bottomSheet.sendImageVoice != null) {
                bottomSheet.sendImageVoice!!.setImageResource(R.drawable.send)
            }
        }
    }

    private fun handleSelection(message: Any?) {
        if (message is String) {
            sendTyped(message)
        } else if (message is Long) {
            pickContactNumber(message)
        }
    }

    /**
     * Numbers missing from storage are filled from the phone book. One number opens directly;
     * several open a chooser, listing all numbers in a personal conversation and only app contacts
     * otherwise.
     */
    private fun pickContactNumber(id: Long?) {
        val tmp = BaseScreenFragment.getStorageService().getContactById(id)
        if (tmp != null) {
            var contact: ZangiContact? = tmp
            if (contact!!.numbers == null || contact.numbers.size == 0) {
                contact = ContactsHelper.fillNumbersFromPhone(ZangiApplication.getContext(), contact)
            }
            val pn = contact!!.numbers
            val numbersSize = pn.size
            val numbers = arrayOfNulls<String>(numbersSize)
            for (i in 0 until numbersSize) {
                val number = pn[i]
                numbers[i] = number.number
            }
            if (numbers.size > 0) {
                if (numbers.size == 1) {
                    if (openConversation(numbers[0], contact)) {
                        markAsRead()
                    }
                } else {
                    val conversationMode: AledtDialogAdapter.NumberFilter = if (conversation != null && conversation!!.isPersonal) AledtDialogAdapter.NumberFilter.ALL else AledtDialogAdapter.NumberFilter.ZANGI_CONTACTS
                    val adapter = AledtDialogAdapter(activity as Context, contact, conversationMode)
                    val builder = AlertDialogHelper.createBuilder(activity as Context)
                    builder.setTitle(R.string.choose_number)
                    builder.setAdapter(adapter) { dialog, which ->
                        if (openConversation(numbers[which], contact)) {
                            clearPendingText()
                            onConversationOpened()
                        }
                    }
                    val alert = builder.create()
                    alert.setCanceledOnTouchOutside(true)
                    alert.show()
                    val dialogWindow = alert.window
                    dialogWindow!!.setLayout(PhoneNumbers.DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
                    AlertDialogHelper.setCurrentDialog(alert)
                }
            }
        }
    }

    /**
     * The typed text is opened as a conversation, and the pending text is cleared on the next
     * main-loop pass.
     */
    private fun sendTyped(text: String?) {
        if (text != null && text.isNotEmpty()) {
            Logger.d(logTag, "!!!!!Input focus lost" + text)
            if (text.isEmpty()) {
                return
            }
            if (!isSendEnabled) {
                return
            }
            ZangiApplication.getMainHandler().post(object : Runnable {
                override fun run() {
                    clearPendingText()
                }
            })
            openConversation(text, null)
            onConversationOpened()
        }
    }

    /**
     * Null or empty input gives null, and group conversations keep the value unchanged. Other
     * numbers lose the plus sign using the zip code, and the menu item is shown.
     */
    private fun formatPhoneNumber(number: String?): String? {
        if (number == null || number.isEmpty()) {
            return null
        }
        var tmp = number
        if (conversation == null) {
            conversation = BaseScreenFragment.getStorageService().getConversationByJid(number)
            if (conversation != null) {
                setConversation(conversation)
            }
        }
        if (conversation != null && conversation!!.isGroup) {
            return tmp
        }
        tmp = PhoneNumbers.toNumberWithoutPlus(tmp, PhoneNumbers.getZipCode(), false)
        flagR = true
        updateMenuVisibility(flagR)
        return tmp
    }
    private var mMenu: Menu? = null
    private var keyboardShown = false

    /**
     * The contacts list replaces the conversation background in the activity's fragment manager
     * under the TAB_CONTACTS tag, in single-chat mode.
     */
    private fun showContactsTab() {
        contactsController = ContactsFragment()
        contactsController?.setClickCallback(clickCallback)
        contactsController?.setSelectionListener(this)
        contactsController?.setMode(ContactsFragment.ContactsMode.SINGLE_CHAT, null)
        activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.conversation_background, contactsController, BaseScreenFragment.ScreenType.TAB_CONTACTS.toString())?.commit()
    }

    // The contact card to send is picked from the address book (ContactsMultiSelectFragment, then SendContactFragment).
    private fun checkContactsPermission() {
        // After a grant, the callback runs the whole check again, so the picker opens only once
        // permission is held.
        if (PermissionHelper.checkPermission(activity, 1006, true, object : PermissionHelper.PermissionCallback {
                override fun onResult(permissionShouldBeAsked: ArrayList<Pair<String, Boolean>>?, isGranted: Boolean) {
                    if (isGranted) checkContactsPermission()
                }
            })) {
            startActivity(Intent(activity, BaseFragmentActivity::class.java)
                    .putExtra(BaseFragmentActivity.FRAGMENT_NAME_EXTRA, ContactsMultiSelectFragment::class.java)
                    .putExtra(Constants.languageCodeAction, ContactMenuAction.CONVERSTAION_CONTACTS))
        }
    }

    /**
     * Does nothing if no contacts tab was shown. The fragment is found again by tag, removed,
     * released and cleared, and the profile is loaded when no call banner is shown.
     */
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

    /**
     * The list fragment is added first so the adapter can be given it. The delegate maps adapter
     * events to screen actions: closing panels, group ownership, jumping to a message, editing,
     * and the new-message banner.
     */
    private fun setupConversationAdapter() {
        addConversationListFragment()
        conversationAdapter = ConversationAdapter(activity, activity, listFragment)
        conversationAdapter!!.delegate = object : ConversationAdapter.MessageActionListener {
            override fun notifyChange() {
                handleBackPress()
            }

            override fun isActive(): Boolean {
                // Without group member data this reports true; otherwise it is true only when the
                // current user is the owner.
                return if (getConversation() != null && getConversation()!!.group != null && getConversation()!!.group!!.members != null) getConversation()!!.group!!.members!!.contains(
                    GroupChatMember(getUsername(), GroupChatMember.GroupMemberRole.GROUP_OWNER)
                ) else true
            }

            override fun onSelectionChanged(selected: Boolean?) {
                getConversationScreen()?.showTransparentLayerOnBackground(selected!!)
            }

            override fun onDurationChanged(pendingId: Long) {
                // A message not among the loaded items triggers a load of 50 messages anchored at
                // its id before the scroll.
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

            // Starting an edit puts the message in the sheet, closes panels, moves the cursor to
            // the end and tells the presenter the edit mode.
            override fun bindMessage(message: ZangiMessage) {
                val bottomSheet = bottomSheet
                bottomSheet.editedMessage = message
                notifyChange()
                bottomSheet.messageInput!!.requestFocus()
                bottomSheet.messageInput!!.setSelection(bottomSheet.messageInput!!.text.length)
                messageService?.setChatFlag(bottomSheet.isEditMode(), getConversation()?.conversationJid)
            }

            override fun clearState() {
                getConversationScreen()?.infoNewMessage?.visibility = View.GONE
            }

            override fun onRefresh() {
                loadMessagesIfNeeded()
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
        activity?.title = text
    }

    /**
     * Loads at least 50 messages. Example: 10 unread give 50, 50 unread give 50, 80 unread give
     * 83. The anchor is lastScrollPosition when one is set.
     */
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

    /**
     * For picker results, the MIME type comes from the content resolver from API 19 and from the
     * URL extension before. The name and size come from the provider, or from the file when no
     * cursor is returned. Files of FILE_SIZE or more are refused.
     */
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
                // A trailing extension is removed from the name: "report.pdf" with "pdf" becomes
                // "report".
                if (!TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(extension) && fileName.endsWith(
                        extension
                    )
                ) {
                    fileName = fileName.replace("." + extension, "")
                }
                // Files from that provider prefix go through sendSharedFile with the URI. Others
                // are resolved to a path and sent by MIME prefix as image, video, audio or
                // document; any exception is logged and nothing is sent.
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

    /**
     * New conversations have nothing stored, so only existing ones load.
     */
    private fun loadMessagesIfNeeded() {
        if (conversation != null && !conversation?.isNew!!) {
            setMessages(fetchRecentMessages(), true)
        }
    }

    /**
     * A null list is ignored. An empty list still replaces the items but leaves the not-stored
     * info visible.
     */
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

    /**
     * The number gets a plus prefix, matches a recent-calls entry or a new placeholder stamped
     * with the current time, and is handed to ChatNavigation before contact info opens.
     */
    fun openContactInfo(contactNumber: String) {
        val contact = PhoneNumbers.addPlusPrefix(contactNumber)
        val cnt = getContactService().getContactByNumber(contact)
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

    private var sheetOpened = false

    /**
     * Nothing opens while recording, while another action dialog is open, or without a target. The
     * rows follow the order of actions, and onIndex maps the tapped row back through
     * actions[index].
     */
    private fun showMessageActions(actions: List<Int>?, dataObject: Any?) {
        if (actions == null) {
            return
        }

        if (recordState != ConversationOptions.NONE) {
            return
        }

        if (emotionsVisible) {
            return
        }

        if (dataObject == null) {
            return
        }

        val isMessage = dataObject is ZangiMessage
        val isGiphy = dataObject !is ZangiMessage && dataObject is GiphyResult

        val items: ArrayList<BottomSheetAdapter.SheetItem> = ArrayList<BottomSheetAdapter.SheetItem>()

        for (i in actions.indices) {
            when (actions[i]) {
                R.string.copy_title_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_copy, R.string.copy_title_message))
                }

                R.string.forward_title -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_forward, R.string.forward_title))
                }

                R.string.delete -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_delete, R.string.delete))
                }

                R.string.invite -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_invite, R.string.invite))
                }

                R.string.edit -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_edit, R.string.edit))
                }

                R.string.reply -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_reply, R.string.reply))
                }

                R.string.msg_status_info -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_info, R.string.msg_status_info))
                }

                R.string.call_from_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message))
                }

                R.string.video_call -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.video_call))
                }

                R.string.message_from_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_chat, R.string.message_from_message))
                }

                R.string.call_out -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, R.string.call_out))
                }

                R.string.call_back_from_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_callback, R.string.call_back_from_message))
                }

                R.string.add_contact -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_contact, R.string.add_contact))
                }

                R.string.save_gif -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_save, R.string.save_gif))
                }

                R.string.send_gif -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_send, R.string.send_gif))
                }

                R.string.delete_gif -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_delete, R.string.delete_gif))
                }
            }
        }

        val adapter = activity?.let { BottomSheetAdapter(it, items) } ?: return
        val dialog = CallTypeDialog()
        dialog.setAdapter(adapter)
        dialog.setItemSelectionListener(object : IndexCallback {
            override fun onIndex(index: Int) {
                if (index >= actions.size) return
                when (actions[index]) {
                    R.string.copy_title_message -> {
                        if (isMessage) {
                            val item = dataObject as ZangiMessage
                            conversationAdapter.copyToClipboard(item)
                        }
                    }

                    R.string.forward_title -> {
                        if (isMessage) {
                            bottomSheet?.editedMessage = null
                            conversationAdapter.finishEdit()
                            conversationAdapter.forwardSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.delete -> {
                        if (isMessage) {
                            conversationAdapter.deleteSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.invite -> {
                        if (isMessage) {
                            val text = (dataObject as ZangiMessage).msg
                            searchBar?.getSearchText()?.setText(text)
                        }
                    }

                    R.string.edit -> {
                        if (isMessage) {
                            conversationAdapter.editSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    // Messages known to have no smileys quote the plain text. Others use the
                    // adapter's cached spanned text, or render it now from HTML when it is not
                    // cached. The keyboard then opens for the reply.
                    R.string.reply -> {
                        val zangiMessage = dataObject as? ZangiMessage
                        if (isMessage && zangiMessage?.zangiMessageInfo != null && zangiMessage.zangiMessageInfo.hasSmile == 0) {
                            bottomSheet.initReplyView(context!!, zangiMessage, zangiMessage.msg)
                        } else if (isMessage) {
                            if (zangiMessage!!.msgId !in conversationAdapter.smiliesMap) {
                                val message = zangiMessage.msg
                                val out = StringBuilder()
                                // Messages with smileys are shown as rendered HTML in the reply preview
                                if (EmoticonHelper.replaceSmileysInto(message, out)) {
                                    val msg = out.toString()
                                    val toms = Html.fromHtml(msg, HtmlImageGetter(context!!.resources, false), null)
                                    ViewUtils.appendSpanned(out, toms)
                                    bottomSheet.initReplyView(context!!, zangiMessage, toms ?: StringUtils.empty())
                                } else {
                                    bottomSheet.initReplyView(context!!, zangiMessage, message)
                                }
                            } else {
                                bottomSheet.initReplyView(context!!, zangiMessage, conversationAdapter.smiliesMap[zangiMessage.msgId]!!)
                            }
                        }
                        bottomSheet.isReplyViewShow = true
                        bottomSheet.keyboardIsOpen = true
                        showKeyboard(bottomSheet.messageInput)
                        bottomSheet.messageInput?.requestFocus()
                    }

                    R.string.msg_status_info -> {
                        if (isMessage) {
                            val item = dataObject as ZangiMessage
                            conversationAdapter.showGroupMessageInfo(item)
                        }
                    }

                    R.string.call_from_message -> {
                        if (isMessage) {
                            CallHelper.handleCallAction(activity, (dataObject as ZangiMessage).msg, "com.simusamobi.voip.MAKE_CALL_RECIVER", "com.simusamobi.voip.VIDEO_CALL", false)
                        }
                    }

                    R.string.video_call -> {
                        if (isMessage) {
                            CallHelper.handleCallAction(activity, (dataObject as ZangiMessage).msg, "com.simusamobi.voip.MAKE_CALL_RECIVER", "com.simusamobi.voip.VIDEO_CALL", true)
                        }
                    }

                    R.string.message_from_message -> {
                        if (isMessage) {
                            CallHelper.openChatScreen(activity, (dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.call_out -> {
                        if (isMessage) {
                            CallHelper.broadcastCall(activity, (dataObject as ZangiMessage).msg
                            )
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isMessage) {
                            val number = (dataObject as ZangiMessage).msg
                            callBackNumber(number)
                        }
                    }

                    R.string.add_contact -> {
                        if (isMessage) {
                            val info = if (TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) "" else (dataObject).msgInfo
                            AbstractZangiActivity.startAddContactActivity(activity, (dataObject as ZangiMessage).msg, info)
                        }
                    }

                    R.string.save_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "save_gif")
                        }
                    }

                    R.string.send_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "send_gif")
                        }
                    }

                    R.string.delete_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "delete_gif")
                        }
                    }
                }
            }
        })

        // The dialog is shown only when a fragment manager exists; emotionsVisible stays set until
        // it is dismissed.
        if (dialog.isAdded) return
        if (fragmentManager != null) {
            dialog.setDismissListener(object : CallTypeDialog.DismissListener {
                override fun onDismissed() {
                    emotionsVisible = false
                }
            })

            dialog.show(fragmentManager, "asd")
            emotionsVisible = true
        }
    }

    /**
     * A blocked number shows the block dialog. Otherwise the call-back progress is shown, and the
     * UI is reset if makeCallBack returns false.
     */
    fun callBackNumber(zangiNumber: String) {
        val zangiEngine = NotificationEngine.getInstance()
        val number = zangiEngine.blockNumberService.getBlockedNumber(zangiNumber)
        if (number == null) {
            startCallBackProgress(conversationScreen!!.callBackProgressLayout, conversationScreen,
                conversationScreen?.callBackProgressBar)
            if (!makeCallBack(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)) {
                resetCallBackUi()
            }
        } else {
            CallHelper.showBlockContactDialog(activity, zangiNumber, null)
        }
    }

    /**
     * Hides the progress layout and enables the home tab layout and every view of the screen
     * again.
     */
    protected fun resetCallBackUi() {
        conversationScreen?.callBackProgressLayout?.setVisibility(View.GONE)
        HomeActivity.tabLayout.isEnabled = true
        setViewEnabledRecursive(conversationScreen, true)
    }

    override fun onMessageResent(message: ZangiMessage) {
        activity?.runOnUiThread {
            activity?.let { conversationAdapter.addItem(message) }
        }
    }

    private var searchPending = false

    private val isSendEnabled: Boolean
        get() = true

    /**
     * Example with bottomPadding 3 and 100 rows: first 90 plus 8 visible is 98, more than 97, so
     * the list counts as at the end and the scroll button hides. First 88 plus 8 is 96, which
     * shows it unless a recording is running.
     */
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
                    isKeyboardOpen = false

                } else if (firstVisibleItem + visibleItemCount <= totalItemCount - bottomPadding) {
                    isKeyboardOpen = true

                    if (getRecordService().recordState != VoiceState.RECORDING) {
                        conversationScreen?.scrollButton?.visibility = View.VISIBLE
                    }
                }

                if (firstVisibleItem > 0 && totalItemCount > visibleItemCount && conversationAdapter.count > firstVisibleItem) {
                    val message = conversationAdapter.getItem(firstVisibleItem)
                    val tempdate = DateTimeUtils.formatRelativeDate(message.time!!)
                    // Visibility is decided from the label held before this update, so after a
                    // reset the first new date stays hidden until the label changes again. At the
                    // top row the footer is hidden and cleared.
                    if (dateLabel != tempdate) {
                        conversationScreen?.dateFooterView?.let {
                            conversationScreen?.dateFooterView?.text = tempdate
                            conversationScreen?.dateFooterView!!.visibility = if (dateLabel.isEmpty()) View.GONE else View.VISIBLE
                            dateLabel = tempdate
                        }
                    }
                } else if (firstVisibleItem == 0) {
                    conversationScreen?.dateFooterView?.let {
                        it.visibility = View.INVISIBLE
                        it.text = ""
                        dateLabel = ""
                    }
                }
            }
        })
    }

    /**
     * Walks the adapter from the end and maps each position to a child index by subtracting the
     * first visible position. Rows without a view are skipped, and any exception ends the walk
     * silently.
     */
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

    /**
     * The touch listener is set for every conversation. Read-only ones get no focus listener; for
     * the rest, the first focus while a panel is visible hides it and removes the listener.
     */
    private fun setupFocusListener() {
        bottomSheet.messageInput!!.setOnTouchListener(touchListener)
        if (conversation != null && conversation!!.isReadOnly()) return
        bottomSheet.messageInput!!.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (hasFocus && isBottomViewVisible()) {
                    hideBottomView()
                    bottomSheet.messageInput!!.onFocusChangeListener = null
                }
            }
        }
    }

    /**
     * 0 closes the selection; forwarding also drops a message being edited.
     */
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

    /**
     * Without an app bar there is no selection bar to change.
     */
    fun showInfoButton(show: Boolean) {
        if (appBar == null) return
        getSelectionBar().isShowInfoOrCopyButton(show, MessageMenuButton.INFO_BUTTON.value)
    }

    fun showCopyButton(show: Boolean) {
        if (appBar == null) return
        getSelectionBar().isShowInfoOrCopyButton(show, MessageMenuButton.COPY_BUTTON.value)
    }

    fun onStatusChanged(status: ConversationToolBar.OnlineStatus2?, time: Any?) {
        if (status == null || time == null) return
        toolBar?.setOnlineStatus(status, time)
    }

    /**
     * A non-empty title is shown and aligned by the RTL flag; an empty one hides the title view.
     */
    fun updateTitle(title: String?) {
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

    /**
     * Scrolls once to the pending message and then forgets it.
     */
    fun clearPendingScroll() {
        if (lastScrollPosition != null) {
            listFragment?.setPendingId(lastScrollPosition!!)
            listFragment?.scrollToMessage(lastScrollPosition!!)
            lastScrollPosition = null
        }
    }

    /**
     * Only when neither the search bar nor a keyboard or panel took the press: the badge is
     * refreshed when the speaker is off, the contacts tab is removed and the activity handles the
     * back press.
     */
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

    /**
     * Checks in order: closeOnHide toggles the panel and hides the keyboard, an open keyboard is
     * hidden, a visible panel is hidden. Each of these returns true; otherwise it returns false.
     */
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
                if (isBottomViewVisible()) {
                    hideBottomView()
                    bottomSheet.messageInput?.clearFocus()
                    bottomSheet.keyboardIsOpen = false
                    return true
                }
            }
        }
        return false
    }

    /**
     * True when the last back-stack entry's tag resolves to this fragment and the isResumed field
     * is set.
     */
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

    /**
     * Cancels the refresh timer and unregisters all three receivers from registerReceivers.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopPurgeTimer()
        unregisterConnectivityReceiver()
        gifStateReceiver?.let { activity?.unregisterReceiver(it) }
        broadcastReceiver?.let { activity?.unregisterReceiver(it) }

    }

    override fun onListScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {}

    fun setTouchHandleActive(active: Boolean) {}

    override fun onMenuAnimationEnd() {}

    // Small helpers that the merged pieces call (their bodies were not among the pieces).
    private var dateLabel: String = ""

    /**
     * Writes go through setRecordState, so setting NONE also unlocks orientation and re-enables
     * the input.
     */
    private var option: ConversationOptions
        get() = recordState
        set(value) = setRecordState(value)

    /**
     * Runs on a pool thread from onResume and showConversation and asks the presenter to refresh
     * this chat.
     */
    private fun loadConversationData() {
        val c = conversation ?: return
        messageService?.refreshChat(c.getConversationJid())
    }

    private fun updateConversationInfo(c: Conversation?) {
        updateConversationTitle(c?.getContactNumber())
    }

    private fun updateToolbarStatus() {
        if (conversation?.isGroup() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.GROUP, conversation?.getGroup()?.getMembers()?.size.toString() + " " + getString(R.string.members_lowercase_text))
        } else if (conversation?.isSystemMessage() == true) {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.SYSTEM_MESSAGE, -1)
        } else {
            toolBar?.setOnlineStatus(ConversationToolBar.OnlineStatus2.TAB_FOR_INFO, -1)
        }
    }

    private fun lockMicAnimation() {
        initLockView()?.visibility = View.VISIBLE
        initLockView()?.playAnimation()
    }

    private fun startView() {
        showVisualizerBackground()
        startMicPulse()
    }

    /**
     * Called from pool threads in the mic callbacks, so the view work is posted to the main
     * thread.
     */
    private fun stopView() {
        uiHandler.post {
            stopMicPulse()
            hideVisualizer()
        }
    }

    /**
     * Plays the cancel sound and discards the recording.
     */
    private fun deleteRecordMicAnimation() {
        playCancelSound()
        resetRecording()
    }

    private fun isRecordAllowed(number: String?): Boolean = isNotBlocked(number)

    private fun prepareForRecording() {
        acquireWakeLock()
    }

    /**
     * Runs on the recording thread; the timer is started on the main thread.
     */
    private fun afterStartRecording() {
        uiHandler.post { startRecordTimer() }
    }

    /**
     * Clips without a path or shorter than 1 second are dropped. Otherwise performAction type 2
     * runs on the main thread, with the current milliseconds as the id when none is given.
     */
    private fun sendSound(path: String?, duration: Int, msgId: String?) {
        if (path.isNullOrEmpty() || duration < 1) return
        uiHandler.post { performAction(2, null, path, duration, msgId ?: ("" + System.currentTimeMillis()), "", 0.0, 0.0) }
    }

    private fun sendVoiceRecord() {
        val path = getRecordService().currentPath
        val duration = DimenUtils.toSeconds(getRecordService().getDuration(path).toLong())
        sendSound(path, duration, null)
    }

    /**
     * Always releases the wake lock; true also returns the state to NONE.
     */
    private fun lockAction(locked: Boolean) {
        releaseWakeLock()
        if (locked) setRecordState(ConversationOptions.NONE)
    }

    /**
     * After a send, the mic mode is restored on the main thread and the send icon comes back if
     * text is still waiting.
     */
    private fun switchToButtonOrText() {
        uiHandler.post {
            resetToMicMode()
            if (needShowSendMessageContainer()) {
                bottomSheet.sendImageVoice?.setImageResource(R.drawable.send)
            }
        }
    }

    private fun needShowScrollButton(): Boolean = isKeyboardOpen

    private fun needShowSendMessageContainer(): Boolean = bottomSheet.messageInput?.text?.isNotEmpty() == true

    /**
     * Opens an SMS app addressed to the number with the invite string as the body.
     */
    private fun inviteNumber(number: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number))
        intent.putExtra("sms_body", getString(R.string.invite_btn))
        startActivity(intent)
    }

    private var progressDialog: android.app.ProgressDialog? = null

    private fun showProgress() {
        progressDialog = android.app.ProgressDialog.show(activity, null, getString(R.string.please_wait), true)
    }

    private fun hideProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun showInfoDialog(messageRes: Int, titleRes: Int) {
        AlertDialogHelper.showPositiveDialog(activity, titleRes, messageRes, R.string.ok, null, true)
    }

    /**
     * Updates the preview only when jid is this conversation's, then saves the chat.
     */
    private fun updateLastMessage(message: ZangiMessage, jid: String?) {
        val c = conversation ?: return
        if (c.getConversationJid() != jid) return
        c.setLastMessage(message)
        messageService?.saveChat(c)
    }

    private fun clearPendingText() {
        pendingText = null
        bottomSheet.setUnsendedText("")
    }

    private fun onConversationOpened() {
        loadMessagesIfNeeded()
        updateBadge()
    }

    /**
     * Sets enabled on the view and, depth first, on all its descendants.
     */
    private fun setViewEnabledRecursive(view: View?, enabled: Boolean) {
        if (view == null) return
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setViewEnabledRecursive(view.getChildAt(i), enabled)
        }
    }

    // Refreshes a message off the main thread, holding the screen only weakly.
    private class MessageUpdateTask(ref: ConversationFragment) : AsyncTask<ZangiMessage, Void, ZangiMessage>() {
        private val screenRef: WeakReference<ConversationFragment> = WeakReference(ref)

        /**
         * doInBackground rebuilds the message info off the main thread and returns null when the
         * fragment is gone or detached. onPostExecute then updates the adapter row on the main
         * thread.
         */
        override fun doInBackground(vararg params: ZangiMessage): ZangiMessage? {
            return processMessage(*params)
        }

        override fun onPostExecute(result: ZangiMessage?) {
            refreshAdapter(result)
        }

        protected fun processMessage(vararg messages: ZangiMessage): ZangiMessage? {
            val message = messages[0]

            val g1 = screenRef?.get()
            if (g1 != null && g1.isAdded && message != null) {
                g1.conversationAdapter!!.dynamicWidthMap.remove(message.msgId)
                g1.updateMessageInfo(message)
                return message
            }

            return null
        }

        protected fun refreshAdapter(message: ZangiMessage?) {
            val g1 = screenRef?.get()
            screenRef?.get()?.conversationAdapter?.updateItem(message)
            g1?.conversationAdapter?.notifyDataSetChanged()
        }
    }
}
