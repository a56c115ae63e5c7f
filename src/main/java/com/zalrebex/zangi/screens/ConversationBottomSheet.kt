/*
 * Builds and runs the message-entry strip of a conversation screen, entirely in code with Anko
 * builders. The constructor lays out the input row, the menu toggle and the send and voice
 * buttons. The voice-recording, playback, edit, search, reply and attachment-menu views are built
 * on first access and added to generalView, centralContainer or sendTextContainer. Actions leave
 * through a weakly held BottomSheetDelegate. The delegate must be set before the GIF layout or the
 * menu slide animations are first used, because both read from it. Text changes drive emoticon
 * deletion, a length cap, the send/mic swap and a timer-based typing signal, and clear() restores
 * the initial state.
 */
package com.zalrebex.zangi.screens

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.simusamobi.voip.R
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.NamedTimer
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.DP
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.ViewUtils
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.TimerTask
import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.endOf
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Vertical LinearLayout that holds generalView and, while a reply is shown, a ReplyView layout
 * above it. isLeftHanded mirrors the whole layout. It implements ReplyViewListener so the reply's
 * cancel button can reach replyCancelButtonClick.
 */
class ConversationBottomSheet(_context: Context, isLeftHanded: Boolean): LinearLayout(_context), ReplyView.ReplyViewListener {
    /**
     * Minimum height in dp of the strip and of the menu and search rows. Each use converts it with
     * dip() or dpToPx.
     */
    val GENERAL_LAYOUT_HEIGHT: Int = 52

    /**
     * Minimum height in dp of the rounded text box and of the message input inside it.
     */
    val SEND_TEXT_CONTAINER_HEIGHT: Int = 36
    /**
     * Callbacks to the owning screen. getGifLayout supplies the GIF panel on the first use of
     * gifsLinearLayout. getCount2 gives the pixel distance the attachment menu slides, and it is
     * read only once, when the translate animations are first built.
     */
    interface BottomSheetDelegate {
        fun onMenuAnimationEnd()
        @Throws(IOException::class)
        fun onAudioWaveStart(audioWaveView: AudioWaveView)
        fun cancelRecording(audioWaveView: AudioWaveView)
        fun onAudioWaveUpdate(audioWaveView: AudioWaveView)
        fun getCount2(): Int
        fun onAttachmentMenuOpened()
        fun onMenuOpened()
        fun onAttachmentOpened()
        fun onAttachmentClosed()
        fun getGifLayout(): GifLinearLayout?
        fun onGifPanelShown()
        fun onGifPanelHidden()
        fun onKeyboardShown()
        fun onEmotionsClicked()
        fun onAttachClicked()
        fun onContactClicked()
        fun onAttachPressed()
        fun onGifClicked()
        fun onGifHidden()
        fun onEditModeChanged(isEditMode: Boolean)
        fun onEditStarted()
        fun onInputFocused()
        fun onSearchUpClicked()
        fun onSearchDownClicked()
    }

    /**
     * Target state for rotateOpenMenuContainerBtn: PLUS rests the button at 45 degrees and CLOSE
     * at 180.
     */
    enum class MenuButtonState {
        PLUS,
        CLOSE
    }

