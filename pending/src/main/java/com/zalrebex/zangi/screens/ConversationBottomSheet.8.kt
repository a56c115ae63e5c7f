package com.zalrebex.zangi.screens

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.NamedTimer
import com.zalrebex.zangi.screens.gifs.GifLinearLayout
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.utils.AnimationUtils
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.TimerTask

class ConversationBottomSheet : LinearLayout, ReplyView.BottomSheetCallback {

    enum class GifState {
        NONE,
        SHOW,
        HIDE,
        REVERTED
    }

    enum class SmileyButtonState {
        SMILEY,
        KEYBOARD
    }

    enum class MenuButtonState {
        PLUS,
        CLOSE
    }

        interface BottomSheetDelegate {
        fun getGifLayout(): GifLinearLayout?
        fun onEditStarted()
        fun onEditModeChanged(isEdit: Boolean)
        fun onKeyboardShown()
        fun onGifPanelHidden()
        fun onInputFocused()
        fun onGifPanelShown()
        fun onMenuOpened()
        fun onMenuAnimationEnd()
        fun onAttachClicked()
        fun onContactClicked()
        fun getCount2(): Int
        fun onEmotionsClicked()
        fun onAttachPressed()
        fun onGifClicked()
        fun onGifHidden()
        fun onAttachmentMenuOpened()
        fun onAudioWaveUpdate(waveView: AudioWaveView?)
        @Throws(IOException::class)
        fun onAudioWaveStart(waveView: AudioWaveView?)

        fun cancelRecording(waveView: AudioWaveView?)
        fun onAttachmentOpened()
        fun onAttachmentClosed()
    }

    var _bottomSearchView: RelativeLayout? = null
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var scaleAnimation: ObjectAnimator? = null
    private var typingChecker: NamedTimer? = null
    private val TYPING_SEND_TIME: Long
    private val TYPING_PROGRESS_WAITING: Long
    private var isSendTyping = false
    private lateinit var searchArrowUp: ImageView
    private lateinit var searchArrowDown: ImageView
    private var lastTyping: Long = 0
    private val GENERAL_LAYOUT_HEIGHT: Int

    private var generalView: RelativeLayout? = null

    lateinit var searchResultInfo: TextView

    // Shows or hides [input] with a scale animation, swapping its visibility with [menu].
    private fun onVisibilityChange(input: View?, menu: View?, action: Int) {
        val visTyping = action == VISIBLE
        scaleAnimation?.cancel()

        if (visTyping) {
            input?.scaleX = 1f
            input?.scaleY = 1f
            input?.invalidate()
        }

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

        val scaleFrom = if (visTyping) 0f else 1f
        val scaleTo = if (visTyping) 1f else 0f

        scaleAnimation?.cancel()
        scaleAnimation = AnimationUtils.createScaleAnimator(input, scaleFrom, scaleTo, 150)
        scaleAnimation?.addListener(VisibilityAnimatorListener(visTyping, input, menu))
        scaleAnimation?.start()
    }

    fun sendTyping() {
        if (getGifState() != GifState.NONE) return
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

    fun didTextChangePause() {
        Logger.d(TAG, "TYPING -> didTextChangePause")
        invalidateTypingChecker()
        if (SystemClock.elapsedRealtime() - lastTyping >= TYPING_SEND_TIME) return
        if (!BaseScreenFragment.getContactManager().getBoolean("SHOW_TYPING", true)) return
        if (typingChecker == null) sendTyping()
    }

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

    val bottomSearchView: RelativeLayout
        get() {
            if (_bottomSearchView == null) {
                createBottomSearchView(context!!)
            }
            return _bottomSearchView!!
        }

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

}
