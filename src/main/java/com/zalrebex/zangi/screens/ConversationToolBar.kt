/*
 * Builds and drives a conversation toolbar whose title block stacks a one-line title over a row
 * holding a fade-animated status TextSwitcher, with a typing animation inserted at the start of
 * that row the first time it is needed. setOnlineStatus is the central entry point: it maps an
 * OnlineStatus2 value to a subtitle, shows or hides the typing animation, and either swaps the
 * text instantly or animates it. mLastSubTitle suppresses repeats, and mPrevSubTitle keeps a text
 * that PREV restores. Both the typing-stop callback and connectionStatusChanged rely on that
 * restore, and the latter shows the waiting-network text only after a 7-second delay.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.TimingLogger
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.DateTimeUtils
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.GregorianCalendar
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.textColor

/**
 * Implements TypingDelegate so the typing animation it creates can call back into
 * stopAnimatingTyping.
 */
class ConversationToolBar(context: Context) : Toolbar(context), TypingAnimation.TypingDelegate {

    var titleView: TextView? = null
    var statusSwitcher: TextSwitcher? = null
    var titleLayout: LinearLayout? = null
    private var bottomLayout: LinearLayout? = null
    private var _typingView: TypingAnimation? = null
    private var switcherTextViewIn: TextView? = null
    private var switcherTextViewOut: TextView? = null
    /**
     * State applied by the last setOnlineStatus call that got past the repeat check; null before
     * the first one. It decides whether the current text is saved for PREV and whether the next
     * change is animated.
     */
    private var mOnlineStatusState: OnlineStatus2? = null
    /**
     * Set when TAB_FOR_INFO or PERSONAL is applied, and read to work out how long the animated
     * switch out of TAB_FOR_INFO should wait.
     */
    private var lastOnlineStatusReqTime: Long? = null
    /**
     * A null value never matches, so a null subtitle never counts as a repeat.
     */
    private var mLastSubTitle: String? = null
    /**
     * Colour applied by the previous call, used as the start colour of an animated switch.
     */
    private var lastSubTitleColor: Int = 0
    /**
     * Text shown while the state was ONLINE, TAB_FOR_INFO, LAST_VISIT, GROUP or SYSTEM_MESSAGE
     * (ordinals below TYPING), restored by PREV.
     */
    private var mPrevSubTitle: String? = null
    /**
     * True while a delayed network check is pending, so that only one is queued at a time.
     */
    private var isDuringDelay: Boolean = false
    /**
     * Latest connectivity reported to connectionStatusChanged, read again when the delayed check
     * runs.
     */
    private var isNetwork: Boolean = false
    /**
     * Held weakly, so the toolbar does not keep the listener from being garbage collected.
     */
    var delegate: WeakReference<ToolBarDelegate>? = null

    enum class OnlineStatus2 {
        ONLINE, TAB_FOR_INFO, LAST_VISIT, GROUP, SYSTEM_MESSAGE, TYPING, PREV, PERSONAL, WAITING_NETWORK
    }

    interface ToolBarDelegate {
        fun onClick2()
    }

    /**
     * Created on first access; createTypingView needs bottomLayout, which the init block has
     * already built.
     */
    val typingView: TypingAnimation
        get() {
            if (_typingView == null) {
                createTypingView()
            }
            return _typingView!!
        }

    /**
     * The fields above are declared first, so their null initialisers run before this and do not
     * overwrite the views it creates.
     */
    init {
        createTitleLayout()
    }

    /**
     * The getter reads the switcher's visible child and gives "" before the switcher exists. The
     * setter uses setText, which plays the in and out animations.
     */
    var status: String
        get() {
            if (statusSwitcher != null) {
                if (statusSwitcher!!.currentView != null) {
                    val tv = statusSwitcher!!.currentView as TextView
                    return tv.text.toString()
                }
            }
            return ""
        }
        set(status) {
            statusSwitcher!!.setText(status)
        }

    /**
     * Same getter as status, but the setter uses setCurrentText, which replaces the visible text
     * without animating.
     */
    var currentStatus: String
        get() {
            if (statusSwitcher != null) {
                if (statusSwitcher!!.currentView != null) {
                    val tv = statusSwitcher!!.currentView as TextView
                    return tv.text.toString()
                }
            }
            return ""
        }
        set(status) {
            statusSwitcher!!.setCurrentText(status)
        }

