/*
 * Singleton thread factory that wraps each runnable in a new thread at maximum priority; no name
 * or daemon flag is set here.
 */
package com.zalrebex.zangi.items

import java.util.concurrent.ThreadFactory

internal object PriorityThreadFactory : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        val thread = Thread(runnable)
        thread.priority = Thread.MAX_PRIORITY
        return thread
    }
}
