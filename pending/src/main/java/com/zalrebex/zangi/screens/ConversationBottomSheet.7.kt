package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.px
import com.zalrebex.zangi.remove
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.simusamobi.voip.R

import java.io.IOException
import java.lang.ref.WeakReference

import org.jetbrains.anko.alignParentEnd
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.leftOf
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.n
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.startOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class ConversationBottomSheet(context: Context) : LinearLayout(context), ReplyView.ReplyViewListener {
    interface BottomSheetDelegate {
        @Throws(IOException::class)
        fun onAudioWaveStart(audioWaveView: AudioWaveView)

        fun onEditModeChanged(editMode: Boolean)

        fun onAudioWaveUpdate(audioWaveView: AudioWaveView)

        fun getCount2(): Int

        fun cancelRecording(audioWaveView: AudioWaveView)

        fun onGifPanelShown()

        fun onGifPanelHidden()

        fun onAttachClicked()

        fun onAttachPressed()

        fun onGifClicked()

        fun onEmotionsClicked()

        fun onContactClicked()

        fun onKeyboardShown()

        fun onMenuOpened()

        fun onAttachmentMenuOpened()

        fun onInputFocused()

        fun onMenuAnimationEnd()

        fun onGifHidden()

        fun onAttachmentOpened()

        fun onAttachmentClosed()

        fun onEditStarted()

        fun getGifLayout(): GifLinearLayout
    }

    private var generalView: RelativeLayout? = null
    private var recordMicIcon: ImageView? = null
    private var recordTimerText: TextView? = null
    private var recordCancel: RelativeLayout? = null
    private var recordCancelText: TextView? = null

    private var playVoiceFile: ImageView? = null
    private var audioWaveView: AudioWaveView? = null
    private var voiceTimeText: TextView? = null
    private var micBackground: ImageView? = null
    private var sendImageVoice: ImageView? = null

    private var messageInput: PasteEditText? = null
    lateinit var fantasticGroup: CustomViewGroup
    private var isSendTyping: Boolean = false
    private var mSmileLength: Int = 0

    private var _gifsLinearLayout: GifLinearLayout? = null
    private var _menuBtnContainer: LinearLayout? = null
    private var _recordBottomView: RelativeLayout? = null
    private var _voiceRecordVisualizerContainer: LinearLayout? = null
    private var _editedMessage: ZangiMessage? = null

    private var mReplyMessage: ZangiMessage? = null
    private var mReplyView: ReplyView? = null

    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var centralContainer: RelativeLayout? = null
    private var sendTextContainer: RelativeLayout? = null

    private var openMenuContainerBtn: ImageView? = null

    private var isLeftHanded: Boolean = false

    private var isRtl: Boolean = false

    private var sendButton: ImageView? = null
    private var sendVoiceLayout: RelativeLayout? = null

    fun createBottomRecordViewLeft(context: Context) {
        _recordBottomView = context.relativeLayout {
            id = R.id.bottom_record_layout
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            minimumHeight = dip(40)
            n.d(this, 0)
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
        }.lparams(width = 100.px, height = wrapContent) {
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
        _recordBottomView!!.remove()
    }


    fun initReplyView(context: Context, zangiMessage: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = zangiMessage
        if (mReplyView != null) {
            val prevView = mReplyView!!.getReplyLayout()!!
            removeView(prevView)
        } else {
            mReplyView = ReplyView(context)
            mReplyView!!.setListener(this)
        }
        mReplyView!!.setReplyMessage(zangiMessage)
        mReplyView!!.setReplyText(_charSequence)
        this.removeView(generalView)
        val mReplyLayout = mReplyView!!.getReplyLayout()!!
        addView(mReplyLayout)
        this.addView(generalView)
        if (_menuBtnContainer != null && _menuBtnContainer!!.visibility == View.VISIBLE) {
            if (delegate == null) return
            val deleg = delegate!!.get() ?: return
            deleg.onMenuOpened()
        }
    }

    protected fun showKeyPad(editText: View?) {
        if (ConversationManager.getCallActivityRef() != null && ConversationManager.getCallActivityRef()!!.get() != null && editText != null) {
            var keyb = (ConversationManager.getCallActivityRef()!!.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)

            editText.postDelayed(ShowKeyboardRunnable(editText), 200)
            keyb.showSoftInput(editText, 0)
        } else {
            return
        }
    }

    protected fun hideKeyPad(editText: View?) {
        if (ConversationManager.getCallActivityRef() != null && editText != null) {
            (ConversationManager.getCallActivityRef()!!.get()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
        } else {
            return
        }
    }

    override fun replyCancelButtonClick() {
        refreshGeneralView()
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (mReplyView != null) {
            this.removeView(mReplyView!!.getReplyLayout()!!)
        }
    }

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
            this.removeView(mReplyView!!.getReplyLayout()!!)
        }
        refreshGeneralView()
        setUnsendedText("")
        if (_editedMessage != null) {
            editMessageContainer.visibility = View.GONE
            _editedMessage = null
        }
    }


    fun createPannel() {
        createMessageInput()
        createEmotionsButton()
    }

    fun getText(): CharSequence {
        return messageInput!!.text
    }

    fun setText(value: CharSequence) {
        if (messageInput != null) messageInput!!.setText(value)
    }

    fun getUnsendedText(): CharSequence {
        return messageInput!!.text
    }

    fun setUnsendedText(value: CharSequence) {
        isSendTyping = false
        if (messageInput != null) messageInput!!.setText(value)
    }

    fun sendAndVoiceButtonsVisibility(isShow: Boolean) {
        if (gifState != GifState.NONE) {
            if (micBackground != null && micBackground!!.visibility == View.GONE) {
                return
            }
        }
        val visibility = if (isShow) View.VISIBLE else View.GONE
        onVisibilityChange(sendButton, sendVoiceLayout, visibility)
    }

    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    private var _gifState: GifState? = null

}
