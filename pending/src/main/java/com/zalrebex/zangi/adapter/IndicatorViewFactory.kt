package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.RelativeLayout
import android.widget.TextView
import com.simusamobi.voip.R
import org.jetbrains.anko._RelativeLayout
import org.jetbrains.anko.e
import org.jetbrains.anko.f
import org.jetbrains.anko.m
import org.jetbrains.anko.n
import org.jetbrains.anko.o
import org.jetbrains.anko.p

class IndicatorViewFactory(private val context: Context) : e<ViewGroup> {
    override fun a(ui: f<out ViewGroup>): View {
        val manager = ui as ViewManager
        val relativeLayout = org.jetbrains.anko.c.a_5.c()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(manager), 0)) as _RelativeLayout
        val layoutManager: ViewManager = relativeLayout

        val textView = org.jetbrains.anko.b_2.a_5.f()
                .a(org.jetbrains.anko.a.a_2.a.a(org.jetbrains.anko.a.a_2.a.a(layoutManager), 0)) as TextView
        textView.id = R.id.cache_sub_text
        textView.text = textView.resources.getString(R.string.indicator_messages)
        p.a(textView, true)
        p.a(
            textView, textView.resources.getColor(R.color.app_main_color))
        textView.textSize = 14f
        textView.typeface = Typeface.DEFAULT_BOLD
        n.b(textView, o.a(textView.context, 21))
        n.d(textView, o.a(textView.context, 7))
        n.a(textView, o.a(textView.context, 17))
        n.c(textView, o.a(textView.context, 16))
        org.jetbrains.anko.a.a_2.a.a(layoutManager, textView)

        val layoutParamsWidthMatchParent = m.a()
        val layoutParamsHeightWrapContent = m.b()

        val layoutParams = RelativeLayout.LayoutParams(
            layoutParamsWidthMatchParent,
            layoutParamsHeightWrapContent
        )
        if (Build.VERSION.SDK_INT >= 17) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        textView.layoutParams = layoutParams

        org.jetbrains.anko.a.a_2.a.a(manager, relativeLayout)
        return relativeLayout
    }
}
