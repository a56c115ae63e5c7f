/*
 * Fetches a GIF or its thumbnail into the local path GifModel derives from the id, on a two-thread
 * pool. It then reads only the image bounds and posts the result to the main thread. An existing
 * non-empty file is reused without touching the url. Otherwise a url naming an existing local file
 * is copied, and any other url is streamed. A null id fails at once on the caller's thread, and
 * every other failure reaches onFail on the main thread.
 */
package com.zalrebex.zangi.core.gif

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.zalrebex.zangi.core.model.sms.GifModel
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/** Downloads a GIF or its thumbnail to its local path (skipped when already there); callbacks run on the main thread. */
object GifFileDownloader {

    interface DownloadCallback {
        fun onSuccess(file: File?, width: Int, height: Int)
        fun onFail(reason: String?)
    }

    private val executor = Executors.newFixedThreadPool(2)
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun downloadGif(id: String?, url: String?, callback: DownloadCallback) =
        download(url, if (id == null) null else File(GifModel.getGifPath(id)), callback)

    @JvmStatic
    fun downloadThumb(id: String?, url: String?, callback: DownloadCallback) =
        download(url, if (id == null) null else File(GifModel.getThumbnailPath(id)), callback)

    private fun download(url: String?, target: File?, callback: DownloadCallback) {
        if (target == null) {
            callback.onFail("no id")
            return
        }
        executor.execute {
            try {
                // A zero-length file counts as missing, so a leftover empty file is fetched again.
                if (!target.exists() || target.length() == 0L) {
                    if (url == null) throw IllegalArgumentException("no url")
                    target.parentFile?.mkdirs()
                    // The url is first tried as a file path and is opened as a network URL only
                    // when no such file exists.
                    val src = File(url)
                    try {
                        if (src.exists()) src.copyTo(target, true)
                        else URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                    } catch (e: Exception) {
                        // Deleting the partial file keeps the exists/length check above from
                        // treating it as finished on the next call.
                        target.delete()
                        throw e
                    }
                }
                val opts = BitmapFactory.Options()
                opts.inJustDecodeBounds = true
                // With inJustDecodeBounds no bitmap is allocated and only outWidth and outHeight
                // are filled; an undecodable file leaves them at -1, which maxOf turns into 0.
                BitmapFactory.decodeFile(target.absolutePath, opts)
                mainHandler.post { callback.onSuccess(target, maxOf(opts.outWidth, 0), maxOf(opts.outHeight, 0)) }
            } catch (e: Exception) {
                mainHandler.post { callback.onFail(e.toString()) }
            }
        }
    }
}
