/*
 * No-op result callback for the image load made when the preview closes.
 */
package com.zalrebex.zangi.mediabrowser

import com.zalrebex.zangi.callbacks.ResultCallback

internal object CloseCallback : ResultCallback {
    override fun onResult(result: Any?) {
    }
}
