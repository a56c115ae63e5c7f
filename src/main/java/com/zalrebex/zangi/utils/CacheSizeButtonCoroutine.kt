/*
 * Acts as a click handler for one cache-dialog row. It toggles the row's key in the dialog's
 * selected set, then relabels the positive button with the uppercased clear-cache text and the
 * formatted total selected size in parentheses.
 */
package com.zalrebex.zangi.utils

import android.view.View
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.simusamobi.voip.R
import kotlinx.coroutines.CoroutineScope

internal class CacheSizeButtonCoroutine(
    private val itemKey: String,
    private val position: Int,
    private val dialogView: CacheDialogView
) : suspend (CoroutineScope, View?) -> Unit {

    // Toggles the item's selection and shows the selected size on the clear button
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        // With no positive button, nothing changes, not even the selection.
        if (dialogView.positiveButton != null) {
            if (dialogView.getSelectedItems()!!.contains(itemKey)) {
                dialogView.getSelectedItems()!!.remove(itemKey)
            } else {
                dialogView.getSelectedItems()!!.add(itemKey)
            }
            val formattedText = PhoneNumbers.formatFileSize(dialogView.getSelectedSize())
            val textRow = dialogView.mContext.getString(R.string.clear_cache).uppercase() + " (" + formattedText + ')'
            dialogView.positiveButton!!.text = textRow
        }
    }
}
