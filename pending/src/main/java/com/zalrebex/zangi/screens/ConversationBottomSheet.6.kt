package com.zalrebex.zangi.screens

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.CustomViewGroup
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.simusamobi.voip.R
import java.io.IOException
import java.lang.ref.WeakReference
import org.jetbrains.anko.alignParentLeft
import org.jetbrains.anko.alignParentStart
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.dip
import org.jetbrains.anko.endOf
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.n
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * Bottom sheet of a conversation screen: the attachment menu button and send-text row
 * animations, and the lazily built voice-recording panel.
 */
class ConversationBottomSheet : LinearLayout, ReplyViewListener {

    var delegate : WeakReference<BottomSheetDelegate>? = null

    lateinit var fantasticGroup : CustomViewGroup

    var openMenuContainerBtn : ImageView? = null
    private var recordCancel : RelativeLayout? = null
    var recordCancelText : TextView? = null
    var recordTimerText : TextView? = null

    var recordMicIcon : ImageView? = null

    private var generalView : RelativeLayout? = null

    private var openMenuState : MenuButtonState? = null
    var sendTextContainer : RelativeLayout? = null

    private var isRtl: Boolean = false
    private var isLeftHanded: Boolean = false

    private var canHideGifPannel: Boolean = false

    private var _editedMessage: ZangiMessage? = null

    private var _gifsLinearLayout : GifLinearLayout? = null
    var _recordBottomView : RelativeLayout? = null

    enum class MenuButtonState {
        PLUS,
        CLOSE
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

    fun closeWithNoAnim() {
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

    fun createBottomRecordView(context: Context) {
        context.relativeLayout {
            id = R.id.bottom_record_layout
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            minimumHeight = dip(40)
            n.d(this, 0)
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

    interface BottomSheetDelegate {
        fun onMenuAnimationEnd()
        fun onInputFocused()
        fun onGifClicked()
        fun onAttachClicked()
        @Throws(IOException::class)
        fun cancelRecording(view: AudioWaveView)
        fun onAudioWaveUpdate(view: AudioWaveView)
        fun onAudioWaveStart(view: AudioWaveView)
        fun onGifHidden()
        fun onEditModeChanged(isEdit: Boolean)
        fun onEditStarted()
        fun onAttachPressed()
        fun onKeyboardShown()
        fun onMenuOpened()
        fun onEmotionsClicked()
        fun onContactClicked()
        fun onAttachmentMenuOpened()
        fun getGifLayout() : GifLinearLayout?
        fun onGifPanelShown()
        fun onGifPanelHidden()
        fun getCount(): Int
        fun onAttachmentOpened()
        fun onAttachmentClosed()
    }
}
