// Stand-in for Anko's AnkoContext/AnkoComponent (org.jetbrains.anko, not served by any registry here).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

class AnkoException(message: String) : RuntimeException(message)

/** A ViewManager that holds one root view built by the DSL, made for [owner]. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T

    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) =
        throw UnsupportedOperationException()

    override fun removeView(view: View?) = throw UnsupportedOperationException()

    companion object {
        fun <T> create(ctx: Context, owner: T, setContentView: Boolean = false): AnkoContext<T> =
            AnkoContextImpl(ctx, owner, setContentView)
    }
}

class AnkoContextImpl<T>(
    override val ctx: Context,
    override val owner: T,
    private val setContentView: Boolean
) : AnkoContext<T> {
    private var root: View? = null

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        if (root != null) throw AnkoException("AnkoContext already holds a view: $root")
        root = view
        if (setContentView) (ctx as Activity).setContentView(view)
    }
}

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

fun <T : Activity> AnkoComponent<T>.setContentView(activity: T): View =
    createView(AnkoContextImpl(activity, activity, true))

/** Context of the views a ViewManager builds. */
@PublishedApi
internal fun ViewManager.ankoCtx(): Context = when (this) {
    is ViewGroup -> context
    is AnkoContext<*> -> ctx
    else -> throw AnkoException("$this is not a ViewGroup or an AnkoContext")
}

/** Runs [init] on a fresh view, then adds it to this manager (in that order, as Anko does). */
@PublishedApi
internal inline fun <T : View> ViewManager.addBuilt(view: T, init: T.() -> Unit): T {
    view.init()
    if (this is ViewGroup) addView(view) else addView(view, null)
    return view
}
