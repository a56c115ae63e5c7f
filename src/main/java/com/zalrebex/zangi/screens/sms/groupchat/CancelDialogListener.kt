/*
 * Dialog click handler that cancels the AlertDialog passed to its constructor, whichever button or
 * item was clicked.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import android.support.v7.app.AlertDialog

internal class CancelDialogListener(private val alertDialog: AlertDialog) : DialogInterface.OnClickListener {

    override fun onClick(`object`: DialogInterface, i: Int) {
        alertDialog.cancel()
    }
}
