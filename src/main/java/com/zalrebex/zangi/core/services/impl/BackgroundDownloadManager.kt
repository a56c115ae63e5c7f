/*
 * Downloads background screens, a thumbnails archive and a settings file from storage buckets and
 * processes each result. Each public download method builds an S3DownloadTask with the remote key
 * and local paths and hands it to fetchTask. Its fetchTransferInfo prepares the local file on a
 * pool thread and posts a one-item transfer list back to the main thread. When the transfer
 * reports through onCodeWithMessage, onDownloadComplete unzips archives or reads plain files as
 * text and reports to the weakly held DownloadListener. setDelegate must register that listener
 * first, or no callback arrives.
 */
package com.zalrebex.zangi.core.services.impl

import android.os.AsyncTask
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.core.model.sticker.S3DownloadTask
import com.zalrebex.zangi.core.services.BackgroundDownloader
import com.zalrebex.zangi.core.services.DownloadListener
import com.zalrebex.zangi.core.services.ServiceState
import com.zalrebex.zangi.core.services.block.BlockCallback
import com.zalrebex.zangi.core.services.block.BlockService
import com.zalrebex.zangi.core.services.transfer.FileTransferInfo
import com.zalrebex.zangi.core.services.transfer.TransferManager
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.WeakReference

class BackgroundDownloadManager private constructor() : BackgroundDownloader, ServiceState {

    companion object {
        /**
         * Created eagerly with the companion, and the private constructor makes this the only
         * instance; getInstance always returns it.
         */
        private val INSTANCE = BackgroundDownloadManager()

        fun getInstance(): BackgroundDownloadManager {
            return INSTANCE
        }
    }

    /**
     * Held weakly, so this singleton does not keep the listener alive; once the listener is
     * collected, completion callbacks are skipped.
     */
    private var delegate: WeakReference<DownloadListener>? = null
    private val TAG = BackgroundDownloader::class.java.canonicalName
    /**
     * Shared by all three download methods; it turns each task into the transfer description that
     * the TransferManager base class works with.
     */
    private var fetchTask   = object : TransferManager<S3DownloadTask, String>() {
        // Returns the local zip path as the item's transfer key, or null for a null item.
        override fun getTransferKey(item: S3DownloadTask?): String? {
            return item?.zipFilePath
        }

        override fun fetchTransferInfo(item: S3DownloadTask?, startAfterCreate: Boolean, fetchTransferListener: BlockService.BlockListCallback) {
            // A null item returns without invoking the listener.
            item ?: return
            AsyncTask.THREAD_POOL_EXECUTOR.execute {
                val fileTransfers = ArrayList<FileTransferInfo>()
                // If storage cannot be used, the listener is still called on the main thread, with
                // an empty list.
                if (!ImageUtils.ensureDirectories()) {
                    Logger.error(BlockService.CANONICAL_NAME, "CAN NOT ACCESS STORAGE")
                    ZangiApplication.getMainHandler().post { fetchTransferListener.onBlockListLoaded(fileTransfers) }
                    return@execute
                }

                val fileForDownload = File(item.zipFilePath)
                val fileUnZip = File(item.outputUnzipFile)
                if (!fileUnZip.exists()) {
                    val directoryCreated = fileUnZip.mkdirs()
                    Logger.debug(BlockService.CANONICAL_NAME, "fetchTransferInfo isdirectorycreated = $directoryCreated")
                }
                // If the stream cannot be opened, skip closing it and go on with the transfer setup.
                run createFile@{
                    try {
                        // When the file already exists, opening a FileOutputStream without append
                        // cuts it to zero length, and closing it right away leaves an empty file
                        // at that path.
                        if (!fileForDownload.createNewFile()) {
                            val os: OutputStream
                            try {
                                os = BufferedOutputStream(FileOutputStream(fileForDownload))
                            } catch (e: Exception) {
                                Logger.error(BlockService.CANONICAL_NAME, "Exception = $e")
                                return@createFile
                            }

                            os.close()
                        }
                    } catch (e: IOException) {
                        Logger.error(BlockService.CANONICAL_NAME, "IOException = $e")
                    }
                }

                // The same File is stored on the task so onDownloadComplete can later delete or
                // read what was written.
                item.downloadingFile = fileForDownload

                val fileTransferInfo = FileTransferInfo()
                fileTransferInfo.setBucket(item.bucket)
                fileTransferInfo.setKey(item.bucket)
                fileTransferInfo.setRemotePath(item.key)
                fileTransferInfo.setFile(item.downloadingFile)
                fileTransferInfo.setUrl(item.key)
                // Bucket and remote key come from the task; overwrite stays false for every
                // transfer built here.
                fileTransferInfo.setOverwrite(false)

                fileTransfers.add(fileTransferInfo)
                // Posted to the main handler so the listener runs on the main thread, not on the
                // pool thread.
                ZangiApplication.getMainHandler().post { fetchTransferListener.onBlockListLoaded(fileTransfers) }
            }
        }
    }

