/*
 * Resolves a GIF id to a local file path and reports it to a weakly held listener. put first looks
 * for <id>.gif in the animations directory; otherwise it looks the id up through
 * GifSearchRepository, downloads the GIF and reports the resulting path, or null on failure,
 * passing the caller's data back unchanged.
 */
package com.zalrebex.zangi.core.gif

import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import java.io.File
import java.lang.ref.WeakReference

class GifImageLoader : PropertyStore {

    /**
     * Held weakly so this loader does not keep the listener alive; once it is collected, every
     * notification is dropped.
     */
    var delegate: WeakReference<PropertyListener>? = null
        private set
    private val repository = GifSearchRepository()

    override fun put(id: String, data: Any?) {
        val fullyQualifiedName = "${File(ZangiServiceImpl.ANIMATIONS_DIR).absolutePath}/${id}.gif"
        val file = File(fullyQualifiedName)
        // Already downloaded: report the cached file right away
        if (file.exists()) {
            delegate?.get()?.onPropertyChanged(fullyQualifiedName, data)
        } else {
            repository.getGif(id) { giphyResult ->
                GifFileDownloader.downloadGif(id, giphyResult?.urlGif, object: GifFileDownloader.DownloadCallback{
                    override fun onSuccess(file: File?, width: Int, height: Int) {
                        delegate?.get()?.onPropertyChanged(file?.path, data)
                    }

                    override fun onFail(error: String?) {
                        delegate?.get()?.onPropertyChanged(null, data)
                    }
                })
            }
        }
    }

    override fun setListener(delegate: PropertyListener) {
        this@GifImageLoader.delegate = WeakReference(delegate)
    }
}
