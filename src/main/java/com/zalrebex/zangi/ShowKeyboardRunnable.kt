/*
 * Focuses a view, puts an EditText's cursor after its text, and asks the input method to show the
 * soft keyboard.
 */
package com.zalrebex.zangi

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

class ShowKeyboardRunnable(private val view: View, private val manager: InputMethodManager) : Runnable {
    override fun run() {
        view.requestFocus()
        if (view is EditText) {
            view.setSelection(view.text.length)
        }
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
