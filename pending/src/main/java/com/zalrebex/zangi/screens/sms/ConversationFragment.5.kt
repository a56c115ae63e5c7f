package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.SystemClock
import android.text.Spannable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.util.StringUtils
import com.zalrebex.zangi.events.ScrollEvents
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.AttachmentMenu.ConversationOptions
import com.zalrebex.zangi.screens.BaseFragmentActivitySingle
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.GroupMembersActivity
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifPanel
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.voice.recorder.VoiceRecorder.VoiceState
import com.simusamobi.voip.R
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Timer

class ConversationFragment : BaseScreenFragment(),
    FilterableContactsAdapter.AdapterListener,
    StateProvider,
    SelectionCallback,
    ScrollEvents.ScrollListener,
    ConversationBottomSheet.BottomSheetDelegate,
    ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarDelegate,
    ExtendedBar.ButtonsClickListener,
    ContactsFragment.ContactSelectionListener,
    GifPanel.GifCallback,
    ChatScreenListener,
    InputHandler.Callback,
    ChatGalleryFragment.GallerySelectionListener,
    SearchToolbar.SearchListener {

    lateinit var bottomSheet: ConversationBottomSheet
    private var isCancelRight: Boolean = false
    private var conversationScreen: ConversationScreen? = null
    private var conversation: Conversation? = null
    private var messageService: MessageRepository? = null
    private var recordTimer: Timer? = null
    private var lastClickTime: Long = 0
    private var refreshCount: Int = 0

    private var broadcastReceiver: BroadcastReceiver? = null
    private var recordTrigger: AttachmentMenu.MenuItemListener? = null
    private lateinit var cancelListener: DialogInterface.OnCancelListener
    private lateinit var showListener: DialogInterface.OnShowListener

    private var isResume: Boolean = false
    private var menuItemVisible = true

    private var isSelectionMode: Boolean = false
    private var isSearchMode: Boolean = false

    private var contactsController: ContactsFragment? = null
    private var chatSoundState: Int = 0
    private var closeOnHide: Boolean = false

    private lateinit var clickCallback: ClickCallback
    private var keyboardAction: KeyboardAction? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var skipHide: Boolean = false
    private var callReceiver: BroadcastReceiver? = null
    private var unreadCount: Int = 0
    private var gifStateReceiver: BroadcastReceiver? = null
    private var startRecord: Boolean = false

    interface VisibilityListener {
        fun onStateChanged(state: Boolean)
    }

    private var pendingText: Spannable? = null
    private var draftSpan: Spannable? = null

    private var pendingRecordPath: String? = null

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private fun initConversationScreen() {
        conversationScreen = ConversationScreen(context!!, false, isCancelRight, bottomSheet)
        conversationScreen?.setClickable(true)
        conversationScreen?.setDelegate(this)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        conversationScreen?.layoutParams = params
    }

    private fun initBottomSheet() {
        context?.let {
            bottomSheet = ConversationBottomSheet(it, isCancelRight)
            bottomSheet.createPannel()
            bottomSheet.setDelegate(WeakReference(this))
            if (Constants.loadOptionsOnStart) {
                getOptionsService().load()
            }
        }
    }

    fun setupFantasticGroupListener() {
        bottomSheet.fantasticGroup.setOnEventListener(object : CustomViewGroup.OnMicEventListener {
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

            override fun onCancelDrag() {
                deleteRecordMicAnimation()
                bottomSheet.fantasticGroup.setCanDrag(true)
                bottomSheet.fantasticGroup.scaleDownMicLayout()
            }



            override fun onTouchDown() {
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
                                    handler.post(object : Runnable {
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

            override fun onTouchUp() {
                if ( startRecord && option == ConversationOptions.NONE) {
                                if (AvSession.hasLiveSession()) {
                                    return
                                }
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
                                                val duration = getRecordService().getDuration(getRecordService().outPutFileName).toLong()
                                                val durationFinal = DimenUtils.toSeconds(duration).toInt()
                                                val path = getRecordService().outPutFileName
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

            override fun onLockViewClick(lockView: LottieAnimationView) {
                lockAction(false)
                option = ConversationOptions.PROCESS
                bottomSheet.showMenuBottomView()
                getRecordService().stopRecording(null)
                stopView()
                val duration = getRecordService().getDuration(getRecordService().outPutFileName).toLong()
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

    private fun startCall() {
        if (AvSession.getActiveSessionCount() > 0) {
            showMessageRes(R.string.is_on_anoter_call)
            return
        }
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance().finish()
        }
        CallHelper.setCallsEnabled(false)
        CallHelper.startCall(activity as Activity?, "+" + conversation?.getPhoneNumber())
        getPreferencesService().putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", "+" + conversation?.getPhoneNumber())
    }

    fun handleBackPress() {
        if (bottomSheet.keyboardIsOpen) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.HIDE_ALL)
        }
        if (bottomSheet.unsendedText.toString().isEmpty()) {
            if (bottomSheet.gifState != ConversationBottomSheet.GifState.NONE) {
                bottomSheet.revertGifPanel()
            }
        }
        if (isBottomViewVisible()) {
            hideBottomView()
        }
    }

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
        return conversationScreen!!.bottomViewContainer!!.visibility == 0 && conversationScreen!!.bottomViewContainer!!.height > 12
    }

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

    override fun onTitleClick() {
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
                val intent = Intent(ZangiMainApplication.getContext(), BaseFragmentActivitySingle::class.java)
                intent.putExtra("com.simusamobi.voip.selectedcontactextid", extId)
                intent.putExtra("com.simusamobi.voip.CURRENT_CONVERSATION", conversation!!.getConversationJid())
                val selectedContact = getContactDao().findContactByNumber(contactNumber)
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
                    AvatarManager.setContactNumber(getContactDao().getContactNumber(recentItem.phone))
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

    fun markAsRead() {
        if (conversation?.isGroup() == true) {
            return
        }

        messageService!!.markChatRead(conversation?.getConversationJid())
    }

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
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

}