    /**
     * Called only from onCodeWithMessage; the code and path that callback receives are not passed
     * on.
     */
    private fun onDownloadComplete(downloadingItem: S3DownloadTask?) {
        if (downloadingItem == null) {
            return
        }
        // The file-name suffix, compared in lowercase, picks the branch: downloadScreen and
        // downloadThumbnails are unzipped, while downloadSettings, named "settings", goes to the
        // text branch.
        if (downloadingItem.fileName.lowercase().endsWith(".zip")) {
            if (ImageUtils.unzip(downloadingItem.zipFilePath, downloadingItem.outputUnzipFile)) {
                // For downloadScreen("x"), outputUnzipFile is BACKGROUNDS_DIR + "x/" and fileName
                // is "x.zip", so this path equals zipFilePath and the downloaded archive is
                // removed once unpacked.
                val filePath = downloadingItem.outputUnzipFile + downloadingItem.fileName
                val file = File(filePath)
                if (file.exists()) {
                    val isdeleted = file.delete()
                    Logger.debug(TAG, "onDownloadComplete isdeleted = $isdeleted")
                }
                // Only the thumbnails archive reports completion; a screen archive finishes
                // without a callback.
                if (downloadingItem.fileName == "thumbnails.zip") {
                    delegate?.get()?.downloadCompeted()
                }
            } else {
                // A failed unzip removes the downloaded archive and sends no callback.
                val isdeleted = downloadingItem.downloadingFile.delete()
                Logger.debug(TAG, "onDownloadComplete isdeleted = $isdeleted")
            }
        } else {
            try {
                val fl = downloadingItem.downloadingFile
                val path = fl.absolutePath
                val fin = FileInputStream(path)
                val inputStreamReader = InputStreamReader(fin)
                val br = BufferedReader(inputStreamReader)
                var line: String? = ""
                val total = StringBuilder()
                // readLine strips line terminators, so a file with lines "a" and "b" is reported
                // as "ab".
                while (line != null) {
                    line = br.readLine()
                    if (line != null) {
                        total.append(line)
                    }
                }
                br.close()
                // Any exception while opening or reading is only logged, and versionCheckFinished
                // is not called.
                delegate?.get()?.versionCheckFinished(total.toString())
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
            }
        }
    }

    /**
     * For screenDestination "x" the archive goes to BACKGROUNDS_DIR + "x/x.zip" and unpacks into
     * BACKGROUNDS_DIR + "x/"; the remote key follows the same x/x.zip layout.
     */
    override fun downloadScreen(screenDestination: String) {
        val zipFilePath = ZangiServiceImpl.BACKGROUNDS_DIR + screenDestination + "/" + screenDestination + ".zip"
        val outputUnzipFile = ZangiServiceImpl.BACKGROUNDS_DIR + screenDestination + "/"

        val task = S3DownloadTask()
        task.bucket = "example-backgrounds"
        task.key = "android_2/$screenDestination/$screenDestination.zip"
        task.zipFilePath = zipFilePath
        task.outputUnzipFile = outputUnzipFile
        task.fileName = "$screenDestination.zip"

        // Only onCodeWithMessage reacts, whatever its code; the other callbacks do nothing, so
        // outcomes reported through them produce no listener call.
        fetchTask.blockContact(task, object : BlockCallback {
            override fun onSuccess() {
            }

            override fun onError(code: Int) {
            }

            override fun onCode(code: Int) {
            }

            override fun onCodeWithMessage(code: Int, _filePath: String) {
                onDownloadComplete(task)
            }

            override fun onCodeWithValue(code: Int, value: Long) {
            }
        })
    }

    override fun downloadThumbnails() {
        // Unpacks straight into THUMBS_DIR, and the .zip name makes onDownloadComplete unzip it
        // and then call downloadCompeted.
        val zipFilePath = ZangiServiceImpl.THUMBS_DIR + "thumbnails.zip"
        val outputUnzipFile = ZangiServiceImpl.THUMBS_DIR

        val task = S3DownloadTask()
        task.bucket = "example-backgrounds"
        task.key = "android_2/thumbnails/thumbnails.zip"
        task.zipFilePath = zipFilePath
        task.outputUnzipFile = outputUnzipFile
        task.fileName = "thumbnails.zip"

        fetchTask.blockContact(task, object : BlockCallback {
            override fun onSuccess() {
            }

            override fun onError(code: Int) {
            }

            override fun onCode(code: Int) {
            }

            override fun onCodeWithMessage(code: Int, _filePath: String) {
                onDownloadComplete(task)
            }

            override fun onCodeWithValue(code: Int, value: Long) {
            }
        })
    }

    override fun downloadSettings() {
        // This name has no .zip suffix, so the file is read as text and its contents go to
        // versionCheckFinished.
        val zipFilePath = ZangiServiceImpl.THUMBS_DIR + "settings"
        val outputUnzipFile = ZangiServiceImpl.THUMBS_DIR

        val task = S3DownloadTask()
        task.bucket = "example-backgrounds"
        task.key = "android_2/settings"
        task.zipFilePath = zipFilePath
        task.outputUnzipFile = outputUnzipFile
        task.fileName = "settings"

        fetchTask.blockContact(task, object : BlockCallback {
            override fun onSuccess() {
            }

            override fun onError(code: Int) {
            }

            override fun onCode(code: Int) {
            }

            override fun onCodeWithMessage(code: Int, _filePath: String) {
                onDownloadComplete(task)
            }

            override fun onCodeWithValue(code: Int, value: Long) {
            }
        })
    }

    /**
     * A later call replaces the previous listener; only one is held at a time.
     */
    override fun setDelegate(delegate: DownloadListener) {
        this.delegate = WeakReference(delegate)
    }

    /**
     * Both ServiceState queries return false unconditionally.
     */
    override fun isActive(): Boolean {
        return false
    }

    override fun isConnected(): Boolean {
        return false
    }
}
