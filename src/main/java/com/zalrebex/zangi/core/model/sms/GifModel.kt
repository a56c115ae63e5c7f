/*
 * Holds one GIF's id, timestamp, pixel size and file paths, built either from explicit values or
 * from the current row of a database Cursor, and is Serializable so it can be passed whole. Only
 * time can be changed after construction; the other properties have private setters. The companion
 * object works out where a GIF and its thumbnail sit on disk and checks whether each file already
 * exists, creating the animations directory when needed.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import java.io.File
import java.io.Serializable

class GifModel : Serializable {
    var gifId: String?= null
        private set
    var time: Long = 0
    var path: String?= null
        private set
    var thumbPath: String? = null
        private set
    var width: Int = 0
        private set
    var height: Int = 0
        private set

    constructor(gifId: String?, time: Long, width: Int, height: Int, path: String?, thumbPath: String?) {
        this.gifId = gifId
        this.time = time
        this.width = width
        this.height = height
        this.path = path
        this.thumbPath = thumbPath
    }

    /**
     * Expects the cursor to be positioned on a row whose projection includes all six gif_ columns;
     * it reads only the current row and does not move the cursor.
     */
    constructor(cursor: Cursor) {
        val indexGifId = cursor.getColumnIndex("gif_id")
        val indexGifTime = cursor.getColumnIndex("gif_time")
        val indexGifWidth = cursor.getColumnIndex("gif_width")
        val indexGifHeight = cursor.getColumnIndex("gif_height")
        val indexGifPath = cursor.getColumnIndex("gif_path")
        val indexGifThumbPath = cursor.getColumnIndex("gif_thumb_path")

        this.gifId = cursor.getString(indexGifId)
        this.time = cursor.getLong(indexGifTime)
        this.width = cursor.getInt(indexGifWidth)
        this.height = cursor.getInt(indexGifHeight)
        this.path = cursor.getString(indexGifPath)
        this.thumbPath = cursor.getString(indexGifThumbPath)
    }

    override fun toString(): String {
        return "GifModel{" +
                "id='" + gifId + '\''.toString() +
                ", time=" + time +
                ", path=" + path +
                ", thumbPath=" + thumbPath +
                ", width=" + width +
                ", height=" + height +
                '}'.toString()
    }

    companion object {

        /**
         * Computed on every access, so each call to getGifPath or isGifDownloaded creates
         * ANIMATIONS_DIR when it is missing.
         */
        private val gifDirectory: String
            get() {
                val gifDir = File(ZangiServiceImpl.ANIMATIONS_DIR)
                if (!gifDir.exists()) {
                    gifDir.mkdirs()
                    gifDir.createNewFile()
                }
                return gifDir.absolutePath
            }

        /**
         * For gifId "abc" this returns the directory's absolute path followed by "/abc.gif".
         */
        fun getGifPath(gifId: String): String {
            return gifDirectory + "/" + gifId + ".gif"
        }

        fun isGifDownloaded(gifId: String): Boolean {
            val gifImage = File(getGifPath(gifId))
            return gifImage.exists()
        }

        fun isThumbnailDownloaded(gifId: String): Boolean {
            val file = File(getThumbnailPath(gifId))
            return file.exists()
        }

        /**
         * Plain concatenation with no separator added, so for id "abc" the result is TEMP_DIR
         * directly followed by "abc.jpg".
         */
        fun getThumbnailPath(id: String): String {
            return ZangiServiceImpl.TEMP_DIR + id + ".jpg"
        }
    }
}
