package com.zalrebex.zangi.screens.sms

import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.events.ConversationEvents
import com.zalrebex.zangi.screens.AttachmentMenu.ConversationOptions
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifPanel
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl
import com.simusamobi.voip.R
import java.io.File
import java.io.IOException
import java.util.Timer

class ConversationFragment : BaseScreenFragment(),
    FilterableContactsAdapter.AdapterListener,
    StateProvider,
    SelectionCallback,
    ConversationEvents.Listener,
    ConversationBottomSheet.BottomSheetDelegate,
    ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarDelegate,
    ExtendedBar.ButtonsClickListener,
    ContactsFragment.ContactSelectionListener,
    GifPanel.GifCallback,
    ChatScreenListener,
    VoiceRecordHelper.VoiceRecordListener,
    ChatGalleryFragment.GallerySelectionListener,
    SearchToolbar.SearchListener {

    internal enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    enum class InputPanelAction {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    internal enum class BottomPanelState {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    enum class MessageMenuButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    private var inputMode: MessageFilter? = null
    private lateinit var uiHandler: ScreenHandler
    private var keyboardWasOpen: Boolean = false
    private var conversation: Conversation? = null
    private lateinit var conversationId: String
    private var closePanelSoundId: Int = 0
    private var emojiVisible: Boolean = false
    private var chatSoundState: Int = 0
    private var closeOnHide: Boolean = false
    lateinit var bottomSheet: ConversationBottomSheet
    private var conversationScreen: ConversationScreen? = null
    private var arrowHandler: SmsActionListener? = null
    private var messageService: MessageRepository? = null
    private var recordState: ConversationOptions? = null

    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    private var refreshTimer: Timer? = null

    interface ScrollListener {
        fun onScrollStateChanged(visible: Boolean)
    }

    override val count2: Int get() = computeContentWidth()

    // Screen width minus a 50dp margin.
    private fun computeContentWidth(): Int {
        val display = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(display)
        return display.widthPixels - DimenUtils.dpToPx(50)
    }

    private fun registerLayoutListener() {
        conversationScreen?.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
    }

    private fun unregisterLayoutListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            conversationScreen?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        } else {
            conversationScreen?.viewTreeObserver?.removeGlobalOnLayoutListener(layoutListener)
        }
        bottomSheet.keyboardIsOpen = false
    }

    private fun setBottomViewHeight(height: Int) {
        conversationScreen?.bottomViewContainer?.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        conversationScreen?.bottomViewContainer?.requestLayout()
        conversationScreen?.bottomViewContainer?.invalidate()
        conversationScreen?.bottomViewContainer?.refreshDrawableState()
    }

    override fun onAttachmentMenuOpened() {
        switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
    }

    override fun onContactClicked() {
        if (isNotBlocked(conversation?.jid)) {
            sendSelectedMedia()
            uiHandler.post(object : Runnable {
                override fun run() {
                    if (isEmojiPanelOpen()) {
                        showSearchAnimation()
                    }
                }
            })
        }
    }

    override fun onGifPanelShown() {
        if (recordState == ConversationOptions.LOCK || recordState == ConversationOptions.PROCESS) {
            setRecordState(ConversationOptions.NONE)
            hideVisualizer()
            setFantasticGroupCanDrag(true)
            bottomSheet.fantasticGroup.scaleDownMicLayout()
            bottomSheet.hideVoicePlayView()
            bottomSheet.showMenuBottomView()
            bottomSheet.sendImageVoice!!.setImageResource(R.drawable.mic_icon)
            if (BaseScreenFragment.getRecordService().outPutFileName == null || BaseScreenFragment.getRecordService().outPutFileName.length == 0) {
                return
            }
            if (closeOnHide) {
                bottomSheet.menuBtnContainer.visibility = View.VISIBLE
            }
            BaseScreenFragment.getRecordService().stopRecording(null)
            releaseWakeLock()
            val duration = BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().outPutFileName)
            val sec = DimenUtils.toSeconds(duration)
            if (sec < 1) return
            val durationSec = DimenUtils.toSeconds(duration)
            val url = BaseScreenFragment.getRecordService().outPutFileName
            sendFileMessage(url, durationSec, null)
            bottomSheet.sendAndVoiceButtonsVisibility(false)
        }
    }

    override fun onEmotionsClicked() {
        if (isNotBlocked(conversation!!.jid)) {
            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.FILE_TRANSFER)
        }
    }

    private fun isNotBlocked(jid: String?): Boolean {
        if (jid != null && jid.length > 1) {
            val myProfile = NotificationEngine.getInstance().blockContactService.getProfileByNumber(jid)
            if (myProfile != null) {
                CallHelper.dialNumber(activity, jid, null)
                return false
            }
        }
        return true
    }

    override fun onKeyboardShown() {
        switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
    }

    override fun onGifPanelHidden() {
        if (memoryInfo.lowMemory) {
            val lowMemoryWarning = AlertDialogHelper.createBuilder(context)
            lowMemoryWarning.setMessage(getString(R.string.memory_is_full_message))
            lowMemoryWarning.setCancelable(true)
            lowMemoryWarning.setPositiveButton(getString(R.string.ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        showAttachmentPanel()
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

    override fun onAttachClicked() {
        if (bottomSheet.gifState == ConversationBottomSheet.GifState.HIDE) {
            toggleGifPanel()
        } else {
            togglePanel()
        }
    }

    @Throws(IOException::class)
    override fun onAudioWaveStart(audioWaveView: AudioWaveView) {
        BaseScreenFragment.getRecordService().play(BaseScreenFragment.getRecordService().outPutFileName, conversationId, audioWaveView)
    }

    override fun onAudioWaveUpdate(audioWaveView: AudioWaveView) {
        BaseScreenFragment.getRecordService().seekAndPlay(BaseScreenFragment.getRecordService().outPutFileName,
            conversationId,
            audioWaveView,
            audioWaveView.progress.toInt())
    }

    override fun cancelRecording(audioWaveView: AudioWaveView) {
        try {
            val f = File(getRecordService().outPutFileName)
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

    override fun onAttachmentOpened() {
        if (BaseScreenFragment.getRecordService().playState === VoiceMessageManagerImpl.VoiceState.IN_PLAY) {
            getRecordService().stopPlaying()
        }
        resetInputState()
    }

    override fun onEditModeChanged(editMode: Boolean) {
        if (messageService != null) {
            messageService!!.setChatFlag(editMode, conversation?.id)
        }
    }

    override fun onArrowUpClick() {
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

    override fun onArrowDownClick() {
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

    companion object

}