    // Pushes the typed text to the GIF search once input has settled
    private val mTimer = object : CountDownTimer(500, 500) {
        // afterTextChanged restarts this timer on each edit made in GIF mode, so it finishes only
        // after 500 ms with no typing. Nothing happens if the GIF layout has not yet been fetched
        // from the delegate.
        override fun onFinish() {
            if (_gifsLinearLayout != null) {
                gifsLinearLayout.setSearchedText(messageInputTextForGifs);
                gifsLinearLayout.update()
            }
        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    /**
     * One-shot guard. It is set to false when the menu button turns back to PLUS while the GIF
     * panel is loaded. The next changeGifLayoutVisability(GONE) outside REVERTED is then skipped
     * once, and the flag goes back to true. revertToHideState also sets it back.
     */
    private var canHideGifPannel = true
    /**
     * setUnsendedText clears this flag so that the text change it causes is not reported as
     * typing. The next createTypingChecker call consumes it and sets it back to true, and that
     * call happens only when the input is non-empty.
     */
    private var isSendTyping = true
    /**
     * SystemClock.elapsedRealtime value in ms of the last typing signal or recent keystroke. It is
     * compared against 2000 ms and TYPING_SEND_TIME.
     */
    var lastTyping = 0L
    /**
     * Pending timer that re-checks typing after TYPING_PROGRESS_WAITING. It is null when no check
     * is scheduled, and createTypingChecker and didTextChangePause read null as a cue to send at
     * once.
     */
    var typingChecker: NamedTimer? = null

    /**
     * A typing signal is repeated only if a keystroke came within this many ms of the last one.
     */
    val TYPING_SEND_TIME = 4000L

    /**
     * Delay in ms before the scheduled re-check, 200 ms longer than TYPING_SEND_TIME so the
     * re-check lands after that window has closed.
     */
    val TYPING_PROGRESS_WAITING = 4200L

    /**
     * Number of characters the last edit replaced, as set in messageInputBeforeTextChanged.
     * Emoticon removal runs only when it is 1.
     */
    private var deletedEmojiCount = 0
    /**
     * Held weakly. Most callers go through delegate?.get()? and quietly skip when the referent is
     * gone. The lazy GIF and translate getters use !! instead, so they need it present.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    var messageInput: PasteEditText? = null
    var emotionsButton: ImageView? = null
    var deleteVoice: ImageView? = null
    var locationBtn: ImageView? = null
    var contactButton: ImageView? = null
    var sendButton: ImageView? = null
    var sendImageVoice: ImageView? = null
    var transferFunctional: ImageView? = null
    private var _menuBtnContainer: LinearLayout? = null
    var openMenuContainerBtn: ImageView? = null
    var openMenuContainerBtnBackground: ImageView? = null
    var _clearGifButton: ImageView? = null
    var recordTimerText: TextView? = null
    var recordCancel: RelativeLayout? = null
    private var touchHandler: View? = null
    var recordCancelText: TextView? = null
    var _bottomSearchView: RelativeLayout? = null
    lateinit var searchArrowUp: ImageView
    lateinit var searchArrowDown: ImageView
    lateinit var searchResultInfo: TextView
    lateinit var fantasticGroup: CustomViewGroup
    private var _bottomRecordLayout: LinearLayout? = null
    var _voiceRecordVisualizerContainer: LinearLayout? = null
    var audioWaveView: AudioWaveView? = null
    var recordMicIcon: ImageView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    private var scaleAnimation: ObjectAnimator? = null
    var galleryBtn: ImageView? = null
    var takePhotoBtn: ImageView? = null
    var centerContainerLayout: LinearLayout? = null
    var centralContainer: RelativeLayout? = null
    var sendTextContainer: RelativeLayout? = null
    /**
     * Root relative layout returned by createBottomSheet. The record and search overlays are added
     * into it later.
     */
    private var generalView: RelativeLayout? = null
/**
 * Flag written by setEditMode. It is separate from isEditMode(), which reads the edit container's
 * visibility instead. The JvmName annotations keep the generated accessors from clashing with
 * those two functions.
 */
@get:JvmName("isEditModeValue")
@set:JvmName("setEditModeValue")
    var isEditMode: Boolean = false
    private var _editMessageContainer: RelativeLayout? = null
    var _recordBottomView: RelativeLayout? = null
    var micBackground: ImageView? = null
    var voiceTimeText: TextView? = null
    var sendVoiceLayout: RelativeLayout? = null
    var playVoiceFile: ImageView? = null
    /**
     * Backing field for editedMessage. startRightAnimation and clear write it directly, which
     * skips the setter's UI changes.
     */
    private var _editedMessage: ZangiMessage? = null

    /**
     * Backing field for keyboardIsOpen.
     */
    private var _keyboardIsOpen = false
    /**
     * Backing field for gifState. revertGifPanel and clear write it directly so that the setter's
     * callbacks do not run.
     */
    private var _gifState = GifState.NONE
    /**
     * The state held before the latest change made through the gifState setter.
     */
    var gifLastState = GifState.NONE
    /**
     * The latest input text seen in GIF mode, handed to the GIF search when mTimer finishes.
     */
    private var messageInputTextForGifs: String = ""

    /**
     * Snapshot of the input taken on every afterTextChanged. The paste handler re-sets the input
     * from it so that pasted emoticons become spans.
     */
    private var pastedText: String? = null

    /**
     * Guard for afterTextChanged. It is off while messageInputAfterTextChanged deletes the rest of
     * an emoticon, so that the deletion does not trigger the removal logic again.
     */
    var fireAfterChange = true
    var mReplyMessage: ZangiMessage?=null
    var mReplyView: ReplyView?=null
    var isReplyViewShow = false
    /**
     * Copied from the constructor argument before any view is built. It mirrors margins,
     * alignments and the record layout.
     */
    var isLeftHanded = false

    /**
     * Current target of the menu button. rotateOpenMenuContainerBtn ignores any request equal to
     * it.
     */
    private var openMenuState: MenuButtonState = MenuButtonState.PLUS
    /**
     * Reply view height plus the top/bottom margin, in px, computed in init.
     */
    private var topMarginWithReplyView = 0

    /**
     * Read from a boolean resource. It decides which side gets padding and which cancel drawable
     * the record views use.
     */
    private var isRtl = false
    private var topBottomMargin = 0
    private var rightMargin = 0

    companion object {
        private val TAG = ConversationBottomSheet::class.java.canonicalName
        /**
         * Resting rotation of the menu button in degrees. PLUS keeps this angle, and CLOSE adds
         * 135 to reach 180.
         */
        private val OPEN_MENU_BUTTON_CORRECTION_ANGLE = 45f
    }

    /**
     * isLeftHanded is copied first because createBottomSheet reads the property, not the
     * constructor argument. The margin dimensions are read only after the view tree is built.
     */
    init {
        this.isLeftHanded = isLeftHanded
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        minimumHeight = context.dip(GENERAL_LAYOUT_HEIGHT)
        setBackgroundColor(resources.getColor(R.color.color_white))
        clipChildren = false
        orientation = VERTICAL
        _context.resources.getBoolean(R.bool.is_rtl).let { isRtl = it }
        addView(createBottomSheet(_context))
        topBottomMargin = _context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_top_bottom_margin)
        topMarginWithReplyView = _context.resources.getDimensionPixelOffset(R.dimen.reply_view_height) + topBottomMargin
        rightMargin = _context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
    }

    /**
     * The GIF panel is toggled only when the value really changes. Closing the keyboard in GIF
     * mode hides the panel, and opening it shows the panel again only if it was loaded (tag 1).
     */
    var keyboardIsOpen: Boolean
    get() = _keyboardIsOpen
    set(v) {
        if (_keyboardIsOpen != v) {
            _keyboardIsOpen = v
            if (gifState!=GifState.NONE) {
                if (!_keyboardIsOpen) {
                    changeGifLayoutVisability(View.GONE)
                }else {
                    if(gifsLinearLayout.tag == 1){
                        changeGifLayoutVisability(View.VISIBLE)
                    }
                }
            }
        }

        // This runs on every write, changed or not, so the input never keeps focus with the
        // keyboard closed in GIF mode.
        if (gifState != GifState.NONE && !_keyboardIsOpen) {
            messageInput?.clearFocus()
        }
    }

    /**
     * Every change saves the old state, notifies onGifClicked and turns the menu button. HIDE
     * rotates it to CLOSE; the first HIDE after a reset (tag 0) also loads and shows the GIF panel
     * and marks it tag 1. Any other state rotates the button to PLUS. Going to NONE resets the tag
     * to 0, and entering any GIF state from NONE clears input focus.
     */
    var gifState: GifState
        get() = _gifState
        set(v) {
            if (_gifState != v) {
                gifLastState = _gifState
                _gifState = v
                delegate?.get()?.onGifClicked()
                if(_gifState != GifState.HIDE){
                    // Passing false means no end-callback work. If the panel is loaded, this arms
                    // canHideGifPannel to skip the next hide.
                    rotateOpenMenuContainerBtn(MenuButtonState.PLUS, false)
                }else {
                    if(gifsLinearLayout.tag == 0){
                        gifsLinearLayout.tag = 1
                        gifsLinearLayout.update()
                        changeGifLayoutVisability(View.VISIBLE)
                    }

                    rotateOpenMenuContainerBtn(MenuButtonState.CLOSE, false)
                }

                if(gifState == GifState.NONE){
                    gifsLinearLayout.tag = 0
                }

                if (gifLastState == GifState.NONE && _gifState != GifState.NONE) {
                    messageInput?.clearFocus()
                }
            }
        }

    /**
     * Fetched once from the delegate and cached, so the delegate and its referent must exist on
     * first access. clear() drops the cache, and the next access fetches the panel again. The
     * panel's tag serves as a 0/1 flag meaning loaded and shown.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null){
                _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
            }
            return _gifsLinearLayout!!
        }

    /**
     * Re-arms the GIF panel to hide normally on the next changeGifLayoutVisability(GONE).
     */
    fun revertToHideState() {
        canHideGifPannel = true
    }

    /**
     * Built on first access by createMenuBtnContainer, which adds it into centralContainer, so
     * centralContainer must already exist.
     */
    val menuBtnContainer: LinearLayout
        get() {
            if (_menuBtnContainer == null) {
                createMenuBtnContainer(context!!)
            }
            return _menuBtnContainer!!
        }

    /**
     * Length of the emoticon that messageInputBeforeTextChanged found before the cursor. 0 means
     * no emoticon removal follows.
     */
    private var mSmileLength = 0

    /**
     * Writes only the flag. The edit container's visibility is driven by editedMessage.
     */
    fun setEditMode(isEditMode : Boolean) {
        this.isEditMode = isEditMode
    }

    /**
     * True only when the edit container has been built and is visible. The stored flag is not
     * read.
     */
    fun isEditMode(): Boolean {
        return if(_editMessageContainer==null){
            false
        }else{
            ViewUtils.isVisible(_editMessageContainer!!)
        }
    }

    /**
     * Kept in emotionsButton's tag by changeSmileyButtonState. In KEYBOARD mode, an emoji click
     * reverts the GIF panel first.
     */
    enum class InputMode {
        SMILEY,
        KEYBOARD
    }

    /**
     * NONE means no GIF mode. SHOW and HIDE are set by showGifPannel and hideGifPanel. REVERTED is
     * held only during revertGifPanel, which lets its hide bypass the one-shot guard.
     */
    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    /**
     * Built on first use: a 400 ms spin from 135 to 0 degrees around the view's centre, held after
     * it ends. On end it returns sendTextContainer to wrap_content height, re-enables the menu
     * button and reports onMenuAnimationEnd.
     */
    val rotateLeftAnim: Animation by lazy {
        val rotate = RotateAnimation(
                135f,
                0f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f)
        rotate.duration = 400
        rotate.fillAfter = true
        rotate.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                val layoutParams = sendTextContainer!!.layoutParams
                layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
                sendTextContainer!!.layoutParams = layoutParams
                openMenuContainerBtn!!.isEnabled = true
                delegate?.get()?.onMenuAnimationEnd()
            }

            override fun onAnimationStart(animation: Animation) {

            }
        })
        return@lazy rotate
    }

    /**
     * Spin from 315 to -45 degrees, which is one full 360-degree turn, over 400 ms and held at the
     * end.
     */
    val rotateRightAnim: Animation by lazy {
        val rotate = RotateAnimation(
                360 - OPEN_MENU_BUTTON_CORRECTION_ANGLE,
                -45f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        )
        rotate.duration = 400
        rotate.fillAfter = true
        return@lazy rotate
    }

    /**
     * 400 ms fade-in from transparent to opaque, played on sendTextContainer by
     * startLeftAnimation.
     */
    val alphaAnimShow: Animation by lazy {
        val alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.duration = 400
        return@lazy alphaAnim
    }

    /**
     * 400 ms fade-out, played on sendTextContainer by startRightAnimation.
     */
    val alphaAnimHide: Animation by lazy {
        val alphaAnim = AlphaAnimation(1f, 0f)
        alphaAnim.duration = 400
        return@lazy alphaAnim
    }

    /**
     * Slides the menu left by the delegate's getCount2 pixels over 400 ms. The distance is read
     * once, at first use in startLeftAnimation, and stays fixed after that.
     */
    val translateLeftAnim: Animation by lazy {
        val anim = TranslateAnimation(
                0F,
                (-delegate!!.get()!!.getCount2()).toFloat(),
                0F,
                0F
        )
        anim.duration = 400
        return@lazy anim
    }
    /**
     * Reverse slide from -getCount2 to 0, played when the menu opens. On end it re-enables the
     * menu button and reports onAttachmentMenuOpened.
     */
    val translateRightAnim: Animation by lazy {
        val anim = TranslateAnimation(
                (-delegate!!.get()!!.getCount2()).toFloat(),
                0F,
                0F,
                0F
        )
        anim.duration = 400
        anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {

                }

                override fun onAnimationEnd(animation: Animation) {
                    openMenuContainerBtn!!.isEnabled = true
                    delegate?.get()?.onAttachmentMenuOpened()
                }

                override fun onAnimationStart(animation: Animation) {

                }
            })
        return@lazy anim

    }

    /**
     * Builds the playback row on the first call. sendTextContainer must already exist, because the
     * row is added into it.
     */
    fun getVoiceRecordVisualizerContainer(): LinearLayout {
        if (_voiceRecordVisualizerContainer == null) {
            createVoiceRecordVisualizerContainer(context!!)
        }
        return _voiceRecordVisualizerContainer!!
    }

    /**
     * Horizontal row centred in sendTextContainer, 36 dp high and hidden until
     * showVisualizerBottomView. Its children are added in call order, so the play button, waveform
     * and time label are laid out in that order.
     */
    fun createVoiceRecordVisualizerContainer(context: Context) {
        _voiceRecordVisualizerContainer = LinearLayout(context)
        _voiceRecordVisualizerContainer!!.orientation = LinearLayout.HORIZONTAL
        _voiceRecordVisualizerContainer!!.id = R.id.visualizer_container
        _voiceRecordVisualizerContainer!!.visibility = View.GONE
        _voiceRecordVisualizerContainer!!.setPadding(
            DimenUtils.dpToPx(15), DimenUtils.dpToPx(2),
            DimenUtils.dpToPx(15), DimenUtils.dpToPx(2)
        )
        _voiceRecordVisualizerContainer!!.isClickable = true
        val layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(36))
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        _voiceRecordVisualizerContainer!!.layoutParams = layoutParams

        createPlayVoiceView(context)

        createAudioWaveView(context)

        createVoiceTimeView(context)

        sendTextContainer!!.addView(_voiceRecordVisualizerContainer)
    }

    /**
     * Width left for the waveform: the container width minus the play button minus 100 dp for the
     * time label and padding. For example, at density 1 a 300 px container with a 30 px button
     * gives 300 - 30 - 100 = 170 px.
     */
    fun getAudioWaveViewWidth(): Int {
        return sendTextContainer!!.width - playVoiceFile!!.width - DimenUtils.dpToPx(100)
    }

    /**
     * Play button, 30 dp wide with weight 1. Its padding goes on the side facing the waveform and
     * is mirrored for RTL. Its click handler, ShowPauseVoiceAction, receives this sheet and the
     * context.
     */
    fun createPlayVoiceView(context: Context) {
        playVoiceFile = ImageView(context)
        playVoiceFile!!.id = R.id.play_voice_view
        playVoiceFile!!.setImageResource(R.drawable.play_voice)
        if (isRtl) {
            playVoiceFile!!.setPadding(DimenUtils.dpToPx(10), DimenUtils.dpToPx(8), 0, DimenUtils.dpToPx(8))
        } else {
            playVoiceFile!!.setPadding(DimenUtils.dpToPx(0), DimenUtils.dpToPx(8), DimenUtils.dpToPx(10), DimenUtils.dpToPx(8))
        }
        playVoiceFile!!.onClick(handler = ShowPauseVoiceAction(this, context))
        val layoutParams = LinearLayout.LayoutParams(DimenUtils.dpToPx(30), LayoutParams.MATCH_PARENT)
        layoutParams.weight = 1f
        playVoiceFile!!.layoutParams = layoutParams
        _voiceRecordVisualizerContainer!!.addView(this.playVoiceFile)
    }

    /**
     * Waveform bars are 2 dp wide, with 1 dp gaps, and between 2 and 20 dp tall. When progress
     * starts, the play icon is reset; when it ends, the delegate gets onAudioWaveUpdate with this
     * view. Weight 5 against the play button's weight 1 splits leftover width 5:1.
     */
    fun createAudioWaveView(context: Context) {
        audioWaveView = AudioWaveView(context)
        audioWaveView!!.id = R.id.visualizer_audio_wave_view
        audioWaveView!!.setBackgroundColor(context.resources.getColor(R.color.color_white))
        audioWaveView!!.setChunkHeight(DimenUtils.dpToPx(20))
        audioWaveView!!.setChunkWidth(DimenUtils.dpToPx(2))
        audioWaveView!!.setMinChunkHeight(DimenUtils.dpToPx(2))
        audioWaveView!!.setChunkSpacing(DimenUtils.dpToPx(1))
        audioWaveView!!.onClick(handler = AudioWaveUpdateCoroutine(this, context))
        audioWaveView!!.setOnProgressListener(object : AudioWaveView.OnProgressListener {
            override fun onProgressChanged(f1: Float, b1: Boolean) {

            }

            override fun onProgressStart(f1: Float) {
                playVoiceFile!!.setImageResource(R.drawable.play_voice)
            }

            override fun onProgressEnd(f1: Float) {
                delegate?.get()?.onAudioWaveUpdate(audioWaveView!!)
            }

        })
        val layoutParams = LinearLayout.LayoutParams(getAudioWaveViewWidth(), context.dip(30))
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.weight = 5f
        audioWaveView!!.layoutParams = layoutParams
        _voiceRecordVisualizerContainer!!.addView(this.audioWaveView)
    }

    /**
     * Time label. It starts at 00:00 and is overwritten by showVisualizerBottomView with the
     * recording's total time.
     */
    fun createVoiceTimeView(context: Context) {
        voiceTimeText = TextView(context)
        voiceTimeText!!.id = R.id.visualizer_audio_time
        voiceTimeText!!.text = "00:00"
        voiceTimeText!!.gravity = Gravity.CENTER_VERTICAL
        voiceTimeText!!.maxLines = 1
        voiceTimeText!!.textSize = 15f
        voiceTimeText!!.setTextColor(context.resources.getColor(R.color.color_black))
        if (isRtl) {
            voiceTimeText!!.setPadding(0, DimenUtils.dpToPx(5), DimenUtils.dpToPx(10), DimenUtils.dpToPx(5))
        } else {
            voiceTimeText!!.setPadding(DimenUtils.dpToPx(10), DimenUtils.dpToPx(5), 0, DimenUtils.dpToPx(5))
        }
        val layoutParams = LinearLayout.LayoutParams(wrapContent, matchParent)
        voiceTimeText!!.layoutParams = layoutParams
        _voiceRecordVisualizerContainer!!.addView(voiceTimeText)
    }

    /**
     * Animates alpha from its current value to 1 over 200 ms, so a half-faded view resumes from
     * where it stands. Null is ignored.
     */
    fun fadeInView(view: View?) {
        if (view == null) return
        ViewUtils.createAlphaAnimator(view, view.alpha, 1f, 200L).start()

    }

    /**
     * Counterpart of fadeInView, animating toward 0. The view stays in the layout, only
     * transparent, until fadeInView or clear() restores its alpha.
     */
    private fun fadeOutView(view: View?) {
        if (view == null) return
        ViewUtils.createAlphaAnimator(view, view.alpha, 0f, 200L).start()
    }

    /**
     * Switches the strip into recording mode. The record row is built if needed and shown, its
     * cancel hint slides in, and the menu row, menu button and input area fade out. The slide is
     * posted so that recordCancelText has a measured width by the time it runs.
     */
    fun showRecordBottomView() {
        getRecordBottomView().alpha = 1f
        getRecordBottomView().visibility = View.VISIBLE
        recordCancelText!!.post {
            // Slides the cancel hint in from the side the user's hand is on
            if (isLeftHanded) {
                val x = ViewUtils.createTranslationXAnimator(recordCancelText, -500f, 0f, 100L)
                x.interpolator = AccelerateDecelerateInterpolator()
                x.start()
            } else {
                // A right-handed hint starts one of its own widths to the right, while the
                // left-handed case uses a fixed -500 px.
                val width = recordCancelText!!.width.toFloat()
                val x = ViewUtils.createTranslationXAnimator(recordCancelText, width, 0f, 100L)
                x.interpolator = AccelerateDecelerateInterpolator()
                x.start()
            }
        }
        fadeOutView(menuBtnContainer)
        fadeOutView(openMenuContainerBtn)
        fadeOutView(centralContainer)
    }

    /**
     * Leaves recording mode: hides the record and playback rows and fades the three faded views
     * back in. Reading menuBtnContainer here builds it if needed.
     */
    fun showMenuBottomView() {
        getRecordBottomView().visibility = View.GONE
        getVoiceRecordVisualizerContainer().visibility = View.GONE
        fadeInView(menuBtnContainer)
        fadeInView(openMenuContainerBtn)
        fadeInView(centralContainer)
    }

    fun showMenuBtnContainer() {
        menuBtnContainer.visibility = View.VISIBLE
    }

    fun hideMenuBtnContainer() {
        menuBtnContainer.visibility = View.GONE
    }

    /**
     * Shows a finished recording. The waveform gets the raw amplitude bytes, and the input, emoji
     * and menu buttons give way to the delete button and the total-time label.
     */
    fun showVisualizerBottomView(amplitudes: ByteArray, totalTime: String) {
        getRecordBottomView().visibility = View.GONE
        getVoiceRecordVisualizerContainer().visibility = View.VISIBLE
        audioWaveView!!.setRawData(amplitudes)
        messageInput!!.visibility = View.GONE
        emotionsButton!!.visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.GONE
        deleteVoice!!.visibility = View.VISIBLE
        voiceTimeText!!.text = totalTime
    }

    /**
     * Reverse of showVisualizerBottomView; it builds the playback row if that does not yet exist.
     */
    fun hideVoicePlayView() {
        getVoiceRecordVisualizerContainer().visibility = View.GONE
        openMenuContainerBtn!!.visibility = View.VISIBLE
        messageInput!!.visibility = View.VISIBLE
        emotionsButton!!.visibility = View.VISIBLE
        deleteVoice!!.visibility = View.GONE
    }

    /**
     * Builds the whole base layout once, from the constructor. Views are declared in z-order, so
     * the later siblings (menu button, delete button, voice group, send button) draw over the mic
     * background and input area. sendButton and the voice group share position and size, and
     * onVisibilityChange and showHideSendButton swap them.
     */
    fun createBottomSheet(context: Context): RelativeLayout {
        generalView = context.relativeLayout {
            minimumHeight = dip(GENERAL_LAYOUT_HEIGHT)
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            clipChildren = false

            // Holds the input row and, once they are built, the menu row and edit header. Its side
            // margins are swapped for left-handed use and later changed by the GIF and reset
            // methods.
            centralContainer = relativeLayout {
                id = R.id.central_container
                layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent).apply {
                    val sheetLeftMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
                    val sheetRightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
                    // Left-handed layouts mirror the side margins
                    if (isLeftHanded) {
                        startMargin = sheetRightMargin
                        endMargin = sheetLeftMargin
                    } else {
                        endMargin = sheetRightMargin
                        startMargin = sheetLeftMargin
                    }
                }
                centerContainerLayout = linearLayout {
                    orientation = LinearLayout.VERTICAL
                    // The text box. Its children (input, emoji and clear buttons, playback row)
                    // are added later by createPannel and the lazy builders.
                    sendTextContainer = relativeLayout {
                        setBackgroundResource(R.drawable.conversation_edit_text_input_background)
                        gravity = Gravity.CENTER_VERTICAL
                        minimumHeight = dip(SEND_TEXT_CONTAINER_HEIGHT)
                        padding = dip(1)
                    }.lparams(matchParent, wrapContent) {
                        topMargin = dip(8)
                        bottomMargin = dip(8)
                    }
                }.lparams(matchParent, wrapContent)
            }

            // White 44 dp square behind the menu button on the hand side. showHideSendButton hides
            // it in GIF mode, and sendAndVoiceButtonsVisibility checks for that.
            micBackground = imageView {
                id = R.id.mic_background
                backgroundColor = resources.getColor(R.color.color_white)
                minimumHeight = dip(44) // tap area
                minimumWidth = dip(44)
            }.lparams {
                if (isLeftHanded) {
                    alignParentEnd()
                    startMargin = dip(1)
                    endMargin = dip(-2)
                } else {
                    alignParentStart()
                    startMargin = dip(-2)
                    endMargin = dip(1)
                }
            }

            // This extra background view exists only in the left-handed layout.
            if (isLeftHanded) {
                openMenuContainerBtnBackground = imageView {
                    id = R.id.open_menu_container_background
                }.lparams(wrapContent, wrapContent) {
                    alignParentEnd()
                    minimumWidth = dip(40)
                    minimumHeight = dip(40)
                }
            }

            // Starts at the PLUS angle of 45 degrees, and rotateOpenMenuContainerBtn turns it to
            // 180 for CLOSE. Clicks go to ReplyRefreshCoroutine with this sheet.
            openMenuContainerBtn = imageView {
                id = R.id.open_menu_container_btn
                rotation = OPEN_MENU_BUTTON_CORRECTION_ANGLE
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.close_actions)

                onClick(handler = ReplyRefreshCoroutine(this@ConversationBottomSheet, context))
            }.lparams(dip(44), dip(44)) {
                if (!isLeftHanded) {
                    alignParentStart()
                    startMargin = dip(3)
                } else {
                    alignParentEnd()
                    endMargin = dip(3)
                }
            }

            // Hidden until a recording is ready to review. showVisualizerBottomView then shows it
            // in the menu button's place, 14 dp in from the edge.
            deleteVoice = imageView {
                id = R.id.open_menu_container_btn
                backgroundColor = resources.getColor(R.color.color_white)
                scaleType = ImageView.ScaleType.CENTER
                minimumWidth = dip(24)
                minimumHeight = dip(44)
                visibility = View.GONE
                setImageResource(R.drawable.delete_voice)

                isClickable = true
                isEnabled = true
                onClick(handler = DelegateNotifyCoroutine(this@ConversationBottomSheet, context))
            }.lparams(dip(24), dip(44)) {
                if (!isLeftHanded) {
                    alignParentStart()
                    startMargin = dip(14)
                } else {
                    alignParentEnd()
                    endMargin = dip(14)
                }
                centerVertically()
            }

            // Custom group holding the voice button background and the mic icon, 36 dp square on
            // the side opposite the menu button. getRecordBottomView later hands it the record row
            // as cancelLayout, and clear() calls reset on it.
            fantasticGroup = ankoView({ CustomViewGroup(it) }, theme = 0) {
                clipChildren = false
                sendVoiceLayout = relativeLayout {
                    id = R.id.send_voice
                    backgroundResource = R.drawable.mic_icon_background
                    onClick(handler = DelegateRefreshCoroutine(this@ConversationBottomSheet, context))
                }

                sendImageVoice = imageView {
                    id = R.id.send_voice
                    scaleType = ImageView.ScaleType.CENTER
                    setImageResource(R.drawable.mic_icon)
                }
            }.lparams(dip(36), dip(36)) {
                if (isLeftHanded) {
                    alignParentStart()
                    // RelativeLayout start/end rules exist from API 17; older versions fall back
                    // to left/right.
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.START_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.LEFT_OF, R.id.center_container)
                    }
                    startMargin = dip(11)
                } else {
                    alignParentEnd()
                    endMargin = dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.END_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.RIGHT_OF, R.id.center_container)
                    }
                }
            }

            // Starts hidden. When the input gains text, onVisibilityChange scales it in over the
            // voice button.
            sendButton = imageView {
                id = R.id.send_button
                scaleType = ImageView.ScaleType.CENTER
                setImageResource(R.drawable.send)
                onClick(handler = ReplyClearCoroutine(this@ConversationBottomSheet, context))
                visibility = View.GONE
            }.lparams(dip(36), dip(36)) {
                if (isLeftHanded) {
                    alignParentStart()
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.START_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.LEFT_OF, R.id.center_container)
                    }
                    startMargin = dip(11)
                } else {
                    alignParentEnd()
                    endMargin = dip(11)
                    if (Build.VERSION.SDK_INT >= 17) {
                        this.addRule(RelativeLayout.END_OF, R.id.center_container)
                    } else {
                        this.addRule(RelativeLayout.RIGHT_OF, R.id.center_container)
                    }
                }
            }
        }

        val layoutRoot = generalView!!
        // The listener receives the root, this sheet and the context, and it is attached for every
        // global layout pass of the root.
        layoutRoot.viewTreeObserver.addOnGlobalLayoutListener(CentralContainerLayoutListener(layoutRoot, this, context))

        return generalView!!
    }

    /**
     * Builds the message input and adds it to sendTextContainer. An earlier input is removed
     * first, so repeated calls leave a single input. Every edit passes through the TextWatcher
     * below to the three messageInput* handlers.
     */
    fun createMessageInput() {
        if (messageInput != null) {
            sendTextContainer?.removeView(messageInput!!)
        }
        messageInput = PasteEditText(context).apply {
            setPadding(1.DP, 1.DP, 1.DP, 1.DP)
            id = R.id.message_input
            gravity = Gravity.CENTER_VERTICAL
            backgroundColor = Color.TRANSPARENT
            minHeight = SEND_TEXT_CONTAINER_HEIGHT.DP
            isCursorVisible = true
            hint = resources.getString(R.string.conversation_hint_text)
            // Send is the requested IME action. IME_FLAG_NO_ENTER_ACTION and
            // IME_FLAG_NO_EXTRACT_UI ask the keyboard not to tie that action to Enter and not to
            // use its full-screen extract mode.
            imeOptions = EditorInfo.IME_ACTION_SEND or EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 5
            ellipsize = TextUtils.TruncateAt.END
            textColor = resources.getColor(R.color.app_gray_1)
            setHintTextColor(resources.getColor(R.color.conversation_messages_incoming_date_color))
            textSize = 15F
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val padding = resources.getDimension(R.dimen.padding).toInt()
                if (Build.VERSION.SDK_INT >= 17) marginStart = padding else leftMargin = padding
                // The 35 dp end margin keeps text clear of the 36 dp emoji or clear button aligned
                // to the container's end.
                marginEnd = 35.DP
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            // On paste, the input is re-set from pastedText, the snapshot afterTextChanged took.
            // Emoticons become spans when any are found, and the cursor moves to the end. A
            // failure to place the cursor is only printed.
            EditTextPasteListenerHelper(object : PasteEditText.OnPasteListener {
                override fun onPasted() {
                    var ssb = SpannableStringBuilder()
                    if (EmoticonHelper.appendSmileySpans(pastedText, ssb, resources)) {
                        messageInput!!.setText(ssb, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(pastedText)
                    }
                    try {
                        messageInput!!.setSelection(messageInput!!.getText().length)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })

            addTextChangedListener(object : TextWatcher {
                // Order matters. pastedText is saved first, and emoticon removal runs only when
                // not already inside one. In GIF mode the text restarts the debounce timer and
                // toggles the emoji versus clear button, then the method returns.
                override fun afterTextChanged(editable: Editable?) {
                    pastedText = editable.toString()
                    if (fireAfterChange) {
                        messageInputAfterTextChanged(editable)
                    }

                    if (gifState != ConversationBottomSheet.GifState.NONE) {
                        messageInputTextForGifs = editable.toString()
                        mTimer.cancel()
                        mTimer.start()

                        // Non-empty text shows the clear button, created on first use, in the
                        // emoji button's place; empty text restores the emoji button.
                        if(editable != null && editable.length > 0) {
                            emotionsButton?.visibility = View.GONE
                            clearGifButton.visibility = View.VISIBLE
                        } else {
                            emotionsButton?.visibility = View.VISIBLE
                            _clearGifButton?.visibility = View.GONE
                        }
                        return
                    } else _clearGifButton?.visibility = View.GONE
                }

                // Passes the watcher's count and after, not start, into
                // messageInputBeforeTextChanged.
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    messageInputBeforeTextChanged(s, count, after)
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    messageInputOnTextChanged(s, start, before, count)
                }

            })
        }
        sendTextContainer!!.addView(messageInput!!)
    }

    /**
     * Sets the GIF panel's visibility, with two special cases. While canHideGifPannel is false, a
     * GONE request is swallowed once and the flag restored, unless the state is REVERTED. A
     * VISIBLE request for a panel with no parent first calls onGifHidden and update().
     */
    fun changeGifLayoutVisability(v: Int) {
        if (!canHideGifPannel && v == View.GONE && gifState != GifState.REVERTED) {
            canHideGifPannel = true
            return
        }

        if (gifsLinearLayout.getParent() == null && v == View.VISIBLE) {
            delegate?.get()?.onGifHidden()
            gifsLinearLayout.update()
        }

        gifsLinearLayout.visibility = v
    }

    /**
     * Built on first access and added at the end of sendTextContainer, bottom-aligned with the
     * input. A click clears the input through setUnsendedText, so the change is not reported as
     * typing.
     */
    val clearGifButton: ImageView
        get() {
            if (_clearGifButton == null) {
                _clearGifButton = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    imageResource = R.drawable.ic_clear_search
                    setPadding(6.DP, 6.DP, 6.DP, 6.DP)
                    onClick { setUnsendedText("") }

                    layoutParams = RelativeLayout.LayoutParams(36.DP, 36.DP).apply {
                        if (Build.VERSION.SDK_INT >= 17) addRule(RelativeLayout.ALIGN_PARENT_END) else addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_input)
                    }
                }

                sendTextContainer!!.addView(_clearGifButton!!)
            }

            return _clearGifButton!!
        }

    /**
     * Replaces any earlier emoji button with a new one tagged SMILEY. A click in KEYBOARD mode
     * first reverts the GIF panel. Every click reports onEditStarted, and in the HIDE state a
     * click shows the GIF panel again.
     */
    fun createEmotionsButton() {
        if (emotionsButton != null) {
            sendTextContainer!!.removeView(emotionsButton!!)
        }

        emotionsButton = ImageView(context).apply {
            id = R.id.emotions_button
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            imageResource = R.drawable.emotions_functional
            setPadding(6.DP, 6.DP, 6.DP, 6.DP)
            tag = InputMode.SMILEY

            onClick {
                if (emotionsButton?.tag == InputMode.KEYBOARD) {
                    revertGifPanel()
                }

                delegate?.get()?.onEditStarted()
                if (gifState == ConversationBottomSheet.GifState.HIDE) {
                    showGifPannel()
                }
            }

            layoutParams = RelativeLayout.LayoutParams(36.DP, 36.DP).apply {
                if (Build.VERSION.SDK_INT >= 17) addRule(RelativeLayout.ALIGN_PARENT_END) else addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.ALIGN_BOTTOM, R.id.message_input)
            }
        }
        sendTextContainer!!.addView(emotionsButton!!)
    }

    // Menu-button and edit-message layouts, text-input handling and the edited message.

    var editedMessage: ZangiMessage?
        get() = _editedMessage
        set(message) {
            // Setting null clears the text and the input's tag, and hides the edit header. A
            // message shows the header and loads its text, with emoticon spans and a trailing
            // space when any are found, plain otherwise. editMessageContainer builds the header on
            // first use.
            _editedMessage = message
            if (_editedMessage == null) {
                setText("")
                messageInput!!.tag = ""
                editMessageContainer.visibility = View.GONE
            } else {
                editMessageContainer.visibility = View.VISIBLE
                val text = _editedMessage!!.msg
                val builder = SpannableStringBuilder()
                if (EmoticonHelper.appendSmileySpans(text, builder, context!!.resources)) {
                    messageInput!!.setText(builder, TextView.BufferType.SPANNABLE)
                    messageInput?.append(" ")
                } else {
                    setText(text)
                }
            }
        }

    /**
     * Built on first access. It needs centerContainerLayout, into which it is inserted.
     */
    val editMessageContainer: RelativeLayout
        get() {
            if (_editMessageContainer == null) {
                createEditMessageLayout(context!!)
            }
            return _editMessageContainer!!
        }

    // Remembers the length of the emoticon in front of the cursor so that the
    // following text change can remove it as a whole.
    fun messageInputBeforeTextChanged(s: CharSequence?, start: Int, count: Int) {
        // The parameters arrive shifted: start holds the watcher's replaced count and count its
        // inserted count, so start - count > 0 means the edit removed characters. The emoticon is
        // looked up ending at the cursor, or at the text end when the cursor is there.
        mSmileLength = 0
        if (start - count > 0) {
            val selectionStart = messageInput!!.selectionStart
            if (selectionStart == s!!.length) {
                mSmileLength = EmoticonHelper.trailingSmileyLength(s.toString())
            } else {
                mSmileLength = EmoticonHelper.trailingSmileyLength(s.subSequence(0, selectionStart).toString())
            }
        }
        // Number of characters removed; a single backspace gives 1.
        deletedEmojiCount = start
    }

    fun messageInputAfterTextChanged(s: Editable?) {
        if (mSmileLength != 0) {
            if (s != null && s.isNotEmpty()) {
                fireAfterChange = false
                // One character is already gone, so mSmileLength - 1 remain before the cursor. For
                // example, a 3-character emoticon with the cursor at 10 after the backspace gives
                // start 8, and delete(8, 10) removes the last two characters.
                val start = messageInput!!.selectionStart - (mSmileLength - 1)
                val end = messageInput!!.selectionStart
                if (start >= 0) {
                    // Skipped while the emoji popup is showing or when more than one character was
                    // removed at once. The popup flag is cleared afterwards either way.
                    if (!ZangiEngine.getInstance().isEmojiPopUpShown && deletedEmojiCount == 1) {
                        messageInput?.text?.delete(start, end)
                    }
                }
                ZangiEngine.getInstance().setEmojiPopUpShown(false)
                fireAfterChange = true
            }
        }
    }

    fun messageInputOnTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Caps the text at 15000 characters. Longer text is cut and re-set, which re-enters this
        // watcher with a legal length. The cursor then moves to the end, a toast is shown and the
        // rest of the method is skipped.
        if ((this.messageInput?.text.toString()).length > 15000) {
            var subString = (this.messageInput?.text.toString())
            subString = subString.substring(0, 15000)
            setText(subString)
            this.messageInput?.setSelection(this.messageInput?.text.toString().length)
            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }
        val editable = this.messageInput!!.text
        // Empty text never starts the typing logic.
        if (editable.length != 0) {
            createTypingChecker()
        }
        // Any text shows the send button; empty text shows the voice button.
        if ((s != null) && (s.isNotEmpty())) {
            sendAndVoiceButtonsVisibility(true)
        } else {
            sendAndVoiceButtonsVisibility(false)
        }
    }

    /**
     * Five action buttons share weightSum 5 at weight 1 each. A gray divider sits on the same side
     * as the menu button: before the buttons for right-handed use, after them for left-handed. The
     * row starts GONE and is added into centralContainer.
     */
    fun createMenuBtnContainer(context: Context) {
        val view: View = context.linearLayout {
            this.id = R.id.menu_btn_container

            this.backgroundColor = resources.getColor(R.color.color_white)
            this.orientation = LinearLayout.HORIZONTAL
            this.minimumHeight = dip(GENERAL_LAYOUT_HEIGHT)
            this.visibility = View.GONE
            this.weightSum = 5f
            this.gravity = Gravity.CENTER

            val params = LinearLayout.LayoutParams(matchParent, wrapContent)
            params.gravity = Gravity.CENTER_VERTICAL
            layoutParams = params

            if (!isLeftHanded) {
                this.linearLayout {
                    backgroundColor = resources.getColor(R.color.color_gray)
                }.lparams(dimen(R.dimen.horizontal_line_height), dimen(R.dimen.layout_height_28d))
            }

            galleryBtn = imageView {
                id = R.id.gallery_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_gallery
                onClick(handler = DelegateICallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            takePhotoBtn = imageView {
                id = R.id.take_photo_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_camera
                onClick(handler = DelegateGCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            locationBtn = imageView {
                id = R.id.location_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_location
                onClick(handler = DelegateHCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            transferFunctional = imageView {
                id = R.id.transfer_functional
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_tab_tiuter_unselected
                onClick(handler = DelegateHPlainCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            contactButton = imageView {
                id = R.id.contact_btn
                scaleType = ImageView.ScaleType.CENTER
                imageResource = R.drawable.conversation_contact
                onClick(handler = DelegateLCallback(this@ConversationBottomSheet))
            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT) {
                this@lparams.weight = 1f
            }

            if (isLeftHanded) {
                this.linearLayout {
                    backgroundColor = resources.getColor(R.color.color_gray)
                }.lparams(dimen(R.dimen.horizontal_line_height), dimen(R.dimen.layout_height_28d))
            }
        }
        _menuBtnContainer = view as LinearLayout
        centralContainer!!.addView(_menuBtnContainer)
    }

    /**
     * Toggles the input, emoji and voice buttons and the menu's transfer, gallery, camera and
     * location buttons. contactButton and sendButton are left unchanged.
     */
    fun enableDisableButtons(enable: Boolean) {
        emotionsButton?.isEnabled = enable
        transferFunctional?.isEnabled = enable
        messageInput?.isEnabled = enable
        sendVoiceLayout?.isEnabled = enable
        galleryBtn?.isEnabled = enable
        takePhotoBtn?.isEnabled = enable
        locationBtn?.isEnabled = enable
    }

    /**
     * Header showing the edit label with a cancel icon at the end. It is inserted at index 0 of
     * centerContainerLayout so that it sits above the text box.
     */
    fun createEditMessageLayout(context: Context) {
        val view: View = context.relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, dimen(R.dimen.layout_height_28d))
            this.id = R.id.edit_message_container

            this.textView {
                this.id = R.id.edit_message_text
                this.gravity = Gravity.CENTER_VERTICAL
                leftPadding = dimen(R.dimen.padding_20_dp)
                rightPadding = 0
                this.textSize = 14f
                textColor = resources.getColor(R.color.app_main_color)

                text = resources.getString(R.string.edit)

            }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = matchParent) {
                topMargin = dimen(R.dimen.message_edit_bottom_top_margin)
            }

            this.imageView {
                id = R.id.edit_cancel_image
                imageResource = R.drawable.close_actions
                rightPadding = dip(11)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                onClick(handler = ClearEditedMessageAction(this@ConversationBottomSheet))
            }.lparams(width = wrapContent, height = wrapContent) {
                topMargin = dimen(R.dimen.message_edit_bottom_top_margin)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                if (Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }
        }

        _editMessageContainer = view as RelativeLayout
        centerContainerLayout!!.addView(_editMessageContainer!!, 0)
    }

    // The attachment menu button and send-text row animations, and the lazily built voice-recording panel.

    fun closeWithNoAnim() {
        // Closes the menu at once: stops any running animation on the button, re-enables it and
        // sets the PLUS angle, hides the menu row and shows the text box at full alpha.
        openMenuContainerBtn?.let {
            it.clearAnimation()
            it.isEnabled = true
            it.rotation = OPEN_MENU_BUTTON_CORRECTION_ANGLE
        }
        menuBtnContainer.visibility = LinearLayout.GONE
        sendTextContainer?.let {
            it.visibility = RelativeLayout.VISIBLE
            it.alpha = 1f
        }
    }

    /**
     * Closes the attachment menu with animation. The button turns to PLUS, and its end callback
     * re-enables it and reports onMenuAnimationEnd. The text box fades in and the menu slides by
     * getCount2. Visibilities switch at once rather than when the animations end, and in GIF mode
     * the GIF layout is restored.
     */
    fun startLeftAnimation() {
        rotateOpenMenuContainerBtn(MenuButtonState.PLUS, true)
        sendTextContainer!!.startAnimation(alphaAnimShow)
        menuBtnContainer.startAnimation(translateLeftAnim)
        menuBtnContainer.visibility = LinearLayout.GONE
        sendTextContainer!!.visibility = RelativeLayout.VISIBLE
        if (gifState != GifState.NONE) {
            showGifLayout()
        }
    }

    /**
     * No-op when the button is already in the requested state. PLUS animates to 45 degrees. With
     * withGifUpdate, its end callback resets the text box height, re-enables the button and
     * reports onMenuAnimationEnd. Without it, a loaded GIF panel arms the one-shot hide guard.
     * CLOSE animates to 180 degrees and, with withGifUpdate, hides a loaded GIF panel.
     */
    fun rotateOpenMenuContainerBtn(_openMenuState: MenuButtonState, withGifUpdate: Boolean) {
        if (openMenuState != _openMenuState) {
            openMenuState = _openMenuState
            if (openMenuState == MenuButtonState.PLUS) {
                openMenuState = MenuButtonState.PLUS
                openMenuContainerBtn?.animate()?.rotation(OPEN_MENU_BUTTON_CORRECTION_ANGLE + 0f)?.setDuration(400L)?.setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        if (withGifUpdate) {
                            sendTextContainer!!.layoutParams.let {
                                it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                sendTextContainer!!.layoutParams = it
                            }
                            openMenuContainerBtn!!.isEnabled = true
                            delegate?.get()?.onMenuAnimationEnd()
                        }
                    }
                })?.start()
                if (!withGifUpdate && _gifsLinearLayout?.tag == 1) {
                    canHideGifPannel = false
                }
            } else {
                if (withGifUpdate && gifsLinearLayout.tag == 1) {
                    changeGifLayoutVisability(View.GONE)
                }
                openMenuState = MenuButtonState.CLOSE
                openMenuContainerBtn?.animate()?.rotation(OPEN_MENU_BUTTON_CORRECTION_ANGLE + 135f)?.setDuration(400L)?.start()
            }
        }
    }

    /**
     * Opens the attachment menu. It hides the GIF layout and drops the edited message without
     * going through the setter, so the text and header stay. It then shows the menu row, turns the
     * button to CLOSE and plays the slide and fade before hiding the text box.
     */
    fun startRightAnimation() {
        hideGifLayout()
        _editedMessage?.let {
            _editedMessage = null
        }
        menuBtnContainer.visibility = LinearLayout.VISIBLE
        rotateOpenMenuContainerBtn(MenuButtonState.CLOSE, true)
        menuBtnContainer.startAnimation(translateRightAnim)
        sendTextContainer!!.startAnimation(alphaAnimHide)
        sendTextContainer!!.visibility = RelativeLayout.GONE
    }

    /**
     * Built once, mirrored for left-handed use, and registered with fantasticGroup as its cancel
     * layout. clear() removes it, so the next call rebuilds it.
     */
    fun getRecordBottomView() : RelativeLayout {
        if (_recordBottomView == null) {
            if (!isLeftHanded) {
                createBottomRecordView(context!!)
            } else {
                createBottomRecordViewLeft(context!!)
            }
            fantasticGroup.cancelLayout = _recordBottomView
        }
        return _recordBottomView!!
    }

    /**
     * Right-handed record row: the mic sits at the start, a 100 dp timer follows it, and the
     * cancel hint is centred over the row. The row is added to generalView and stays hidden until
     * showRecordBottomView. RTL moves the cancel arrow to the other side of the text.
     */
    fun createBottomRecordView(context: Context) {
        context.relativeLayout {
            id = R.id.bottom_record_layout
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            minimumHeight = dip(40)
            bottomPadding = 0
            isClickable = true
            recordMicIcon = imageView {
                id = R.id.record_mic_icon
                minimumWidth = dip(44)
                imageResource = R.drawable.mic_icon_active
                isClickable = true
                isEnabled = true
            }.lparams(width = dip(44)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    alignParentStart()
                } else {
                    alignParentLeft()
                }
                centerVertically()
            }
            recordTimerText = textView {
                id = R.id.record_timer_text
                textSize = 15f
                text = "00:00"
                textColor = resources.getColor(R.color.color_black)
                isClickable = true
                isEnabled = true
            }.lparams(width = ViewUtils.dp(100), height = wrapContent) {
                centerVertically()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    endOf(R.id.record_mic_icon)
                } else {
                    rightOf(R.id.record_mic_icon)
                }
            }
            recordCancel = relativeLayout {
                gravity = Gravity.CENTER
                recordCancelText = textView {
                    id = R.id.cancel_recording_tv
                    text = resources.getString(R.string.cancel_recording_text)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    if (isRtl) {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                    }
                    compoundDrawablePadding = dip(8)
                    textColor = resources.getColor(R.color.slide_to_cancel_color)
                }.lparams(width = wrapContent, height = wrapContent) {
                    centerInParent()
                }
            }.lparams(width = matchParent, height = wrapContent) {
                centerInParent()
            }
        }.let {
            _recordBottomView = it
            generalView!!.addView(_recordBottomView)
            ViewUtils.makeGone(_recordBottomView!!)
        }
    }

    /**
     * Mirror of createBottomRecordView. The mic sits at the end with a right-aligned timer before
     * it, and the cancel drawable's side is swapped relative to the right-handed row.
     */
    fun createBottomRecordViewLeft(context: Context) {
        _recordBottomView = context.relativeLayout {
            id = R.id.bottom_record_layout
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            minimumHeight = dip(40)
            bottomPadding = 0
            isClickable = true

            relativeLayout {
                gravity = Gravity.CENTER

                recordCancelText = textView {
                    id = R.id.cancel_recording_tv
                    text = resources.getString(R.string.cancel_recording_text)
                    textSize = 15f
                    gravity = Gravity.CENTER
                    if (isRtl) {
                        setCompoundDrawablesWithIntrinsicBounds(R.drawable.cancel_left, 0, 0, 0)
                    } else {
                        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cancel_right, 0)
                    }
                    compoundDrawablePadding = dip(8)
                    textColor = resources.getColor(R.color.slide_to_cancel_color)
                }.lparams {
                    centerInParent()
                }
            }.lparams(width = matchParent, height = wrapContent) {
                centerInParent()
            }.also {
                recordCancel = it

            }

            recordTimerText = textView {
            id = R.id.record_timer_text
            textSize = 15f
            textColor = resources.getColor(R.color.color_black)
            text = "00:00"
            isClickable = true
            isEnabled = true
            gravity = Gravity.END
        }.lparams(width = 100.DP, height = wrapContent) {
            if (Build.VERSION.SDK_INT >= 17) {
                startOf(R.id.record_mic_icon)
            } else {
                leftOf(R.id.record_mic_icon)
            }
            leftOf(R.id.record_mic_icon)
            centerVertically()
        }

            recordMicIcon = imageView {
                id = R.id.record_mic_icon
                minimumWidth = dip(44)
                imageResource = R.drawable.mic_icon_active
                isClickable = true
                isEnabled = true
            }.lparams(width = dip(44), height = wrapContent) {

                alignParentRight()
                if (Build.VERSION.SDK_INT >= 17) {
                    alignParentEnd()
                } else {
                    alignParentRight()
                }
                centerVertically()
            }

        }

        generalView!!.addView(_recordBottomView)
        _recordBottomView!!.visibility = View.GONE
    }

    /**
     * Shows a reply preview above the input. An existing ReplyView is reused after its old layout
     * is removed; otherwise one is created with this sheet as listener. generalView is removed and
     * re-added so that the reply layout comes first in this vertical layout. If the menu row is
     * open, the delegate hears onMenuOpened again.
     */
    fun initReplyView(context: Context, zangiMessage: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = zangiMessage
        if (mReplyView != null) {
            val prevView = mReplyView!!.getLayout()!!
            removeView(prevView)
        } else {
            mReplyView = ReplyView(context)
            mReplyView!!.setListener(this)
        }
        mReplyView!!.setMessage(zangiMessage)
        mReplyView!!.setReplyText(_charSequence)
        this.removeView(generalView)
        val mReplyLayout = mReplyView!!.getLayout()!!
        addView(mReplyLayout)
        this.addView(generalView)
        if (_menuBtnContainer != null && _menuBtnContainer!!.visibility == View.VISIBLE) {
            if (delegate == null) return
            val deleg = delegate!!.get() ?: return
            deleg.onMenuOpened()
        }
    }

    /**
     * Needs a live activity in ConversationManager.callActivityRef. It asks for the keyboard now
     * and also posts ShowKeyboardRunnable to run 200 ms later.
     */
    protected fun showKeyPad(editText: View?) {
        if (ConversationManager.callActivityRef != null && ConversationManager.callActivityRef!!.get() != null && editText != null) {
            var keyb = (ConversationManager.callActivityRef!!.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

            editText.postDelayed(ShowKeyboardRunnable(editText), 200)
            keyb.showSoftInput(editText, 0)
        } else {
            return
        }
    }

    /**
     * Hides the keyboard for the view's window through the same activity's InputMethodManager. It
     * does nothing when the reference or the view is null.
     */
    protected fun hideKeyPad(editText: View?) {
        if (ConversationManager.callActivityRef != null && editText != null) {
            (ConversationManager.callActivityRef!!.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
        } else {
            return
        }
    }

    /**
     * Handles a cancelled reply: the margins are reset, the reply message is dropped and the reply
     * layout is removed. The ReplyView object is kept for reuse by initReplyView.
     */
    override fun replyCancelButtonClick() {
        refreshGeneralView()
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (mReplyView != null) {
            this.removeView(mReplyView!!.getLayout()!!)
        }
    }

    /**
     * Resets centralContainer to the default side margins, swapped when left-handed, with zero top
     * and bottom margins. This also undoes the wider GIF margin.
     */
    internal fun refreshGeneralView() {
        val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
        val leftMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
        val rightMargin = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        if (isLeftHanded) {
            params.setMargins(rightMargin, 0, leftMargin, 0)

        } else {
            params.setMargins(leftMargin, 0, rightMargin, 0)
        }
        centralContainer!!.layoutParams = params
    }

    fun replySendButtonClick() {
        TODO("not implemented")
    }

    /**
     * Returns the strip to its just-built state for reuse. The GIF state is reset through the
     * field, so no setter callbacks fire, and the layout is hidden before its cache is dropped
     * because hideGifLayout reads it. The playback and record rows are removed with their child
     * references so their getters rebuild them. Faded views regain alpha, buttons are re-enabled
     * and scales are zeroed. Reply, margins, text and edit header are reset last.
     */
    fun clear() {
        if (gifState != GifState.NONE) {
            _gifState = GifState.NONE
            hideGifLayout()
        }
        _gifsLinearLayout = null

        if (_voiceRecordVisualizerContainer != null) {
            hideVoicePlayView()
            playVoiceFile = null
            audioWaveView = null
            voiceTimeText = null
            if (sendTextContainer != null) sendTextContainer!!.removeView(_voiceRecordVisualizerContainer)
            _voiceRecordVisualizerContainer = null
        }

        fantasticGroup.reset()

        if (_recordBottomView != null) {
            recordMicIcon = null
            recordCancelText = null
            recordTimerText = null
            if (generalView != null) generalView!!.removeView(_recordBottomView)
            _recordBottomView = null
        }
        _menuBtnContainer?.alpha = 1f
        openMenuContainerBtn?.alpha = 1f
        centralContainer?.alpha = 1f

        sendVoiceLayout?.translationX = 0f
        sendVoiceLayout?.translationY = 0f
        sendVoiceLayout?.scaleX = 0f
        sendVoiceLayout?.scaleY = 0f
        sendVoiceLayout!!.visibility = VISIBLE

        enableDisableButtons(true)

        sendButton?.translationX = 0f
        sendButton?.translationY = 0f
        sendButton?.scaleX = 0f
        sendButton?.scaleY = 0f
        sendButton?.visibility = GONE

        sendImageVoice?.translationX = 0f
        sendImageVoice?.translationY = 0f
        sendImageVoice?.imageResource = R.drawable.mic_icon
        mSmileLength = 0

        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (mReplyView != null) {
            this.removeView(mReplyView!!.getLayout()!!)
        }
        refreshGeneralView()
        setUnsendedText("")
        if (_editedMessage != null) {
            editMessageContainer.visibility = View.GONE
            _editedMessage = null
        }
    }

    /**
     * Creates the input before the emoji button, whose layout rules align to the input's id.
     */
    fun createPannel() {
        createMessageInput()
        createEmotionsButton()
    }

    fun getText(): CharSequence {
        return messageInput!!.text
    }

    /**
     * Unlike setUnsendedText, this leaves isSendTyping as it is. It does nothing before
     * createPannel has run.
     */
    fun setText(value: CharSequence) {
        if (messageInput != null) messageInput!!.setText(value)
    }

    fun getUnsendedText(): CharSequence {
        return messageInput!!.text
    }

    /**
     * isSendTyping is cleared first so that the text change this causes is not reported as typing.
     */
    fun setUnsendedText(value: CharSequence) {
        isSendTyping = false
        if (messageInput != null) messageInput!!.setText(value)
    }

    /**
     * In GIF mode, once showHideSendButton has hidden the mic background, text changes leave the
     * send and voice buttons untouched.
     */
    fun sendAndVoiceButtonsVisibility(isShow: Boolean) {
        if (gifState != GifState.NONE) {
            if (micBackground != null && micBackground!!.visibility == View.GONE) {
                return
            }
        }
        val visibility = if (isShow) View.VISIBLE else View.GONE
        onVisibilityChange(sendButton, sendVoiceLayout, visibility)
    }

    // Shows or hides [input] with a scale animation, swapping its visibility with [menu].
    private fun onVisibilityChange(input: View?, menu: View?, action: Int) {
        // sendAndVoiceButtonsVisibility passes the send button as input and the voice layout as
        // menu.
        val visTyping = action == VISIBLE
        scaleAnimation?.cancel()

        if (visTyping) {
            input?.scaleX = 1f
            input?.scaleY = 1f
            input?.invalidate()
        }

        // Already in the target state: the visibilities are fixed without animating, and the
        // method returns.
        if (visTyping && input!!.visibility == VISIBLE) {
            input.visibility = VISIBLE
            input.bringToFront()
            menu!!.visibility = GONE
            return
        } else if (!visTyping && menu!!.visibility == VISIBLE) {
            input!!.visibility = View.GONE
            menu.visibility = View.VISIBLE
            return
        }

        // Otherwise the send button scales from 0 to 1 to show or from 1 to 0 to hide, over 150
        // ms. VisibilityAnimatorListener receives the shown flag and both views.
        val scaleFrom = if (visTyping) 0f else 1f
        val scaleTo = if (visTyping) 1f else 0f

        scaleAnimation?.cancel()
        scaleAnimation = com.zalrebex.zangi.utils.AnimationUtils.createScaleAnimator(input, scaleFrom, scaleTo, 150)
        scaleAnimation?.addListener(VisibilityAnimatorListener(visTyping, input, menu))
        scaleAnimation?.start()
    }

    /**
     * Reports typing and schedules the follow-up check, but not in GIF mode. Any pending check is
     * cancelled first, so at most one timer is held. After TYPING_PROGRESS_WAITING the timer
     * clears itself and calls didTextChangePause. The delegate gets onEditModeChanged(true) only
     * when the SHOW_TYPING setting is on (default true), and lastTyping is stamped.
     */
    fun sendTyping() {
        if (gifState != GifState.NONE) return
        Logger.d(TAG, "TYPING -> sendTyping")

        invalidateTypingChecker()
        typingChecker = NamedTimer("Typing Checker timer")
        typingChecker?.schedule(object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }, TYPING_PROGRESS_WAITING)
        if (BaseScreenFragment.getContactManager().getBoolean("SHOW_TYPING", true)) delegate?.get()?.onEditModeChanged(true)
        lastTyping = SystemClock.elapsedRealtime()
    }

    /**
     * Called for each non-empty text change, and the first call after setUnsendedText only
     * restores isSendTyping. With no pending check, typing is sent now. With a check pending, a
     * keystroke within 2000 ms of lastTyping only moves lastTyping forward, and a later keystroke
     * sends again. For example: a send at 0 and a key at 1000 move lastTyping to 1000; the check
     * at 4200 sees 3200 < 4000 and sends again.
     */
    fun createTypingChecker() {
        if (!isSendTyping) {
            isSendTyping = true
            return
        }

        val dif = SystemClock.elapsedRealtime() - lastTyping
        if (typingChecker == null) {
            Logger.d(TAG, "TYPING -> typingChecker == null")
            if (BaseScreenFragment.getContactManager().getBoolean("SHOW_TYPING", true)) sendTyping()
        } else {
            if (dif < 2000) {
                lastTyping = SystemClock.elapsedRealtime()
            } else if (dif < TYPING_SEND_TIME && dif > 2) {
                Logger.d(TAG, "TYPING -> dif < TYPING_SEND_TIME && dif > 2")
                if (BaseScreenFragment.getContactManager().getBoolean("SHOW_TYPING", true)) sendTyping()
            } else {
                Logger.d(TAG, "TYPING -> Else")
                if (BaseScreenFragment.getContactManager().getBoolean("SHOW_TYPING", true)) sendTyping()
            }
        }
    }

    /**
     * Follow-up run by the timer. It stops when nothing was typed for TYPING_SEND_TIME and
     * otherwise sends again. For example, after a send at 4200 with no keys, the check at 8400
     * sees 4200 ms and stops.
     */
    fun didTextChangePause() {
        Logger.d(TAG, "TYPING -> didTextChangePause")
        invalidateTypingChecker()
        if (SystemClock.elapsedRealtime() - lastTyping >= TYPING_SEND_TIME) return
        if (!BaseScreenFragment.getContactManager().getBoolean("SHOW_TYPING", true)) return
        if (typingChecker == null) sendTyping()
    }

    /**
     * Cancels and drops the pending check. A null checker afterwards is what lets
     * createTypingChecker and didTextChangePause send immediately.
     */
    fun invalidateTypingChecker() {
        Logger.d(TAG, "TYPING -> invalidateTypingChecker")
        if (typingChecker != null) {
            typingChecker?.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    fun disableSearchArrowButtons() {
        disableSearchArrowUpButton()
        disableSearchArrowDownButton()
    }

    fun enableSearchArrowButtons() {
        enableSearchArrowUpButton()
        enableSearchArrowDownButton()
    }

    /**
     * DATE searches use the arrows as drawn, and any other filter swaps them, so "up" then drives
     * the down arrow. The three sibling methods below follow the same mapping.
     */
    fun enableSearchUpButton(searchBy: MessageFilter) {
        if (searchBy === MessageFilter.DATE) {
            enableSearchArrowUpButton()
        } else {
            enableSearchArrowDownButton()
        }
    }

    fun disableSearchUpButton(searchBy: MessageFilter) {
        if (searchBy === MessageFilter.DATE) {
            disableSearchArrowUpButton()
        } else {
            disableSearchArrowDownButton()
        }
    }

    fun disableSearchDownButton(searchBy: MessageFilter) {
        if (searchBy === MessageFilter.DATE) {
            disableSearchArrowDownButton()
        } else {
            disableSearchArrowUpButton()
        }
    }

    fun enableSaerchDownButton(searchBy: MessageFilter) {
        if (searchBy === MessageFilter.DATE) {
            enableSearchArrowDownButton()
        } else {
            enableSearchArrowUpButton()
        }
    }

    /**
     * Guarded by _bottomSearchView because the lateinit arrows exist only after
     * createBottomSearchView has run.
     */
    private fun disableSearchArrowUpButton() {
        if (_bottomSearchView != null) {
            searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
            searchArrowUp.isEnabled = false
            searchArrowUp.isFocusable = false
        }
    }

    private  fun disableSearchArrowDownButton() {
        if (_bottomSearchView != null) {
            searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
            searchArrowDown.isEnabled = false
            searchArrowDown.isFocusable = false
        }
    }

    fun enableSearchArrowUpButton() {
        if (_bottomSearchView != null) {
            searchArrowUp.setImageResource(R.drawable.ic_arrow_up_focusable)
            searchArrowUp.isEnabled = true
            searchArrowUp.isFocusable = true
        }
    }

    fun enableSearchArrowDownButton() {
        if (_bottomSearchView != null) {
            searchArrowDown.setImageResource(R.drawable.ic_arrow_down_focusable)
            searchArrowDown.isEnabled = true
            searchArrowDown.isFocusable = true
        }
    }

    /**
     * Shows the result label if it is hidden and sets its text. It has no effect before the search
     * row is built.
     */
    fun showSearchResultInfoText(infoText: String) {
        if (_bottomSearchView != null) {
            if (ViewUtils.isHidden(searchResultInfo)) {
                ViewUtils.show(searchResultInfo)
            }
            searchResultInfo.text=(infoText)
        }
    }

    fun hideSearchResultInfoText() {
        if (_bottomSearchView != null) {
            if (ViewUtils.isVisible(searchResultInfo)) {
                ViewUtils.hide(searchResultInfo)
            }
            searchResultInfo.text=("")
        }
    }

    /**
     * Built on first access and added to generalView over the input row.
     */
    val bottomSearchView: RelativeLayout
        get() {
            if (_bottomSearchView == null) {
                createBottomSearchView(context!!)
            }
            return _bottomSearchView!!
        }

    /**
     * A 52 dp row with 20 dp side padding: the result label at the start, the down arrow at the
     * end and the up arrow just before it. The down arrow is created first because the up arrow's
     * rule refers to its id.
     */
    private fun createBottomSearchView(context: Context) {
        val searchLayout = RelativeLayout(context).apply {
            isClickable = true
            isFocusable = true
        }.also { _bottomSearchView=(it) }
        searchLayout.backgroundColor = context.resources.getColor(R.color.color_white)
        searchLayout.setPadding(DimenUtils.dpToPx(20), 0, DimenUtils.dpToPx(20), 0)
        createSearchResultTextView(context)
        createSearchArrowDownImageView(context)
        createSearchArrowUpImageView(context)
        val layoutParams = RelativeLayout.LayoutParams(matchParent, DimenUtils.dpToPx(GENERAL_LAYOUT_HEIGHT))
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        searchLayout.layoutParams = (layoutParams)
        generalView!!.addView(_bottomSearchView)
    }

    /**
     * Starts hidden with the no-results text; showSearchResultInfoText reveals it.
     */
    private fun createSearchResultTextView(context: Context) {
        val searchResultTextViewLayoutParams = RelativeLayout.LayoutParams(wrapContent, matchParent)
        val searchResultInfo = TextView(context).apply {
            id = (R.id.search_result)
            text = (context.resources.getText(R.string.no_results))
            textSize = 15f
            textColor = context.resources.getColor(R.color.app_main_color)
            gravity = (Gravity.CENTER_VERTICAL)
            ViewUtils.hide(this)
        }.also { this.searchResultInfo=(it) }
        searchResultTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= 17) {
            searchResultTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            searchResultTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        searchResultInfo.layoutParams = searchResultTextViewLayoutParams
        _bottomSearchView!!.addView(searchResultInfo)
    }

	/**
	 * Clicks report onSearchUpClicked. It starts with the same icon that
	 * disableSearchArrowUpButton sets.
	 */
	private fun createSearchArrowUpImageView(context: Context) {
		searchArrowUp = ImageView(context)
		searchArrowUp.id = R.id.search_arrow_up_blue
		searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
		searchArrowUp.setPadding(DimenUtils.dpToPx(20), 0, DimenUtils.dpToPx(20), 0)
		searchArrowUp.onClick { delegate?.get()?.onSearchUpClicked() }
		val params = RelativeLayout.LayoutParams(wrapContent, matchParent)
		params.addRule(RelativeLayout.CENTER_VERTICAL)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.addRule(RelativeLayout.START_OF, R.id.search_arrow_down_blue)
		} else {
			params.addRule(RelativeLayout.LEFT_OF, R.id.search_arrow_down_blue)
		}
		searchArrowUp.layoutParams = params
		_bottomSearchView!!.addView(searchArrowUp)
	}

	private fun createSearchArrowDownImageView(context: Context) {
		searchArrowDown = ImageView(context)
		searchArrowDown.id = R.id.search_arrow_down_blue
		searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
		searchArrowDown.onClick { delegate?.get()?.onSearchDownClicked() }
		val params = RelativeLayout.LayoutParams(wrapContent, matchParent)
		params.addRule(RelativeLayout.CENTER_VERTICAL)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			params.addRule(RelativeLayout.ALIGN_PARENT_END)
		} else {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
		}
		searchArrowDown.layoutParams = params
		_bottomSearchView!!.addView(searchArrowDown)
	}

	/**
	 * true shows the GIF panel; false removes it.
	 */
	fun changeToGifState(`val`: Boolean) {
		if (`val`) {
			showGifPannel()
		} else if (!`val`) {
			removeGifPanel()
		}
	}

	/**
	 * Entering SHOW runs the setter's callbacks first, then adjusts the layout. Repeated calls
	 * while already in SHOW do nothing.
	 */
	fun showGifPannel() {
		if (gifState != GifState.SHOW) {
			gifState = GifState.SHOW
			showGifLayout()
		}
	}

	/**
	 * Lays out the strip for GIF search. It clears the text without a typing signal and hides the
	 * send, mic and voice views. It shows or hides an already fetched GIF panel by its tag and
	 * reports onGifPanelShown. Finally it swaps the hint and sets the end margin, or the start
	 * margin when left-handed, to the GIF value.
	 */
	fun showGifLayout() {
		setUnsendedText("")
		showHideSendButton(false)
		if (_gifsLinearLayout != null) {
			if (gifsLinearLayout.tag == 0) {
				changeGifLayoutVisability(View.GONE)
			} else {
				changeGifLayoutVisability(View.VISIBLE)
			}
		}

		delegate?.get()?.onGifPanelShown()

		messageInput?.hint = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)
		val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
		val margin_right = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_gif_right_margin)
		if (isLeftHanded) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.marginStart = margin_right
			} else {
				params.leftMargin = margin_right
			}
		} else {
			params.setEndMargin(margin_right)
		}
		centralContainer!!.layoutParams = params
	}

	/**
	 * Leaves GIF mode by way of REVERTED. It sets the tag to 0, clears the text and runs the
	 * setter with REVERTED so that the hide below passes the one-shot guard. Then it sets only the
	 * field to NONE, so no second round of callbacks fires.
	 */
	fun revertGifPanel() {
		if (gifState != GifState.NONE) {
			gifsLinearLayout.tag = 0
			setUnsendedText("")
			gifState = GifState.REVERTED
			hideGifLayout()
			// reset the stored state directly, without going through the gifState setter
			_gifState = GifState.NONE
		}
	}

	/**
	 * Leaves GIF mode through the setter, which resets the tag to 0, then restores the layout.
	 */
	fun removeGifPanel() {
		if (gifState != GifState.NONE) {
			setUnsendedText("")
			gifState = GifState.NONE
			hideGifLayout()
		}
	}

	/**
	 * Setting HIDE through the setter may first show a panel that was not yet loaded, and it turns
	 * the menu button to CLOSE. hideGifLayout then restores the normal input row.
	 */
	fun hideGifPanel() {
		if (gifState != GifState.HIDE) {
			gifState = GifState.HIDE
			hideGifLayout()
		}
	}

	/**
	 * Undoes showGifLayout. The send or mic view is shown again, the GIF panel is hidden and
	 * removed from this view, and the normal hint and margin come back. The emoji button returns
	 * in place of the clear button. It reads the gifsLinearLayout getter, so the delegate must be
	 * able to supply a panel.
	 */
	private fun hideGifLayout() {
		showHideSendButton(true)
		changeGifLayoutVisability(View.GONE)
		removeView(gifsLinearLayout)
		messageInput?.hint = context?.resources?.getString(R.string.conversation_hint_text)
		val params = centralContainer!!.layoutParams as RelativeLayout.LayoutParams
		val margin_right = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
		if (isLeftHanded) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				params.marginStart = margin_right
			} else {
				params.leftMargin = margin_right
			}
		} else {
			params.setEndMargin(margin_right)
		}
		emotionsButton?.visibility = View.VISIBLE
		_clearGifButton?.visibility = View.GONE
		centralContainer!!.layoutParams = params

	}

	/**
	 * With show, the voice group comes back, together with either the send button when text is
	 * present or the mic background otherwise. With hide, all three are hidden.
	 */
	fun showHideSendButton(show: Boolean) {
		if (show) {
			fantasticGroup.visibility = View.VISIBLE
			val text = messageInput!!.text
			if (text.length > 0) {
				sendButton?.visibility = View.VISIBLE
				return
			} else {
				micBackground?.visibility = View.VISIBLE
			}
		} else {
			sendButton?.visibility = View.GONE
			micBackground?.visibility = View.GONE
			fantasticGroup.visibility = View.GONE
		}

	}

	/**
	 * Shows the keyboard icon in KEYBOARD mode and the emoji icon otherwise, and stores the mode
	 * in the tag that the click handler reads.
	 */
	fun changeSmileyButtonState(state: InputMode) {
		if (state == InputMode.KEYBOARD) {
			emotionsButton!!.setImageResource(R.drawable.chat_keyboard)
		} else {
			emotionsButton!!.setImageResource(R.drawable.ic_stickerpanel_emoji)
		}
		emotionsButton?.tag = state
	}
}
