/*
 * Suspend function object that stores only the switch's checked flag in the engine settings,
 * ignoring scope and button.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.widget.CompoundButton

import com.zalrebex.zangi.ZangiEngine

import kotlinx.coroutines.CoroutineScope

internal class AutoSaveToggleCoroutine : suspend (CoroutineScope, CompoundButton?, Boolean) -> Unit {

    // Persists the new state of the auto-save switch
    override suspend fun invoke(scope: CoroutineScope, button: CompoundButton?, checked: Boolean) {
        // Readers of this setting must use this exact key string.
        ZangiEngine.getInstance().settings.putBoolean("AUSTOSAVE_SETTINGS", checked)
    }
}
