/*
 * Runnable that focuses a view, moves an EditText's cursor to the end of its text, and asks the
 * call activity's input method manager to show the soft keyboard.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class ShowKeyboardRunnable(private val view: View) : Runnable {
    
    override fun run() {
        // With no stored reference, nothing is changed. If the reference holds no activity, focus
        // and selection are applied but no keyboard is shown.
        if (ConversationManager.callActivityRef == null) {
            return
        }
        
        view.requestFocus()
        if (view is EditText) {
            val editText = view as EditText
            editText.setSelection(editText.text.length)
        }
        
        val activity = ConversationManager.callActivityRef?.get() ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
