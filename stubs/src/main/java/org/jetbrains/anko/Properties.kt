// Stand-in for Anko's dimension helpers and view properties (org.jetbrains.anko, not served by any registry here).
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dip(value: Float): Int = (value * resources.displayMetrics.density).toInt()
fun Context.dimen(resource: Int): Int = resources.getDimensionPixelSize(resource)
fun View.dip(value: Int): Int = context.dip(value)
fun View.dip(value: Float): Int = context.dip(value)
fun View.dimen(resource: Int): Int = context.dimen(resource)

private fun noGetter(name: String): Nothing = throw AnkoException("'$name' property does not have a getter")

var View.backgroundColor: Int
    get() = noGetter("backgroundColor")
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = noGetter("backgroundResource")
    set(v) = setBackgroundResource(v)

var View.backgroundDrawable: Drawable?
    get() = background
    set(v) { background = v }

var TextView.textColor: Int
    get() = noGetter("textColor")
    set(v) = setTextColor(v)

var TextView.hintTextColor: Int
    get() = noGetter("hintTextColor")
    set(v) = setHintTextColor(v)

var TextView.singleLine: Boolean
    get() = noGetter("singleLine")
    set(v) = setSingleLine(v)

var TextView.allCaps: Boolean
    get() = noGetter("allCaps")
    set(v) = setAllCaps(v)

var ImageView.imageResource: Int
    get() = noGetter("imageResource")
    set(v) = setImageResource(v)

var View.padding: Int
    get() = noGetter("padding")
    set(v) = setPadding(v, v, v, v)

var View.horizontalPadding: Int
    get() = noGetter("horizontalPadding")
    set(v) = setPadding(v, paddingTop, v, paddingBottom)

var View.leftPadding: Int
    get() = paddingLeft
    set(v) = setPadding(v, paddingTop, paddingRight, paddingBottom)

var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)

var View.rightPadding: Int
    get() = paddingRight
    set(v) = setPadding(paddingLeft, paddingTop, v, paddingBottom)

var View.bottomPadding: Int
    get() = paddingBottom
    set(v) = setPadding(paddingLeft, paddingTop, paddingRight, v)
