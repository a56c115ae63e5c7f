package com.zalrebex.zangi.screens.sms

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.support.design.widget.AppBarLayout
import android.support.v4.app.Fragment
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.MenuController
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.listeners.ScrollObserver
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifFragment
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl
import com.simusamobi.voip.R
import java.util.Timer

class ConversationFragment : BaseScreenFragment(),
    FilterableContactsAdapter.AdapterListener,
    StateProvider,
    SelectionCallback,
    ScrollObserver.ScrollListener,
    ConversationBottomSheet.BottomSheetDelegate,
    ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate,
    ExtendedBar.ButtonsClickListener,
    ContactsFragment.ContactSelectionListener,
    GifFragment.GifCallback,
    ChatScreenListener,
    VoiceRecordHelper.VoiceRecordListener,
    ChatGalleryFragment.GallerySelectionListener,

    SearchToolbar.SearchListener {

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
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

    enum class MessageMenuButton(val value: Int) {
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

    override lateinit var bottomSheet: ConversationBottomSheet
    private var chatSession: MenuController? = null

    private var conversationScreen: ConversationScreen? = null
    private var attachmentMenu: AttachmentMenu? = null
    private var emojiVisible = false

    private var appBar: AppBarLayout? = null

    private var currentFragment: Fragment? = null

    private var wakeLock: PowerManager.WakeLock? = null

    override val logTag12 = ConversationFragment::class.java.canonicalName!!

    private var keyboardAction: KeyboardAction? = null

    private var messageService: MessageRepository? = null
	private var conversation: Conversation? = null
    private val conversationId: String = ""

    private val hideMode = 0
    private val chatButtonsSoundId = 1
 	private val closePanelSoundId = 2
    private var chatSoundState = -1


    private var recordState: AttachmentMenu.ConversationOptions? = null
    private var closed = false
    private var pendingHide = false
    private var refreshTimer: Timer? = null


    override fun onGifHidden() {
        conversationScreen?.showGifLayout()
    }

    override fun getGifLayout(): GifLinearLayout? = conversationScreen!!.gifsLinearLayout

    override fun onGifsClosed() {
        setGifsAnimating(true)
        appBar?.let { ViewUtils.showWithAnimation(it) }
    }

    private fun showGiphyResult(giphyResult: GiphyResult) {
        val fragment = GifFragment()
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

    private fun playPanelSound(i: Int) {
        if (!isChatSoundEnabled()) {
            return
        }
        if (i == hideMode) {
            NotificationEngine.getInstance().soundPlayer.playSound(R.raw.open_panel)
            NotificationEngine.getInstance().soundPlayer.stopSound()
        } else if (i == chatButtonsSoundId) {
            NotificationEngine.getInstance().soundPlayer.playSoundLoop(R.raw.chat_buttons)
            NotificationEngine.getInstance().soundPlayer.stopSoundLoop()
        } else if (i == closePanelSoundId) {
            NotificationEngine.getInstance().soundPlayer.playSoundOnce(R.raw.close_panel)
            NotificationEngine.getInstance().soundPlayer.stopSoundOnce()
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
            if (currentFragment is ChatSmilesFragment) {
                if (bottomSheet.gifState == ConversationBottomSheet.GifState.REVERTED) {
                    ZangiApplication.getMainHandler().postDelayed({
                        val currFrag = currentFragment as ChatSmilesFragment
                        currFrag.onMenuAnimationEnd()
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
                messageService?.saveIncompleteText(c, str)
            }
        }
    }

    companion object {}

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


}
