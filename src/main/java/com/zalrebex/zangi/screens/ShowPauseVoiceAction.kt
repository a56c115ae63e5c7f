/*
 * Suspend callback that shows the pause image on the sheet's play button, then passes its audio
 * wave view to the delegate's wave-start hook.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.View

import com.simusamobi.voip.R

import kotlinx.coroutines.CoroutineScope

internal class ShowPauseVoiceAction(
    private val sheet: ConversationBottomSheet,
    private val context: Context
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope, view: View?) {
        // Both playVoiceFile and audioWaveView must be set before this runs, or the !! operators
        // throw.
        sheet.playVoiceFile!!.setImageResource(R.drawable.pause_voice)
        sheet.delegate?.get()?.onAudioWaveStart(sheet.audioWaveView!!)
    }

}
