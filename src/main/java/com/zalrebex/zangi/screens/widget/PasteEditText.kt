/*
 * EditText that notifies an optional listener, set through EditTextPasteListenerHelper, after a
 * paste from its text context menu.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.widget.EditText

class PasteEditText : EditText {

    interface OnPasteListener {
        fun onPasted()
    }

    private var mOnCutCopyPasteListener: OnPasteListener? = null

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun EditTextPasteListenerHelper(listener: OnPasteListener) {
        mOnCutCopyPasteListener = listener
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // Runs the default action first, so the pasted text is already inserted when the listener
        // fires.
        val consumed = super.onTextContextMenuItem(id)
        when (id) {
            android.R.id.paste -> onPaste()
        }
        return consumed
    }

    /**
     * Notifies the paste listener, if one is set.
     */
    fun onPaste() {
        if (mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onPasted()
        }
    }

    constructor(context: Context) : super(context) {}
}
