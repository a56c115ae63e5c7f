/*
 * Suspend callback that reports a hidden GIF panel to the sheet's delegate, doing nothing if
 * delegate or get() is null.
 */
package com.zalrebex.zangi.screens

import android.view.View

import kotlinx.coroutines.CoroutineScope

internal class DelegateGCallback(
    private val sheet: ConversationBottomSheet
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope, view: View?) {
        sheet.delegate?.get()?.onGifPanelHidden()
    }

}
