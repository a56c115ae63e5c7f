/*
 * Hands the text view's current text to the dialog's delegate when invoked, keeping the dialog
 * open.
 */
package com.zalrebex.zangi.utils

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class TextSubmitCoroutineC(
    private val textView: TextView,
    private val text: String,
    private val dialogView: CacheDialogView
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        val delegate = dialogView.getDelegate()

        // Without a delegate, invoking does nothing, and no error is raised.
        if (delegate != null) {
            delegate.onTextSelected(textView.text.toString())
        }
    }
}
