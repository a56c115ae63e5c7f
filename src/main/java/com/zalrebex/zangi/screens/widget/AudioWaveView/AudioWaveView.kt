/*
 * Draws a waveform as rounded bars, as many as fit the padded width, with each bar's height set by
 * the mean absolute value of its share of the raw bytes. Bars up to the progress value take the
 * played colour. Progress changes from the setter or from touch go to two listeners, this
 * package's Java OnProgressListener and the nested one, each with its own setter. Only the
 * property setter reports reaching 100 as finished, and touch reports a seek on release.
 */
package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max

/**
 * A voice message's waveform: one rounded bar per chunk of the raw sample bytes, the played part (progress 0..100)
 * in the accent colour. Dragging on it seeks.
 */
class AudioWaveView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /** Listener as the bottom sheet uses it: drag start, drag, release. */
    interface OnProgressListener {
        fun onProgressChanged(progress: Float, fromUser: Boolean)
        fun onProgressStart(progress: Float)
        fun onProgressEnd(progress: Float)
    }

    private var rawData: ByteArray = ByteArray(0)
    private var chunkHeight = 0
    private var chunkWidth = 4
    private var minChunkHeight = 2
    private var chunkSpacing = 2
    private var progressValue = 0f
    /**
     * This is the same-named Java interface of this package, spelled out in full because the
     * nested OnProgressListener shadows it here.
     */
    private var listener: com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener? = null
    private var sheetListener: OnProgressListener? = null
    private val playedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x2B, 0x8C, 0xE8) }
    private val restPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0xB8, 0xC4, 0xCF) }
    private val rect = RectF()

    fun setRawData(data: ByteArray?) {
        rawData = data ?: ByteArray(0)
        invalidate()
    }

    fun setChunkHeight(px: Int) { chunkHeight = px; invalidate() }
    fun setChunkWidth(px: Int) { chunkWidth = max(1, px); invalidate() }
    fun setMinChunkHeight(px: Int) { minChunkHeight = px; invalidate() }
    fun setChunkSpacing(px: Int) { chunkSpacing = px; invalidate() }

    fun setOnProgressListener(l: com.zalrebex.zangi.screens.widget.AudioWaveView.OnProgressListener?) { listener = l }
    fun setOnProgressListener(l: OnProgressListener?) { sheetListener = l }

    /** Played part, 0..100. */
    var progress: Float
        get() = progressValue
        set(value) {
            val p = value.coerceIn(0f, 100f)
            // Setting the same value again notifies nobody and does not redraw.
            if (p == progressValue) return
            progressValue = p
            listener?.onProgress(p, false)
            sheetListener?.onProgressChanged(p, false)
            if (p >= 100f) listener?.onFinished(p)
            invalidate()
        }

    fun setProgress(progress: Int) {
        this.progress = progress.toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val step = chunkWidth + chunkSpacing
        // Counts the bars of width plus spacing that fit, with no spacing after the last one. For
        // example, 200 px with width 4 and spacing 2 gives (200+2)/6 = 33 bars, ending at 196.
        val count = max(1, (width - paddingLeft - paddingRight + chunkSpacing) / step)
        val maxH = if (chunkHeight > 0) chunkHeight.coerceAtMost(height) else height - paddingTop - paddingBottom
        val centerY = height / 2f
        // This value is fractional: at 50 with 33 bars it is 16.5, so bars 0 to 16 take the played
        // colour.
        val playedChunks = count * progressValue / 100f
        for (i in 0 until count) {
            val level = levelAt(i, count)
            val h = max(minChunkHeight.toFloat(), maxH * level)
            val left = paddingLeft + i * step.toFloat()
            rect.set(left, centerY - h / 2, left + chunkWidth, centerY + h / 2)
            canvas.drawRoundRect(rect, chunkWidth / 2f, chunkWidth / 2f, if (i < playedChunks) playedPaint else restPaint)
        }
    }

    /** Mean amplitude (0..1) of the bytes that fall in chunk i of count. */
    private fun levelAt(i: Int, count: Int): Float {
        if (rawData.isEmpty()) return 0f
        // Long arithmetic keeps i times the size from overflowing. Each chunk takes at least one
        // byte, so with fewer bytes than bars, neighbouring bars reuse the same byte.
        val from = (i.toLong() * rawData.size / count).toInt()
        val to = max(from + 1, ((i + 1).toLong() * rawData.size / count).toInt()).coerceAtMost(rawData.size)
        var sum = 0f
        // Bytes are read as signed values, so -128 and 127 both count as near full scale.
        for (k in from until to) sum += abs(rawData[k].toInt()) / 128f
        return (sum / (to - from)).coerceIn(0f, 1f)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled || width == 0) return false
        // Maps the touch x across the padded width to 0..100; max(1, ...) covers a view with no
        // room inside its padding.
        val p = ((event.x - paddingLeft) * 100f / max(1, width - paddingLeft - paddingRight)).coerceIn(0f, 100f)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps scrolling parents from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                sheetListener?.onProgressStart(p)
                drag(p)
            }
            MotionEvent.ACTION_MOVE -> drag(p)
            MotionEvent.ACTION_UP -> {
                drag(p)
                listener?.onSeek(p)
                sheetListener?.onProgressEnd(p)
                performClick()
            }
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    private fun drag(p: Float) {
        progressValue = p
        listener?.onProgress(p, true)
        sheetListener?.onProgressChanged(p, true)
        invalidate()
    }

    override fun performClick(): Boolean = super.performClick()
}
