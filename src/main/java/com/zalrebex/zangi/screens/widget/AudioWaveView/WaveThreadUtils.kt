@file:JvmName("WaveThreadUtils")

package com.zalrebex.zangi.screens.widget.AudioWaveView

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

val mainHandler = Handler(Looper.getMainLooper())

val executor: ExecutorService = Executors.newSingleThreadExecutor()

// Overwrites this array in place with the bytes of other wherever other has an index
fun ByteArray.overlay(other: ByteArray): ByteArray {
    // An empty receiver returns a new empty array instead of itself.
    if (isEmpty()) return byteArrayOf()
    // Length stays this array's; extra bytes in other are ignored, e.g. [1,2,3] overlay [9] gives
    // [9,2,3].
    forEachIndexed { i, _ ->
        this[i] = (if (i in other.indices) other[i] else this[i])
    }
    return this
}
