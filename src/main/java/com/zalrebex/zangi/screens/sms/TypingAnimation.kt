/*
 * Image view that plays its AnimationDrawable while a peer is typing and stops it by itself five
 * seconds after the last start. typingEvent and stop move work to the UI thread through the
 * activity in ConversationManager.callActivityRef, while start runs on the caller's thread and
 * arms a NamedTimer whose task fires on the timer's thread. Each start cancels the previous timer,
 * so repeated events keep the animation running, and the weakly held delegate is told of each
 * start and stop.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView

import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.NamedTimer
import com.zalrebex.zangi.screens.ConversationManager

import java.lang.ref.WeakReference
import java.util.TimerTask

class TypingAnimation(context: Context) : ImageView(context) {
    val TAG: String = TypingAnimation::class.java.canonicalName
    /**
     * Held weakly so this view does not keep the delegate alive; calls are skipped once it is
     * collected.
     */
    var delegate: WeakReference<TypingDelegate>? = null
    var state: TypingState
    /**
     * Non-null only while a stop is pending; invalidateTime cancels and clears it.
     */
    var timerForTyping: NamedTimer? = null
    var uid: String? = null

    /**
     * Delay in milliseconds before a start that is not renewed ends the animation.
     */
    val TYPING_PAUSE_SCHEDULER: Long = 5000

    enum class TypingState {
        PAUSE, START, STOP
    }

    init {
        state = TypingState.STOP
    }

    /**
     * Only START has an effect; PAUSE and STOP are ignored, and nothing runs when no call activity
     * is available.
     */
    fun typingEvent(isTyping: TypingAnimation.TypingState) {
        val weakReference = ConversationManager.callActivityRef
        if (weakReference != null) {
            val activity = weakReference.get()
            if (activity != null) {
                activity.runOnUiThread(Runnable {
                    if (isTyping == TypingAnimation.TypingState.START) {
                        start()
                    } else if (isTyping == TypingAnimation.TypingState.PAUSE) {
                    }
                })
            }
        }

    }

    fun start() {
        Logger.d(TAG, "TYPING -> start")
        (drawable as AnimationDrawable).start()

        // Cancelling the old timer restarts the countdown: events at 0 s and 3 s stop the
        // animation at 8 s, not 5 s.
        if (timerForTyping != null) {
            invalidateTime()
        }
        state = TypingAnimation.TypingState.START
        // Stops the animation unless another start arrives within TYPING_PAUSE_SCHEDULER ms
        timerForTyping = NamedTimer("Typing timer")
        val stopTask: TimerTask = object : TimerTask() {
            override fun run() {
                timerFiredStop()
            }
        }
        timerForTyping!!.schedule(stopTask, TYPING_PAUSE_SCHEDULER)

        delegate?.get()?.startAnimatingTyping()

    }

    fun pause() {
        delegate?.get()?.pauseAnimatingTyping()
    }

    fun stop() {
        // When the activity reference is missing or cleared, the drawable keeps running and state
        // stays START.
        val weakReference = ConversationManager.callActivityRef
        if (weakReference != null) {
            val activity = weakReference.get()
            if (activity != null) {
                activity.runOnUiThread(Runnable { // Stuff that updates the UI
                    Logger.d(TAG, "TYPING -> stop")
                    invalidateTime()
                    (drawable as AnimationDrawable).stop()
                    state = TypingAnimation.TypingState.STOP

                    this@TypingAnimation.delegate?.get()?.stopAnimatingTyping()
                })
            }
        }


    }

    /**
     * Clears the timer and tells only the delegate to pause; the drawable and state are left
     * unchanged.
     */
    fun timerFiredPause() {
        invalidateTime()
        pause()
    }

    fun timerFiredStop() {
        // Runs on the timer thread; clearing the timer here means stop's own invalidateTime later
        // finds nothing to cancel.
        Logger.d(TAG, "TYPING -> timerFiredStop")
        invalidateTime()
        stop()
    }

    /**
     * Cancels any pending stop task and drops the timer, so the next start creates a fresh one.
     */
    fun invalidateTime() {
        if (timerForTyping != null) {
            timerForTyping?.cancel()
            timerForTyping?.purge()
            timerForTyping = null
        }

    }

    /**
     * Receives start, pause and stop notices from this view; stop notices arrive on the UI thread.
     */
    interface TypingDelegate {
        fun startAnimatingTyping()
        fun pauseAnimatingTyping()
        fun stopAnimatingTyping()

    }
}
