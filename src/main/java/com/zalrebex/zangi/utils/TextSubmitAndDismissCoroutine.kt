/*
 * Sends the text view's current contents to the dialog's delegate and then dismisses the current
 * alert dialog.
 */
package com.zalrebex.zangi.utils

import android.view.View
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class TextSubmitAndDismissCoroutine(
    private val textView: TextView,
    private val text: String,
    private val dialogRef: AtomicReference<String?>,
    private val dialogView: CacheDialogView
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        val delegate = dialogView.getDelegate()
        // The non-null assertion makes a missing delegate throw, so the dismissal below never runs
        // in that case.
        delegate!!.onTextSelected(textView.text.toString())
        AlertDialogHelper.dismissCurrentDialog()
    }
}
