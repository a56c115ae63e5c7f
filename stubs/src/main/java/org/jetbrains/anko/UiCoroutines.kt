// Stand-in for the main-thread coroutine context behind Anko's coroutine listeners (org.jetbrains.anko;
// kotlinx-coroutines-android is not served here, so a dispatcher on the main Looper).
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Runs blocks on the main thread: directly when already on it, else posted to the main looper. */
internal object UiDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        Handler(Looper.getMainLooper()).post(block)
    }
}

/** Starts a listener's handler as a coroutine on the main thread (it runs at once when called there). */
internal fun launchUi(block: suspend CoroutineScope.() -> Unit) {
    CoroutineScope(UiDispatcher).launch(block = block)
}
