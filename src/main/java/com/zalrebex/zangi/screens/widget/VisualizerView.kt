package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

/** The pulsing circle behind the mic while recording: its radius follows the last microphone amplitude. */
class VisualizerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(80, 0x2B, 0x8C, 0xE8) }
    private var level = 0f

    /** Takes a new amplitude (0..maxAmplitude) and redraws. */
    fun update(amplitude: Int) {
        level = (amplitude.toFloat() / maxAmplitude).coerceIn(0f, 1f)
        invalidate()
    }

    /** Back to the resting size. */
    fun recreate() {
        level = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val max = min(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, max * (0.5f + 0.5f * level), paint)
    }

    companion object {
        /** Largest value MediaRecorder.getMaxAmplitude() reports. */
        val maxAmplitude = 32767
    }
}
