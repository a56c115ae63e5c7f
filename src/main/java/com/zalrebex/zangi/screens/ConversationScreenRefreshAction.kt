/*
 * Adapts a suspend (CoroutineScope, View?) handler into a call to the screen delegate's
 * extra-action callback.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.View
import kotlinx.coroutines.CoroutineScope

internal class ConversationScreenRefreshAction(private val screen: ConversationScreen, private val context: Context) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        // The !! makes a null delegate throw rather than drop the action.
        screen.delegate!!.onExtraAction()
    }
}
