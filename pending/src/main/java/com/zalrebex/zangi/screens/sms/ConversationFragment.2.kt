package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.util.DisplayMetrics
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.ConversationPresenter
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.EmptyActivity
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.swipe.SwipeRefreshConversationListFragment
import com.simusamobi.voip.R
import java.lang.ref.WeakReference

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider,
        SelectionCallback, SwipeRefreshConversationListFragment.ScrollListener,
        ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener,
        ContactsFragment.ContactSelectionListener, GifsFragment.GifCallback,
        ChatScreenListener, InputHandler.Callback,
        ChatGalleryFragment.GallerySelectionListener, SearchToolbar.SearchListener {

    interface VisibilityListener {
        fun onStateChanged(state: Boolean)
    }

    enum class MenuId {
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

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    companion object

    val logTag: String = "ConversationFragment ==>"
    private var conversation: Conversation? = null

    private var closed = false
    private var isActive = false
    private var fromEmptyActivity = false
    private var bannerVisible = false
    private var lastScrollPosition: Long? = null
    private var groupMembersLoaded = false

    private lateinit var conversationAdapter: ConversationAdapter

    private var toolBar: ConversationToolBar? = null
    private var conversationScreen: ConversationScreen? = null
    lateinit var bottomSheet: ConversationBottomSheet
    private var pendingText: Spannable? = null
    private var draftSpan: Spannable? = null
    private var attachmentType: AttachmentType? = null
    private var unreadCount: Int = 0

    private var messageService: MessageRepository? = null
    private var listFragment: SwipeRefreshConversationListFragment? = null
    private var optionsMenu: Menu? = null
    private var closeOnHide: Boolean = false

    private var contactsAdapter: FilterableContactsAdapter? = null
    private var contactsController: ContactsFragment? = null

    private var lastActivityTime: Long = 0
    private var loadingAnimation: LottieAnimationView? = null

    private var isSearchMode = false

    private val minSwipeDistance = 0f
    private val maxSwipeDistance = 0f
    private var touchStartX: Float = 0.toFloat()
    private var touchStartY: Float = 0.toFloat()

    private var highlightPair: Pair<String, String>? = null
    private var searchBar: SearchToolbar? = null
    private lateinit var hideSearchRunnable: Runnable

    private var isRtl: Boolean = false
    private var isCancelRight: Boolean = false
    private var appBar: AppBarLayout? = null
    private var lastSearchId: Long? = null

    private var bottomSearchContainer: RelativeLayout? = null
    private lateinit var hideSearchRunnable2: Runnable
    private var messageCount: Int = 0

    private var extendedBar: ExtendedBar? = null

    private var anchorView: View? = null
    private var adapterInitialized = false

    private lateinit var touchListener: View.OnTouchListener
    private lateinit var keyListener: View.OnKeyListener

    private lateinit var uiHandler: Handler

    private lateinit var conversationId: String

    private var inputMode: MessageFilter? = null


    fun getConversationScreen(): ConversationScreen? = conversationScreen

    fun  getConversation(): Conversation? = conversation

    fun getToolBar(): ConversationToolBar? = toolBar

    private fun initLockView(): LottieAnimationView? {
        if (loadingAnimation == null) {
            loadingAnimation = conversationScreen?.getLottieAnimationView()

            loadingAnimation?.setAnimation(R.raw.lock)

            bottomSheet.fantasticGroup.setLockView(loadingAnimation)
        }

        return loadingAnimation
    }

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

    private fun setStatusBarColor(colorRes: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = activity?.window ?: return
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(window.context, colorRes)
        }
    }

    private fun getSelectionBar(): ExtendedBar {
        if (extendedBar == null) {
            val itemIds = LinkedHashMap<Int, Int>()
            itemIds[MessageMenuButton.DELETE_BUTTON.value] = R.drawable.ic_action_delete
            itemIds[MessageMenuButton.COPY_BUTTON.value] = R.drawable.ic_action_copy
            itemIds[MessageMenuButton.INFO_BUTTON.value] = R.drawable.ic_action_info
            itemIds[MessageMenuButton.FORWARD_BUTTON.value] = R.drawable.ic_action_forward
            extendedBar = ExtendedBar(activity!!, itemIds)
            extendedBar!!.setDelegate(this)
            bottomSearchContainer!!.addView(extendedBar)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val layoutParams = extendedBar!!.layoutParams as RelativeLayout.LayoutParams
                extendedBar!!.layoutParams = layoutParams
            }
        }
        return extendedBar!!
    }

    private fun setSearchedMessageId(id: Long) {
        lastActivityTime = id
        conversationAdapter.currentSearchedMessageId = lastActivityTime
    }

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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger.d(logTag, "onCreateView!!!!!")

        ConversationManager.setConversationFragmentRef(WeakReference(this))

        bannerVisible = ConversationManager.isCallActive()

        if (activity is EmptyActivity) {
            fromEmptyActivity = true
        }

        ConversationManager.setCallActivityRef(WeakReference(activity!!))

        val conv = ConversationManager.takePendingConversation()
        setConversation(conv)

        loadSettings()

        initBottomSheet()
        initConversationScreen()
        setupFantasticGroupListener()
        setupConversationAdapter()

        if (!ConversationManager.isForwardingInProgress()) {
            createAppBar()
        } else {
            ConversationManager.setForwardingInProgress(false)
        }

        lastScrollPosition = ConversationManager.getPendingTimestamp()
        if (lastScrollPosition != null) {
            groupMembersLoaded = false
        }

        messageService = ConversationPresenter().apply {
            setView(this@ConversationFragment)
        }.also {
            zangiApp.messagingService.addMessageListener(it)
        }

        registerReceivers()
        conversationScreen?.checkUserBackground(conversation)

        if (conversation != null && conversation!!.isGroup()) {
            showContactsTab()
            bottomSheet.visibility = View.GONE
        } else {
            removeContactsTab()
        }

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

        when (event?.action) {
            MotionEvent.ACTION_DOWN, 5 -> {
                touchStartX = event.getRawX()
                touchStartY = event.getRawY()

            }

            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_HOVER_MOVE -> {
                val deltaX = event.getRawX() - touchStartX
                val deltaY = event.getRawY() - touchStartY
                if (isSearchMode) {
                    if (deltaY > deltaX || deltaY > maxSwipeDistance || deltaY < -maxSwipeDistance) {
                        isSearchMode = false
                        touchStartX = conversationScreen!!.width.toFloat()

                        conversationScreen?.animate()?.translationXBy(-conversationScreen!!.x)?.setDuration(200)?.start()
                        return
                    }
                    conversationScreen!!.x = event.getRawX() - touchStartX
                } else {
                    if (deltaX > minSwipeDistance) {
                        touchStartX = event.getRawX()
                        touchStartY = event.getRawY()
                        isSearchMode = true
                    }
                }
                if (conversationScreen!!.x < 0) {
                    conversationScreen!!.x = 0f
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> {
                if (!isSearchMode) {
                    touchStartX = 0f
                    touchStartY = 0f
                    return
                }
                isSearchMode = false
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

    override fun onStart() {
        super.onStart()
        setupScrollListener()
    }

    override fun onStop() {
        super.onStop()

        conversationAdapter.onMenuCloseButtonClick()

        sendMessageFromInput(conversation, bottomSheet.messageInput?.text)

        preferences.putIntAndCommit(Constants.keyboardHeightKey, unreadCount, true)

        hideKeyboard(bottomSheet.messageInput)
    }

    private fun addConversationListFragment() {
        val chatListFragment = childFragmentManager.beginTransaction()
        listFragment = Fragment.instantiate(activity, SwipeRefreshConversationListFragment::class.java.name) as SwipeRefreshConversationListFragment
        chatListFragment.add(R.id.conversationLinear2, listFragment)
        chatListFragment.commit()
    }

    private fun sendMessageFromInput(b: Conversation?, sequence: CharSequence?) {
        if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
            return
        }

        if (isActive) {
            messageService?.saveIncompleteText(b, sequence) { jid ->
                if (context == null) {
                    return@saveIncompleteText
                }
                if (b != null) {
                    onMessageUpdated(null, b.getConversationJid())
                }
            }
        }
    }

    private fun loadSettings() {
        val resources = context!!.resources
        isRtl = resources.getBoolean(R.bool.is_rtl)
        isCancelRight = preferences.getBoolean(Constants.switchToLeftKey, false)
    }

    private fun setConversation(conversation: Conversation?) {
        if (conversation == null) {
            this.conversation = Conversation().apply { isHidden = true; setIsPinned(false) }
        } else {
            this.conversation = conversation
        }
    }
}
