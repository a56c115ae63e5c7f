// Stand-in for Anko's appcompat-v7 view builders (org.jetbrains.anko.appcompat.v7, not served by any registry here).
package org.jetbrains.anko.appcompat.v7

import android.support.v7.widget.SwitchCompat
import android.view.ViewManager
import org.jetbrains.anko.addBuilt
import org.jetbrains.anko.ankoCtx

/**
 * Unlike Anko's builder, this stub takes no theme argument.
 */
inline fun ViewManager.switchCompat(init: SwitchCompat.() -> Unit): SwitchCompat =
    addBuilt(SwitchCompat(ankoCtx()), init)
