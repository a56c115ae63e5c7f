/*
 * Resets the typing checker and notifies the delegate that a contact was clicked. If a reply view
 * is showing, it drops the reply message, removes the reply layout and clears the flag, then
 * refreshes the sheet.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ReplyClearCoroutine(
    private val sheet: ConversationBottomSheet,
    private val context: Context
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        sheet.invalidateTypingChecker()
        sheet.delegate?.get()?.onContactClicked()
        if (sheet.isReplyViewShow) {
            if (sheet.mReplyMessage != null) {
                sheet.mReplyMessage = null
            }
            // Throws if the flag is set but mReplyView or its layout is null.
            sheet.removeView(sheet.mReplyView?.getLayout()!!)
            sheet.isReplyViewShow = false
        }
        sheet.refreshGeneralView()
    }
}
