/*
 * Loads avatar bitmaps into ImageViews using a memory LRU cache measured in kilobytes and a 20 MB
 * disk LRU cache. loadAvatarInto cleans the user id and shows a memory hit at once. On a miss it
 * shows the placeholder and runs an AvatarLoadTask on a shared thread pool. The task tries the
 * disk cache, then a saved profile or group picture, the device contact photo, rendered initials
 * and finally the decoded placeholder. It then applies the transform, stores the result in both
 * caches and hands it to the main thread. pendingTasks keeps the latest task per view, and only
 * that task may set the view's image.
 */
package com.zalrebex.zangi.utils

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.provider.ContactsContract
import android.support.v4.util.LruCache
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ImageView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.GroupInfo
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import com.zalrebex.zangi.core.util.ContactsHelper
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.screens.image.ContactAvatarLoader
import com.zalrebex.zangi.screens.image.InitialsAvatarRenderer
import com.jakewharton.disklrucache.DiskLruCache
import org.jsoup.helper.StringUtil
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ImageLoader {

    /**
     * Heap limit in KB; the memory cache gets a sixth of it, so a 256 MB heap (262144 KB) gives
     * 43690 KB.
     */
    private val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024).toInt()
    private val cacheSizeKb = maxMemoryKb / 6

    /**
     * Guards disk reads and the check-then-write in storeBitmapInternal, so two tasks for one key
     * cannot both write an entry.
     */
    private val lock = Any()

    private var diskCache: DiskLruCache
    private val memoryCache: LruCache<String, Bitmap>
    private val executor: ThreadPoolExecutor

    private val COMPRESS_FORMAT = Bitmap.CompressFormat.PNG

    /**
     * Weak keys let collected views drop out; the value is the latest task started for that view,
     * which showResult compares against.
     */
    private val pendingTasks = WeakHashMap<ImageView, AvatarLoadTask>()

    init {
        val cacheDir = cacheDirectory
        // App version 1, one value per entry, at most 20 * 1024 * 1024 = 20971520 bytes on disk.
        diskCache = DiskLruCache.open(cacheDir, 1, 1, (20 * 1024 * 1024).toLong())

        // One-time wipe gated by a stored flag that defaults to true, so it also runs on the first
        // start; the flag is cleared before flushing.
        if (needsCacheClear()) {
            setNeedsCacheClear(false)
            flushDiskCache()
        }
        // delete() closes the cache, so it has to be opened again
        diskCache = DiskLruCache.open(cacheDir, 1, 1, (20 * 1024 * 1024).toLong())

        // Capacity and sizeOf both use kilobytes, so the limit above applies to real bitmap
        // memory.
        memoryCache = object : LruCache<String, Bitmap>(cacheSizeKb) {
            override fun sizeOf(key: String, value: Bitmap): Int {
                // A 96x96 ARGB_8888 bitmap is 36864 bytes, counted as 36; integer division counts
                // anything under 1024 bytes as 0.
                return value.byteCount / 1024
            }
        }

        // At least 10; an 8-core device gives max(10, 15) = 15.
        val threads = Math.max(10, Runtime.getRuntime().availableProcessors() * 2 - 1)
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the 10
        // core ones only when the queue refuses a task, so extra tasks wait in the queue.
        executor = ThreadPoolExecutor(
            10,
            threads,
            500,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue<Runnable>(),
            ThreadFactory { runnable -> Thread(runnable) }
        )
    }

    /**
     * Lazy, so ContactAvatarLoader is asked for the tile size only when a contact photo or
     * initials tile is first built.
     */
    private val TILE_SIZE: Int by lazy { ContactAvatarLoader.getTileSize() }

    private fun needsCacheClear(): Boolean {
        return ZangiEngine.getInstance().configurationService.getBoolean("is_to_cleare_4.5.4.2", true)
    }

    private fun setNeedsCacheClear(b: Boolean) {
        ZangiEngine.getInstance().configurationService.putBooleanAndCommit("is_to_cleare_4.5.4.2", b, true)
    }

    /**
     * DiskLruCache.delete closes the cache and removes its files, so diskCache must be reopened
     * before further use, as init does.
     */
    fun flushDiskCache() {
        diskCache.delete()
    }

    /**
     * Same as loadAvatarInto with an identity transform.
     */
    fun loadAvatar(context: Context?, imageView: ImageView?, userId: String?, name: String?, isGroup: Boolean, defaultAvatarId: Int,
                   callback: ((Bitmap?) -> Void?)? = null) {
        loadAvatarInto(
            context,
            imageView,
            userId,
            name,
            isGroup,
            defaultAvatarId,
            { bitmap -> bitmap },
            callback)
    }

    fun loadAvatarInto(context: Context?, imageView: ImageView?, userId: String?, name: String?,
                       isGroup: Boolean, defaultAvatarId: Int, transform: ((Bitmap?) -> Bitmap?)?,
                       callback: ((Bitmap?) -> Void?)?) {
        // A null view does nothing, and the callback is not invoked.
        if (imageView == null) return
        // Dropping the view's entry means an older task still running for this view no longer
        // counts as current and will not overwrite what is set below.
        pendingTasks.remove(imageView)

        try {
            // A missing id gets the callback with null, then the placeholder.
            if (userId == null || userId.isEmpty()) {
                callback?.invoke(null)
                imageView.setImageResource(defaultAvatarId)
                return
            }
            // Keeps only lowercase letters, digits and hyphens: "+374 55-12" becomes "37455-12",
            // and "Ab1" becomes "b1".
            val productId = userId.replace("[^0-9a-z-]*".toRegex(), "")
            if (productId.isNotEmpty()) {
                var bitmap: Bitmap? = null
                // Ids of 30 or more characters never use the memory or disk cache here or in the
                // task; they are always resolved again.
                if (productId.length < 30) {
                    bitmap = getFromMemory(productId)
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                    callback?.invoke(bitmap)
                } else {
                    // The placeholder stays visible until the task's result replaces it.
                    imageView.setImageResource(defaultAvatarId)
                    val task = AvatarLoadTask()
                    // Registered before execution, so showResult finds this task as the current
                    // one for the view.
                    pendingTasks[imageView] = task
                    // Arguments travel as a positional Any? array; their order must match the
                    // indices read in decodeAvatar, 0 through 7.
                    task.executeOnExecutor(
                        executor,
                        context,
                        imageView,
                        productId, name,
                        isGroup, defaultAvatarId,
                        transform,
                        callback
                    )
                }
            } else {
                callback?.invoke(null)
                imageView.setImageResource(defaultAvatarId)
            }
        } catch (e: Exception) {
            // Any failure above falls back to the callback with null and the placeholder.
            callback?.invoke(null)
            imageView.setImageResource(defaultAvatarId)
        }

    }

    /**
     * The key is cleaned the same way as in loadAvatarInto, so a raw id such as "+37455" removes
     * the "37455" entries.
     */
    fun evict(key: String) {
        try {
            memoryCache.remove(key.replace("[^0-9a-z-]*".toRegex(), ""))
            diskCache.remove(key.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Puts only when absent, so the first bitmap cached under a key is kept.
     */
    private fun putMemoryCache(key: String, bitmap: Bitmap) {
        if (getFromMemory(key) == null) {
            try {
                memoryCache.put(key, bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Writes to memory and to disk only if each lacks the key; the disk check and write share one
     * lock hold.
     */
    private fun storeBitmapInternal(key: String, bitmap: Bitmap) {
        if (getFromMemory(key.replace("[^0-9a-z-]*".toRegex(), "")) == null) {
            try {
                memoryCache.put(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        synchronized(lock) {
            if (!containsDisk(key.replace("[^0-9a-z-]*".toRegex(), ""))) {
                writeDiskBitmap(key.replace("[^0-9a-z-]*".toRegex(), ""), bitmap)
            }
        }
    }

    /**
     * Exceptions are treated as a cache miss and return null.
     */
    private fun getFromMemory(productId: String): Bitmap? {
        var res: Bitmap? = null
        try {
            res = memoryCache.get(productId.replace("[^0-9a-z-]*".toRegex(), ""))
        } catch (e: Exception) {
        }

        return res
    }

    /**
     * Returns null for a missing entry or a failed decode. The snapshot is closed in finally, also
     * on the early return, and the key is used as given, without cleaning.
     */
    private fun readDiskBitmap(productId: String): Bitmap? {
        var b: Bitmap? = null
        synchronized(lock) {
            var snapshot: DiskLruCache.Snapshot? = null
            try {
                snapshot = diskCache.get(productId)
                if (snapshot == null) {
                    return null
                }
                val source = snapshot.getInputStream(0)
                if (source != null) {
                    b = BitmapFactory.decodeStream(BufferedInputStream(source, 8 * 1024))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (snapshot != null) {
                    snapshot.close()
                }
            }
        }
        return b
    }

    /**
     * edit returns null while the entry is already being edited, and the write is skipped. On
     * success the journal is flushed and the edit committed; otherwise it is aborted.
     */
    private fun writeDiskBitmap(productId: String, bitmap: Bitmap) {
        var editor: DiskLruCache.Editor? = null
        try {
            editor = diskCache.edit(productId.replace("[^0-9a-z-]*".toRegex(), ""))
            if (editor == null) {
                return
            }
            if (this.compressTo(bitmap, editor)) {
                diskCache.flush()
                editor.commit()
            } else {
                editor.abort()
            }
        } catch (e: Exception) {
            try {
                editor?.abort()
            } catch (ignored: Exception) {
            }

        }

    }

    /**
     * Opens and closes a snapshot only to test for existence; any exception reads as absent. It
     * takes no lock itself.
     */
    private fun containsDisk(productId: String): Boolean {
        var exist = false
        try {
            val snapshot = diskCache.get(productId)
            if (snapshot != null) {
                exist = true
                snapshot.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return exist
    }

    /**
     * Bitmap.compress ignores quality for lossless PNG. The stream is closed even if compress
     * throws, and writeDiskBitmap then aborts the edit.
     */
    @Throws(IOException::class, FileNotFoundException::class)
    private fun compressTo(bitmap: Bitmap, editor: DiskLruCache.Editor): Boolean {
        val os = BufferedOutputStream(editor.newOutputStream(0), 8 * 1024)
        try {
            return bitmap.compress(COMPRESS_FORMAT, 100, os)
        } finally {
            os.close()
        }
    }

    /**
     * Uses the app cache directory from the main context when there is one, else the fixed
     * CACHE_DIR path.
     */
    private val cacheDirectory: File
        get() {
            var cacheDirectory: File
            if (NotificationEngine.getInstance().mainContext != null && NotificationEngine.getInstance().mainContext.cacheDir != null) {
                cacheDirectory = NotificationEngine.getInstance().mainContext.cacheDir
            } else {
                cacheDirectory = File(ZangiServiceImpl.CACHE_DIR)
            }
            return cacheDirectory
        }

    /**
     * doInBackground runs on the pool thread and onPostExecute on the main thread, so views are
     * touched only in showResult.
     */
    class AvatarLoadTask : AsyncTask<Any?, Void?, Pair<Bitmap?, ImageView>?>() {

        public override fun doInBackground(vararg args: Any?): Pair<Bitmap?, ImageView> {
            return decodeAvatar(*args)
        }

        override fun onPostExecute(result: Pair<Bitmap?, ImageView>?) {
            // decodeAvatar always returns a Pair.
            showResult(result!!)
        }


        /**
         * The disk path skips the transform, because bitmaps are cached after transforming. A
         * later load with another transform therefore gets the earlier result. The callback runs
         * on the worker thread here.
         */
        protected fun decodeAvatar(vararg params: Any?): Pair<Bitmap?, ImageView> {
            val context = params[0] as Context
            val imageView = params[1] as ImageView
            val productId = params[2] as String
            val name = params[3] as String?
            val isGroup = params[4] as Boolean
            val placeholderResId = (params[5] as Int).toInt()
            var transform: ((Bitmap?) -> Bitmap?)? = null
            // A failed cast is logged and leaves the function null, so that step is skipped.
            try {
                transform = params[6] as ((Bitmap?) -> Bitmap?)?
            } catch (e: Exception) {
                Log.d(TAG, "exception = " + e.message)
            }

            var callback: ((Bitmap?) -> Void?)? = null
            try {
                callback = params[7] as ((Bitmap?) -> Void?)?
            } catch (e: Exception) {
                Log.d(TAG, "exception = " + e.message)
            }

            // containsDisk and readDiskBitmap take the lock separately, so the entry can change
            // between them; a null read falls through to a full resolve.
            if (productId.length < 30 && containsDisk(productId)) {
                val b = readDiskBitmap(productId)

                if (b != null) {
                    putMemoryCache(productId, b)
                    callback?.invoke(b)
                    Log.d("TAG", "getBitmapFromDiskCache")
                    return Pair(b, imageView)
                }
            }
            var avatar: Bitmap? = resolveAvatar(context, productId, name, isGroup)

            if (avatar == null) {
                // The placeholder is decoded to a bitmap, so it is also transformed and cached
                // under this id until evict removes it.
                avatar = BitmapFactory.decodeStream(context.resources.openRawResource(placeholderResId))
            }
            if (avatar != null && transform != null) {
                // A null from the transform keeps the untransformed bitmap.
                val out = transform(avatar)
                if (out != null) {
                    avatar = out
                }
            }
            if (avatar != null) {
                if (productId.length < 30) {
                    storeBitmapInternal(productId, avatar)
                }
            }
            callback?.invoke(avatar)
            return Pair(avatar, imageView)
        }

        protected fun showResult(result: Pair<Bitmap?, ImageView>) {
            super.onPostExecute(result)
            // Results of tasks superseded by a later load, or by a memory hit, for the same view
            // are dropped.
            if (pendingTasks[result.second] !== this) return
            pendingTasks.remove(result.second)
            if (result.first != null) {
                result.second.setImageBitmap(result.first)
            }
        }

        /**
         * Tries the saved picture first. For groups it then only takes the name and id from the
         * conversation. For contacts it tries their saved picture, then the device photo, then a
         * name. The last step draws initials when the name is not just a number.
         */
        private fun resolveAvatar(context: Context, productId: String?, name: String?, isGroup: Boolean): Bitmap? {
            var name = name
            val dir = if (isGroup) ZangiServiceImpl.GROUP_CHAT_DIR else ZangiServiceImpl.PROFILE_PICTURE_DIR

            // For "37455" the path is dir + "37455/avatar.png".
            var avatar: Bitmap? = BitmapFactory.decodeFile(dir + productId + "/avatar.png", BitmapFactory.Options())
            if (avatar != null) {
                avatar = ImageUtils.rotateBitmap(avatar!!, ImageUtils.getExifOrientation(dir))
            } else {
                var contactId: Long = -1
                if (isGroup) {
                    val conversation = NotificationEngine.getInstance().storageService.getConversationByJid(productId)
                    val groupInfo: GroupInfo? = conversation?.groupInfo
                    if (conversation != null && groupInfo != null) {
                        // A name from the caller wins over the group name unless it is empty.
                        name = if (TextUtils.isEmpty(name)) groupInfo.name else name
                        contactId = conversation!!.id
                    }
                } else {
                    // The phone lookup adds a plus sign, so "37455" is looked up as "+37455".
                    contactId = ContactsHelper.getContactIdByPhoneNumber(context.contentResolver, "+$productId")

                    var contact: ZangiContact? = null
                    var parsedNumber: Long = 0
                    if (contactId > 0) {
                        contact = NotificationEngine.getInstance().contactService.findContactById(contactId)
                        if (contact != null && !TextUtils.isEmpty(contact.ppUriSuffix)) {
                            avatar = BitmapFactory.decodeFile(dir + contact.ppUriSuffix + "/avatar.png", BitmapFactory.Options())
                        }

                        if (avatar == null) {
                            avatar = loadContactPhoto(context, contactId, TILE_SIZE)
                        }
                    }
                    // A name is worked out only when there is no image and the caller gave none.
                    if (avatar == null && TextUtils.isEmpty(name)) {
                        if (contactId > 0 && contact != null) {
                            name = contact.getDisplayNameWithoutNumber()
                        } else {
                            if (productId == null) {
                                name = ""
                            } else {
                                var number = ""
                                try {
                                    // Keeps digits only: "a1-2" gives "12".
                                    number = productId.replace("[^0-9]*".toRegex(), "")
                                } catch (ignored: Exception) {
                                }

                                if (!number.equals("")) {
                                    try {
                                        // Parse failures leave 0; "12345678901234567890" exceeds
                                        // Long's range and yields 0.
                                        parsedNumber = java.lang.Long.parseLong(number)

                                    } catch (ignored: Exception) {
                                    }

                                    val profile = NotificationEngine.getInstance().profileService.getProfileByNumber(productId)
                                    if (profile != null) {
                                        name = if (TextUtils.isEmpty(profile.firstName)) "" else profile.firstName
                                        if (!TextUtils.isEmpty(profile.lastName)) {
                                            name = name + " " + profile.lastName
                                        }
                                    } else {
                                        name = ""
                                    }
                                    // The parsed number replaces contactId and goes to the
                                    // initials renderer.
                                    contactId = parsedNumber
                                } else {
                                    name = ""
                                }
                            }
                        }
                    }
                }
                if (avatar == null) {

                    if (!TextUtils.isEmpty(name)) {
                        // A plus sign and spaces are removed to test whether the name is only a
                        // number. "+374 55" becomes "37455", which is numeric, so no initials are
                        // drawn and avatar stays null.
                        val name1 = name!!.replace("+", "").replace(" ", "")
                        val isNumber = StringUtil.isNumeric(name1)

                        if (!isNumber) {
                            var character = ""
                            var nameArray: Array<String>? = null
                            if (name != null) {
                                // Initials come from the first two words: "anna maria lee" gives
                                // "AM". A double space leaves an empty second word, so "anna  lee"
                                // gives only "A".
                                nameArray = name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            }
                            if (nameArray != null && nameArray.size > 0 && !TextUtils.isEmpty(nameArray[0])) {
                                character = "" + nameArray[0][0]
                            }
                            if (nameArray != null && nameArray.size > 1 && !TextUtils.isEmpty(nameArray[1])) {
                                character += nameArray[1][0]
                            }
                            val asyncEngine = InitialsAvatarRenderer(context, true)

                            character = character.uppercase()

                            avatar = asyncEngine.renderAvatar(character, contactId, TILE_SIZE)
                        }
                    }
                }
            }

            return avatar
        }


        private fun loadContactPhoto(context: Context, photoId: Long, size: Int): Bitmap? {
            var photo: Bitmap? = null

            try {
                // Builds the contact URI from the id and asks for the high-resolution photo. Any
                // exception returns null.
                val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId)
                val input = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, contactUri, true)
                if (input != null) {
                    val bitmapOptions = BitmapFactory.Options()
                    // Decodes at the default density, 160 dpi.
                    bitmapOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                    bitmapOptions.outWidth = size
                    bitmapOptions.outHeight = bitmapOptions.outWidth
                    photo = BitmapFactory.decodeStream(input, null, bitmapOptions)
                    input.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return photo
        }
    }

    /**
     * Tag for the cast-failure logs in decodeAvatar.
     */
    private val TAG = "EsyLoader"
}
