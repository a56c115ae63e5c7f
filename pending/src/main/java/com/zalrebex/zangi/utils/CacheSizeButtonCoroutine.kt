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
        if (dialogView.positiveButton != null) {
            if (dialogView.selectedItems!!.contains(itemKey)) {
                dialogView.selectedItems!!.remove(itemKey)
            } else {
                dialogView.selectedItems!!.add(itemKey)
            }
            val formattedText = PhoneNumbers.formatFileSize(dialogView.selectedSize)
            val textRow = dialogView.mContext.getString(R.string.clear_cache).toUpperCase() + " (" + formattedText + ')'
            dialogView.positiveButton!!.text = textRow
        }
    }
}
