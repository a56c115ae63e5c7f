/*
 * Suspend callback that clears the sheet's edited message; the scope and view arguments go unused.
 */
package com.zalrebex.zangi.screens

import android.view.View

import kotlinx.coroutines.CoroutineScope

internal class ClearEditedMessageAction(
    private val sheet: ConversationBottomSheet
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope, view: View?) {
        sheet.editedMessage = null
    }

}
