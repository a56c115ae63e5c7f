// Stand-in for Anko's recyclerview-v7 view builder (org.jetbrains.anko.recyclerview.v7, not served by any registry here).
package org.jetbrains.anko.recyclerview.v7

import android.support.v7.widget.RecyclerView
import android.view.ViewManager
import org.jetbrains.anko.addBuilt
import org.jetbrains.anko.ankoCtx

/**
 * Unlike Anko's builder, this stub takes no theme argument.
 */
inline fun ViewManager.recyclerView(init: RecyclerView.() -> Unit): RecyclerView =
    addBuilt(RecyclerView(ankoCtx()), init)
