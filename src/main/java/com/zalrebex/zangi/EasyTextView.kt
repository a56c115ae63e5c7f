/*
 * Draws a single line of text straight onto a canvas without a TextView. Setting the text redraws
 * the view, and measuring sizes the view from the text's pixel bounds. Drawing uses one TextPaint,
 * built on first use from the colour resource and text size held at that moment.
 */
package com.zalrebex.zangi

import com.zalrebex.zangi.utils.ViewUtils
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.view.View
import com.simusamobi.voip.R

class EasyTextView @JvmOverloads constructor(context: Context) : View(context) {

    var text: String? = null
        set(value) {
            // Skips the redraw when the same string is set again.
            if (field == value) {
                return
            }
            field = value
            invalidate()
        }

    var textColorRes: Int = R.color.color_black

    var textSize: Int = 17
        set(value) {
            field = ViewUtils.toPx(value)
        }

    val paint: TextPaint by lazy {
        val p = TextPaint(Paint.ANTI_ALIAS_FLAG)
        p.density = resources.displayMetrics.density
        p.color = ContextCompat.getColor(context, textColorRes)
        p.textSize = textSize.toFloat()
        p.drawableState = drawableState
        p.isFakeBoldText = false
        p.textSkewX = 0.0f
        p
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bounds = Rect()
        paint.getTextBounds(text.orEmpty(), 0, text?.length ?: 0, bounds)
        // A text bound of 40 by 12 pixels gives a measured size of 50 by 37.
        val desiredHeight: Int = bounds.height() + 25
        val desiredWidth: Int = bounds.width() + 10
        super.onMeasure(desiredWidth, desiredHeight)
        setMeasuredDimension(desiredWidth, desiredHeight)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // A null text returns without drawing; the text starts at x 0.
        canvas?.drawText(text ?: return, 0f, ViewUtils.toPx(15.0f), paint)
    }
}