    fun setConversationTitle(title: CharSequence) {
        titleView!!.text = title
    }

    fun getConversationTitle(): CharSequence {
        return titleView!!.text
    }

    /**
     * titleLayout must exist before createTitleView and createBottomLayout run, because both add
     * their views into it. The -1 values mean MATCH_PARENT.
     */
    fun createTitleLayout() {
        // TimingLogger writes its splits only when its tag is loggable at VERBOSE.
        val timeLogger = TimingLogger("asd", "pf -> createTitleLayout")
        timeLogger.addSplit("A")
        titleLayout = LinearLayout(context)
        val activityParams = RelativeLayout.LayoutParams(-1, -1)
        titleLayout!!.layoutParams = activityParams
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        titleLayout!!.setOnClickListener { delegate?.get()?.onClick2() }
        titleLayout!!.rightPadding = context.dimen(R.dimen.padding)
        titleLayout!!.orientation = LinearLayout.VERTICAL
        createTitleView()
        timeLogger.addSplit("B")
        createBottomLayout()
        addView(titleLayout)
        timeLogger.addSplit("C")
        timeLogger.dumpToLog()
    }

    fun createTitleView() {
        // Alignment is touched only when is_rtl is true, so the inner conditionals always pick the
        // END variants.
        val is_rtl = resources.getBoolean(R.bool.is_rtl)
        titleView = TextView(context)
        // -2 means WRAP_CONTENT in both directions.
        val activityParams = LinearLayout.LayoutParams(-2, -2)
        titleView!!.maxLines = 1
        titleView!!.text = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            titleView!!.setTextAppearance(R.style.ConversationToolbarTitleAppearance)
        } else {
            @Suppress("DEPRECATION")
            titleView!!.setTextAppearance(context, R.style.ConversationToolbarTitleAppearance)
        }
        titleView!!.textColor = resources.getColor(R.color.color_white)
        titleView?.layoutParams = activityParams
        titleView?.ellipsize = TextUtils.TruncateAt.END
        if (is_rtl) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleView?.textAlignment = if (is_rtl) View.TEXT_ALIGNMENT_VIEW_END else View.TEXT_ALIGNMENT_VIEW_START
            } else {
                titleView?.gravity = if (is_rtl) Gravity.END else Gravity.START
            }
        }
        // Removes the gap after the navigation icon so the title starts right next to it.
        contentInsetStartWithNavigation = 0
        titleLayout!!.addView(titleView!!)
    }

    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL
        createStatusSwitcher()
        titleLayout!!.addView(bottomLayout!!)
    }

    fun createStatusSwitcher() {
        statusSwitcher = TextSwitcher(context)
        createSwitcherTextViews()
        bottomLayout!!.addView(statusSwitcher!!)
    }

    /**
     * Inserted at index 0, so the 35dp-wide animation sits in front of the status text in the
     * bottom row.
     */
    fun createTypingView() {
        _typingView = TypingAnimation(context)
        val layoutParams = LinearLayout.LayoutParams(context.dip(35), -2)
        layoutParams.gravity = Gravity.CENTER
        _typingView!!.rightPadding = context.dimen(R.dimen.conversation_seek_bar_padding_size)
        _typingView!!.leftPadding = context.dimen(R.dimen.conversation_seek_bar_padding_size)
        _typingView!!.adjustViewBounds = true
        _typingView!!.imageResource = R.drawable.typing_anim
        _typingView!!.layoutParams = layoutParams
        _typingView!!.delegate = WeakReference(this)

        bottomLayout!!.addView(_typingView, 0)
    }

    /**
     * Action 1 creates the animation if needed, then shows and starts it. Any other value hides
     * and stops it, but only if it already exists, so stopping never creates the view.
     */
    fun onTypingAction(action: Int) {
        when (action) {
            0 -> if (_typingView != null) {
                typingView.visibility = View.GONE
                typingView.typingEvent(TypingAnimation.TypingState.STOP)
            }
            1 -> {
                typingView.visibility = View.VISIBLE
                typingView.typingEvent(TypingAnimation.TypingState.START)
            }
            else -> if (_typingView != null) {
                typingView.visibility = View.GONE
                typingView.typingEvent(TypingAnimation.TypingState.STOP)
            }
        }
    }

    /**
     * A TextSwitcher alternates between exactly two children, which is why two identically styled
     * text views are added.
     */
    private fun createSwitcherTextViews() {
        val inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        val outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)

        statusSwitcher!!.inAnimation = inAnimation
        statusSwitcher!!.outAnimation = outAnimation

        switcherTextViewIn = TextView(context)
        switcherTextViewOut = TextView(context)
        switcherTextViewIn!!.maxLines = 1
        switcherTextViewOut!!.maxLines = 1
        // getDimension returns pixels, so the size is given in COMPLEX_UNIT_PX to avoid scaling it
        // a second time.
        switcherTextViewIn!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.conversation_subtitle_regular_text_size_dp))
        switcherTextViewOut!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.conversation_subtitle_regular_text_size_dp))

        statusSwitcher!!.addView(switcherTextViewIn)
        statusSwitcher!!.addView(switcherTextViewOut)
        contentInsetStartWithNavigation = 0
    }

    /**
     * For example, a call with LAST_VISIT and 120L sets a "last seen" text for two minutes ago and
     * hides the typing animation. A following TYPING call shows the typing text and animation, and
     * a later PREV call brings the saved text back.
     */
    fun setOnlineStatus(_anEnum: OnlineStatus2, _additional: Any) {
        var subTitle: String? = null
        var subTitleColor = ContextCompat.getColor(context, R.color.color_white)
        val defaultSubTitleColor = ContextCompat.getColor(context, R.color.color_white)
        // The text is saved before it is replaced, so PREV returns to the last non-transient
        // subtitle and never to a typing or waiting-network one.
        if (mOnlineStatusState != null && mOnlineStatusState!!.ordinal < OnlineStatus2.TYPING.ordinal) {
            mPrevSubTitle = status
        }

        when (_anEnum) {
            OnlineStatus2.ONLINE -> {
                subTitle = context.getString(R.string.online)
                onTypingAction(0)
                subTitleColor = defaultSubTitleColor
            }
            OnlineStatus2.LAST_VISIT -> {
                val c = GregorianCalendar()
                // _additional is taken as seconds elapsed and must be a Long. For 120 the time is
                // set to now minus 120000 ms.
                c.time = Date(System.currentTimeMillis() - (_additional as Long) * 1000)
                subTitle  = DateTimeUtils.formatLastOnline(c, false)
                onTypingAction(0)
            }
            OnlineStatus2.TAB_FOR_INFO -> {
                lastOnlineStatusReqTime = System.currentTimeMillis()
                subTitle = context.getString(R.string.tab_for_info_contact)
                onTypingAction(0)
            }
            OnlineStatus2.GROUP -> {
                // Here _additional must be a String or null.
                subTitle = _additional as String?
                onTypingAction(0)
            }
            OnlineStatus2.SYSTEM_MESSAGE -> {
                // With a null subtitle the text update below is skipped, but the state is still
                // recorded.
                subTitle = null
                onTypingAction(0) }
            OnlineStatus2.PREV -> {
                subTitle = mPrevSubTitle
                onTypingAction(0)
            }
            OnlineStatus2.PERSONAL -> {
                lastOnlineStatusReqTime = System.currentTimeMillis()
                subTitle = context.getString(R.string.view_shared_media)
                onTypingAction(0)
            }
            OnlineStatus2.TYPING -> {
                subTitle = context.resources.getString(R.string.subtitle_typing)
                onTypingAction(1)
            }
            OnlineStatus2.WAITING_NETWORK -> {
                subTitle = context.resources.getString(R.string.waiting_network)
                onTypingAction(0)
            }
            else -> onTypingAction(0)
        }



        // Returns before mOnlineStatusState and lastSubTitleColor are updated, so a repeated text
        // leaves the previously recorded state in place.
        if (mLastSubTitle != null && mLastSubTitle == subTitle) {
            return
        }
        mLastSubTitle = subTitle

        var animateSwitcher = false
        var minAnimationStartOffset: Long = 0
        // Only a change away from TAB_FOR_INFO is animated. The delay makes sure the hint stays
        // visible for at least 800 ms after it was requested.
        if (mOnlineStatusState == OnlineStatus2.TAB_FOR_INFO) {
            minAnimationStartOffset = getMinAnimationStartOffsetDuration(lastOnlineStatusReqTime)
            animateSwitcher = true
        }

        if (!TextUtils.isEmpty(subTitle)) {
            if (animateSwitcher) {
                statusSwitcher!!.clearAnimation()
                // For example, if the hint was requested 300 ms ago, the incoming text starts
                // fading in after 500 ms.
                statusSwitcher!!.inAnimation.startOffset = minAnimationStartOffset
                // In both branches this gives lastSubTitleColor, so the outgoing text starts in
                // the old colour.
                val startColor = if (lastSubTitleColor != subTitleColor) lastSubTitleColor else subTitleColor
                val endColor = subTitleColor
                // The listener removes itself when it ends, so later plain switches do not
                // recolour the text again.
                statusSwitcher!!.outAnimation.setAnimationListener(
                        object : Animation.AnimationListener {
                            override fun onAnimationEnd(animation: Animation) {
                                statusSwitcher!!.outAnimation.setAnimationListener(null)
                                switcherTextViewIn!!.setTextColor(endColor)
                                switcherTextViewOut!!.setTextColor(endColor)
                            }

                            override fun onAnimationRepeat(animation: Animation) {

                            }

                            override fun onAnimationStart(animation: Animation) {
                                switcherTextViewIn!!.setTextColor(startColor)
                                switcherTextViewOut!!.setTextColor(startColor)
                            }
                        })
                // Setting status goes through setText and plays the fade with the offset set
                // above.
                status = subTitle!!
            } else {
                // Shown immediately, with both children recoloured so whichever one is visible
                // next has the right colour.
                currentStatus = subTitle!!
                switcherTextViewIn!!.setTextColor(subTitleColor)
                switcherTextViewOut!!.setTextColor(subTitleColor)
            }

            statusSwitcher!!.visibility = View.VISIBLE
        }
        // Recorded even when the subtitle was empty and no text changed.
        mOnlineStatusState = _anEnum
        lastSubTitleColor = subTitleColor
    }

    override fun startAnimatingTyping() {

    }

    override fun stopAnimatingTyping() {
        // The -1 is never read for PREV. The previous subtitle is restored and the typing
        // animation is hidden.
        setOnlineStatus(OnlineStatus2.PREV, -1)
    }

    override fun pauseAnimatingTyping() {

    }

    // Remaining delay so that the switch animation starts no earlier than 800 ms after the last request.
    private fun getMinAnimationStartOffsetDuration(lastRequestTime: Long?): Long {
        // A null time, or a non-positive elapsed time, keeps the full 800 ms. If 1000 ms have
        // already passed, the offset is 0.
        val animSetOffset: Long = 800
        var animStartOffset = animSetOffset
        if (lastRequestTime != null) {
            val timePassed = System.currentTimeMillis() - lastRequestTime
            if (timePassed > 0) {
                if (timePassed < animSetOffset) {
                    animStartOffset = animSetOffset - timePassed
                } else {
                    animStartOffset = 0
                }
            }
        }
        return animStartOffset
    }

    /**
     * On reconnect the saved subtitle is restored at once. On disconnect a check is scheduled 7000
     * ms later, only while the title block is visible and no check is pending. The check reads
     * isNetwork again, so a reconnect during the wait turns it into a plain restore.
     */
    fun connectionStatusChanged(isConnected: Boolean) {
        Logger.w("WAITING_NETWORK ", "connectionStatusChanged ( isConnected: $isConnected )")
        if (isConnected) {
            isNetwork = true
            setOnlineStatus(OnlineStatus2.PREV, -1)
        } else {
            isNetwork = false
            Logger.w("WAITING_NETWORK ", "connectionStatusChanged -> start async task")
            if (titleLayout != null) {
                if (titleLayout!!.visibility == View.VISIBLE && !isDuringDelay) {
                    isDuringDelay = true
                    // View.postDelayed runs the block on the view's UI thread.
                    postDelayed({
                        isDuringDelay = false
                        Logger.w("WAITING_NETWORK ", "connectionStatusChanged -> finish async task")
                        if (!isNetwork) {
                            Logger.w("WAITING_NETWORK ", "connectionStatusChanged -> async task isConnected = false")
                            setOnlineStatus(OnlineStatus2.WAITING_NETWORK, -1)
                            // Reapplied after the status change so the title stays flush with the
                            // navigation icon.
                            contentInsetStartWithNavigation = 0
                        } else {
                            setOnlineStatus(OnlineStatus2.PREV, -1)
                        }
                    }, 7000)
                }
            }
        }
    }
}
