package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.os.CountDownTimer
import android.os.PowerManager
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.events.ScrollNotifier
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl.VoiceState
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
import com.zalrebex.zangi.screens.gifs.GiphyPanel
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.simusamobi.voip.R
import java.util.Timer

class ConversationFragment() : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider, SelectionCallback, ScrollNotifier.OnScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsFragment.ContactSelectionListener, GiphyPanel.GifCallback, ChatScreenListener, VoiceRecorder.VoiceRecordListener, ChatGalleryFragment.GallerySelectionListener, SearchToolbar.SearchListener {
    private var conversationScreen: ConversationScreen? = null
    lateinit var bottomSheet: ConversationBottomSheet
    private lateinit var conversationAdapter: ConversationAdapter

    private val uiHandler = ScreenHandler()

    private var isCancelRight = false
    private var hideTimer: CountDownTimer? = null
    private var isRecording = false

    private var loadingAnimation: LottieAnimationView? = null
    private var animator: ObjectAnimator? = null

    private var wakeLock: PowerManager.WakeLock? = null

    private var isRtl = false

    private var recordState: ConversationOptions = ConversationOptions.NONE

    private var recordTrigger: MenuItemListener? = null

    private var anchorView: View? = null

    private var attachmentMenu: AttachmentMenu? = null

    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    private var isKeyboardOpen: Boolean = false

    private lateinit var showListener: DialogInterface.OnShowListener

    private lateinit var cancelListener: DialogInterface.OnCancelListener

    private var closed: Boolean = false

    private var emotionsVisible = false

    private var refreshTimer: Timer? = null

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

    override fun onCreateContactRequested(): ConversationOptions = recordState

    private fun playCancelSound() {
        if (isChatSoundEnabled()) {
            NotificationEngine.getInstance().soundPlayer.playSound(R.raw.cancel_voice_message)
            NotificationEngine.getInstance().soundPlayer.stopSound()
        }
    }

    override fun onClose() = bottomSheet.messageInput!!.text.length > 0

    private fun releaseWakeLock() {
        if (wakeLock != null && wakeLock!!.isHeld)
            wakeLock!!.release()
    }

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

    private fun updateCancelButton() {
        if (bottomSheet.recordCancelText == null) return
        if (recordState === ConversationOptions.LOCK) {
            bottomSheet.recordCancelText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            bottomSheet.recordCancelText!!.setTextColor(resources.getColor(R.color.app_main_color))
            bottomSheet.recordCancelText!!.setText(R.string.cancel)
            bottomSheet.recordCancelText!!.isAllCaps = true
            bottomSheet.recordCancelText!!.setOnClickListener { onRecordCancelClick(this@ConversationFragment) }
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

    @Synchronized
    private fun startRecordTimer() {
        stopRecordTimer()
        if (bottomSheet == null || conversationScreen == null) return
        hideTimer = object : CountDownTimer(MAX_RECORD, 100) {
            override fun onTick(l: Long) {
                if (getBottomSheet2() == null) return
                val time = DateTimeUtils.formatElapsed(MAX_RECORD - l)
                if (getBottomSheet2().recordTimerText == null) return
                try {
                    if (time != getBottomSheet2().recordTimerText!!.text.toString()) {
                        getBottomSheet2().recordTimerText!!.text = time
                    }
                } catch (e: Exception) {
                    getBottomSheet2().recordTimerText!!.text = time
                }
                var max = 0
                try {
                    if (BaseScreenFragment.getRecordService().mediaRecorder != null)
                        max = BaseScreenFragment.getRecordService().mediaRecorder.maxAmplitude
                } catch (e: NullPointerException) {
                }

                getConversationScreen()?.visualizerView?.update(max)

            }

            override fun onFinish() {

            }
        }.start()
        uiHandler.post { onRecordStartPosted(this@ConversationFragment) }
    }

    @Synchronized
    private fun stopRecordTimer() {
        if (hideTimer != null) {
            hideTimer?.cancel()
            hideTimer = null
        }

        bottomSheet.recordTimerText?.let {
            it.post {
                val text = DateTimeUtils.formatElapsed(0)
                if (getBottomSheet2() != null && getBottomSheet2().recordTimerText != null) {
                    getBottomSheet2().recordTimerText!!.text = text
                }
                onRecordStopPosted(this@ConversationFragment)
            }
        }
    }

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

    override fun onRecordFinished(path: String?, duration: Long) {
        conversationAdapter.updatePlayItems()
        if (path.isNullOrEmpty()) return
        performAction(2, null, path, duration.toInt(), "" + System.currentTimeMillis(), "", 0.0, 0.0)
    }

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

    companion object {
        // Two hours, in milliseconds
        private const val MAX_RECORD: Long = 2 * 60 * 60 * 1000
    }

    interface VisibilityListener {
        fun onStateChanged(isShown: Boolean)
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
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    private enum class AttachmentType {
        EMOTIONS, GALLERY, CAMERA, LOCATION, CONTACT, FILE_TRANSFER, VOICE_RECORD, KEYBOARD, HIDE_ALL
    }

    private enum class PanelAction {
        NONE, SHOW, HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4)
    }
}
