// Stand-in for Anko's layout DSL (org.jetbrains.anko, not served by any registry here): view builders,
// the _RelativeLayout/_LinearLayout containers with lparams, and the RelativeLayout rule helpers.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Builds each view with its manager's context, runs init, then adds the view; lparams sets the
 * child's layout params from width, height and init. Unlike Anko, which also has lparams overloads
 * taking a source LayoutParams, these take only sizes.
 */
const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    inline fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: RelativeLayout.LayoutParams.() -> Unit = {}
    ): T {
        val params = RelativeLayout.LayoutParams(width, height)
        params.init()
        layoutParams = params
        return this
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    inline fun <T : View> T.lparams(
        width: Int = wrapContent,
        height: Int = wrapContent,
        init: LinearLayout.LayoutParams.() -> Unit = {}
    ): T {
        val params = LinearLayout.LayoutParams(width, height)
        params.init()
        layoutParams = params
        return this
    }
}

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    addBuilt(_RelativeLayout(ankoCtx()), init)

inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit): RelativeLayout =
    _RelativeLayout(this).apply(init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    addBuilt(_LinearLayout(ankoCtx()), init)

inline fun Context.linearLayout(init: _LinearLayout.() -> Unit): LinearLayout =
    _LinearLayout(this).apply(init)

inline fun ViewManager.textView(init: TextView.() -> Unit): TextView = addBuilt(TextView(ankoCtx()), init)

inline fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView = addBuilt(ImageView(ankoCtx()), init)

inline fun ViewManager.view(init: View.() -> Unit): View = addBuilt(View(ankoCtx()), init)

inline fun ViewManager.progressBar(init: ProgressBar.() -> Unit): ProgressBar =
    addBuilt(ProgressBar(ankoCtx()), init)

inline fun ViewManager.checkBox(init: CheckBox.() -> Unit): CheckBox = addBuilt(CheckBox(ankoCtx()), init)

fun RelativeLayout.LayoutParams.alignParentStart() = addRule(RelativeLayout.ALIGN_PARENT_START)
fun RelativeLayout.LayoutParams.alignParentEnd() = addRule(RelativeLayout.ALIGN_PARENT_END)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.centerInParent() = addRule(RelativeLayout.CENTER_IN_PARENT)
/**
 * This helper and the three after it take only an id here, while Anko also has overloads taking a
 * View, which use its id and throw when it has none.
 */
fun RelativeLayout.LayoutParams.startOf(id: Int) = addRule(RelativeLayout.START_OF, id)
fun RelativeLayout.LayoutParams.endOf(id: Int) = addRule(RelativeLayout.END_OF, id)
fun RelativeLayout.LayoutParams.leftOf(id: Int) = addRule(RelativeLayout.LEFT_OF, id)
fun RelativeLayout.LayoutParams.rightOf(id: Int) = addRule(RelativeLayout.RIGHT_OF, id)
