/*
 * Image loader for the media pager that picks a file path from a chat message and decodes it into
 * a bitmap. Images and videos use the full file unless the message is still being sent or the file
 * is missing on disk, and then the thumbnail is used. Thumbnail types always use the thumbnail
 * path. Any exception, including a non-message argument, is logged under the pager's tag and the
 * result is null.
 */
package com.zalrebex.zangi.mediabrowser

import android.content.Context
import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.screens.image.ImageLoader
import java.io.File

class ViewPagerImageLoader(val parent: ViewPagerWithTouchListener, context: Context, cacheEnabled: Boolean, fullSize: Boolean) : ImageLoader(context, cacheEnabled, fullSize) {
    override fun loadBitmap(data: Any): Bitmap? {
        try {
            val message = data as ZangiMessage
            var path = ""
            when (message.msgType) {
                ZangiMessage.MessageType.IMAGE, ZangiMessage.MessageType.VIDEO -> {
                    Logger.d(parent.TAG, "is file")
                    // While a send is in progress only the thumbnail path is read.
                    if (message.isInSendingProcess) {
                        path = message.thumbPath
                    } else {
                        path = message.filePath
                        if (!File(path).exists()) {
                            path = message.thumbPath
                        }
                    }
                }
                ZangiMessage.MessageType.THUMB_IMAGE, ZangiMessage.MessageType.THUMB_VIDEO -> {
                    Logger.d(parent.TAG, "is thumb")
                    path = message.thumbPath
                }
                else -> {
                }
            }
            return ImageUtils.loadScaledBitmap(path, 0)
        } catch (e: Exception) {
            Logger.e(parent.TAG, e.message, e)
        }

        return null
    }

}
