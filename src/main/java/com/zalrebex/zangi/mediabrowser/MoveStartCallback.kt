/*
 * No-op result callback for the image load started when a vertical drag begins.
 */
package com.zalrebex.zangi.mediabrowser

import com.zalrebex.zangi.callbacks.ResultCallback

internal object MoveStartCallback : ResultCallback {
    override fun onResult(result: Any?) {
    }
}
