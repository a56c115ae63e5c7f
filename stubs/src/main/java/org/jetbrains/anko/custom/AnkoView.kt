// Stand-in for Anko's custom.ankoView (org.jetbrains.anko, not served by any registry here).
package org.jetbrains.anko.custom

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewManager
import org.jetbrains.anko.addBuilt
import org.jetbrains.anko.ankoCtx

/** Builds a view from [factory] (themed with [theme] unless 0), runs [init], adds it to this manager. */
inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T {
    val ctx = ankoCtx()
    return addBuilt(factory(if (theme != 0) ContextThemeWrapper(ctx, theme) else ctx), init)
}
