/*
 * Refreshes the sheet's general view only when a reply view exists. After that it tells the
 * delegate, if reachable, that the attach control was clicked.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ReplyRefreshCoroutine(
    private val sheet: ConversationBottomSheet,
    private val context: Context
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        if (sheet.mReplyView != null) {
            sheet.refreshGeneralView()
        }
        sheet.delegate?.get()?.onAttachClicked()
    }
}
