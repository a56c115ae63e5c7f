package com.zalrebex.zangi.screens

import android.animation.ObjectAnimator
import android.content.Context
import android.os.CountDownTimer
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.isVisible
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.NamedTimer
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.simusamobi.voip.R
import org.jetbrains.anko.dip
import java.io.IOException
import java.lang.ref.WeakReference

class ConversationBottomSheet(_context: Context, isLeftHanded: Boolean): LinearLayout(_context), ReplyView.BottomSheetCallback {
    val GENERAL_LAYOUT_HEIGHT: Int = 52

    val SEND_TEXT_CONTAINER_HEIGHT: Int = 36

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
        fun getGifLayout(): GifLinearLayout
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
    }

    enum class MenuButtonState {
        PLUS,
        CLOSE
    }

    // Pushes the typed text to the GIF search once input has settled
    private val mTimer = object : CountDownTimer(500, 500) {
        override fun onFinish() {
            if (_gifsLinearLayout != null) {
                gifsLinearLayout.setSearchedText(messageInputTextForGifs);
                gifsLinearLayout.update()
            }
        }

        override fun onTick(millisUntilFinished: Long) {

        }
    }

    private var canHideGifPannel = true
    private var isSendTyping = true
    var lastTyping = 0L
    var typingChecker: NamedTimer? = null

    val TYPING_SEND_TIME = 4000L

    val TYPING_PROGRESS_WAITING = 4200L

    private var deletedEmojiCount = 0
    var delegate: WeakReference<BottomSheetDelegate>? = null
    var messageInput: PasteEditText? = null
    var emotionsButton: ImageView? = null
    private var deleteVoice: ImageView? = null
    private var locationBtn: ImageView? = null
    private var contactButton: ImageView? = null
    private var sendButton: ImageView? = null
    private var sendImageVoice: ImageView? = null
    private var transferFunctional: ImageView? = null
    private var _menuBtnContainer: LinearLayout? = null
    private var openMenuContainerBtn: ImageView? = null
    private var openMenuContainerBtnBackground: ImageView? = null
    private var _clearGifButton: ImageView? = null
    private var recordTimerText: TextView? = null
    private var recordCancel: RelativeLayout? = null
    private var touchHandler: View? = null
    private var recordCancelText: TextView? = null
    private var _bottomSearchView: RelativeLayout? = null
    private var searchArrowUp: ImageView? = null
    private var searchArrowDown: ImageView? = null
    lateinit var searchResultInfo: TextView
    lateinit var fantasticGroup: CustomViewGroup
    private var _bottomRecordLayout: LinearLayout? = null
    private var _voiceRecordVisualizerContainer: LinearLayout? = null
    private var audioWaveView: AudioWaveView? = null
    private var recordMicIcon: ImageView? = null
    private var _gifsLinearLayout: GifLinearLayout? = null
    private var scaleAnimation: ObjectAnimator? = null
    var galleryBtn: ImageView? = null
    var takePhotoBtn: ImageView? = null
    var centerContainerLayout: LinearLayout? = null
    var centralContainer: RelativeLayout? = null
    var sendTextContainer: RelativeLayout? = null
    private var generalView: RelativeLayout? = null
    private var isEditMode: Boolean = false
    private var _editMessageContainer: RelativeLayout? = null
    private var _recordBottomView: RelativeLayout? = null
    private var micBackground: ImageView? = null
    private var voiceTimeText: TextView? = null
    private var sendVoiceLayout: RelativeLayout? = null
    private var playVoiceFile: ImageView? = null
    private var _editedMessage: ZangiMessage? = null

    private var _keyboardIsOpen = false
    private var _gifState = GifState.NONE
    var gifLastState = GifState.NONE
    private var messageInputTextForGifs: String = ""

    private var pastedText: String? = null

    var fireAfterChange = true
    var mReplyMessage: ZangiMessage?=null
    var mReplyView: ReplyView?=null
    var isReplyViewShow = false
    var isLeftHanded = false

    private var openMenuState: MenuButtonState = MenuButtonState.PLUS
    private var topMarginWithReplyView = 0

    private var isRtl = false
    private var topBottomMargin = 0
    private var rightMargin = 0

    companion object {
        private val TAG = ConversationBottomSheet::class.java.canonicalName
        private val OPEN_MENU_BUTTON_CORRECTION_ANGLE = 45f
    }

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

        if (gifState != GifState.NONE && !_keyboardIsOpen) {
            messageInput?.clearFocus()
        }
    }

    var gifState: GifState
        get() = _gifState
        set(v) {
            if (_gifState != v) {
                gifLastState = _gifState
                _gifState = v
                delegate?.get()?.onGifClicked()
                if(_gifState != GifState.HIDE){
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

    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null){
                _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
            }
            return _gifsLinearLayout!!
        }

    fun revertToHideState() {
        canHideGifPannel = true
    }

    val menuBtnContainer: LinearLayout
        get() {
            if (_menuBtnContainer == null) {
                createMenuBtnContainer(context!!)
            }
            return _menuBtnContainer!!
        }


    private var mSmileLength = 0


    fun setEditMode(isEditMode : Boolean) {
        this.isEditMode = isEditMode
    }

    fun isEditMode(): Boolean {
        return if(_editMessageContainer==null){
            false
        }else{
            _editMessageContainer!!.isVisible()
        }
    }

    enum class InputMode {
        SMILEY,
        KEYBOARD
    }

    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    private val rotateLeftAnim: Animation by lazy {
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
                getOpenMenuContainerBtn()!!.isEnabled = true
                delegate?.get()?.onMenuAnimationEnd()
            }

            override fun onAnimationStart(animation: Animation) {

            }
        })
        return@lazy rotate
    }


    private val rotateRightAnim: Animation by lazy {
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

    private val alphaAnimShow: Animation by lazy {
        val alphaAnim = AlphaAnimation(0f, 1f)
        alphaAnim.duration = 400
        return@lazy alphaAnim
    }

    private val alphaAnimHide: Animation by lazy {
        val alphaAnim = AlphaAnimation(1f, 0f)
        alphaAnim.duration = 400
        return@lazy alphaAnim
    }

    private val translateLeftAnim: Animation by lazy {
        val anim = TranslateAnimation(
                0F,
                (-delegate!!.get()!!.getCount2()).toFloat(),
                0F,
                0F
        )
        anim.duration = 400
        return@lazy anim
    }
    private val translateRightAnim: Animation by lazy {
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
                    getOpenMenuContainerBtn()!!.isEnabled = true
                    delegate?.get()?.onAttachmentMenuOpened()
                }

                override fun onAnimationStart(animation: Animation) {

                }
            })
        return@lazy anim

    }
}
