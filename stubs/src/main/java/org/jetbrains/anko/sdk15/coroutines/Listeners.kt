// Stand-in for Anko's sdk15 coroutine listeners (org.jetbrains.anko, not served by any registry here).
package org.jetbrains.anko.sdk15.coroutines

import android.view.View
import android.widget.CompoundButton
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.launchUi

/**
 * Unlike Anko, this stub takes no coroutine context argument.
 */
fun View.onClick(handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> launchUi { handler(this, v) } }
}

fun CompoundButton.onCheckedChange(handler: suspend CoroutineScope.(buttonView: CompoundButton?, isChecked: Boolean) -> Unit) {
    setOnCheckedChangeListener { button, checked -> launchUi { handler(this, button, checked) } }
}
