package com.zalrebex.zangi.screens

import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.PasteEditText
import com.zalrebex.zangi.utils.DP
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.setSpannedText
import com.simusamobi.voip.R
import java.io.IOException
import java.lang.ref.WeakReference
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor

class ConversationBottomSheet : LinearLayout, ReplyView.ReplyViewListener {

    private var sendTextContainer: RelativeLayout? = null
    var _clearGifButton: ImageView? = null
    var messageInput: PasteEditText? = null
    var emotionsButton: ImageView? = null

    var delegate: WeakReference<BottomSheetDelegate>? = null

    private val SEND_TEXT_CONTAINER_HEIGHT: Int
    private var messageInputTextForGifs: String? = null

    enum class InputMode {
        SMILEY, KEYBOARD
    }

    private val mTimer = InputTimer()
    private var canHideGifPannel: Boolean = false

    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    private var pastedText: String? = null

    interface BottomSheetDelegate {

        fun onEditStarted()

        fun onEditModeChanged(isAudio: Boolean)

        fun onAttachClicked()

        fun onContactClicked()

        fun onAttachmentOpened()

        fun onAttachmentMenuOpened()

        fun onAttachmentClosed()

        fun onInputFocused()

        fun onKeyboardShown()

        fun onEmotionsClicked()

        fun onMenuOpened()

        fun onMenuAnimationEnd()

        fun onAttachPressed()

        @Throws(IOException::class)
        fun onAudioWaveStart(audioWaveView: AudioWaveView)

        fun onAudioWaveUpdate(audioWaveView: AudioWaveView)

        fun cancelRecording(audioWaveView: AudioWaveView)

        fun getCount(): Int

        fun onGifPanelShown()

        fun onGifPanelHidden()

        fun getGifLayout(): GifLinearLayout

        fun onGifClicked()

        fun onGifHidden()
    }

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
                setMarginEndCompat(this, 35.DP)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            EditTextPasteListenerHelper(object : PasteEditText.OnPasteListener {
                override fun onPaste() {
                    var ssb = SpannableStringBuilder()
                    if (EmoticonHelper.appendSmileySpans(pastedText, ssb, resources)) {
                        setSpannedText(messageInput as TextView?, ssb, null, TextView.BufferType.SPANNABLE)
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
                override fun afterTextChanged(editable: Editable?) {
                    pastedText = editable.toString()
                    if (fireAfterChange) {
                        messageInputAfterTextChanged(editable)
                    }

                    if (gifState != ConversationBottomSheet.GifState.NONE) {
                        messageInputTextForGifs = editable.toString()
                        mTimer.cancel()
                        mTimer.start()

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

    fun createEmotionsButton() {
        if (emotionsButton != null) {
            sendTextContainer!!.removeView(emotionsButton!!)
        }

        emotionsButton = ImageView(context).apply {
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

}
