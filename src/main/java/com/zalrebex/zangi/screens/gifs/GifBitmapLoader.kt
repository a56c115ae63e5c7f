/*
 * Decodes images for the inherited ImageLoader by treating the data as a file path and decoding
 * that file with BitmapFactory.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.zalrebex.zangi.screens.image.ImageLoader

class GifBitmapLoader : ImageLoader {

    constructor(context: Context, cacheDir: Context, isAsync: Boolean) : super(cacheDir, isAsync)

    override fun decodeBitmap(data: Any): Bitmap? {
        return BitmapFactory.decodeFile(data as String)
    }
}
