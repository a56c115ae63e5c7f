/*
 * Holds process-wide references to the messaging, database and preferences services and an
 * application context, each set by an init overload, and builds outgoing GIF and contact messages
 * from them. Saving or sending a GIF first downloads the full file and then the thumbnail. Only
 * the nested thumbnail callback builds the message or the stored GifModel, so that work runs after
 * both downloads. Saving, sending with the constructor flag set, and markGifSaved post a Flag with
 * value true on the default EventBus. Most uses of the nullable fields are safe calls that skip
 * work when a service is unset, but ensureLocalDatabase and requireIdentityUsername use !! and
 * need their init call first.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.database2.GifDao
import com.zalrebex.zangi.core.gif.Flag
import com.zalrebex.zangi.core.gif.GifFileDownloader
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.sms.GifModel
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.core.services.DatabaseService
import com.zalrebex.zangi.core.services.MessageService
import com.zalrebex.zangi.core.services.PreferencesService
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.fasterxml.jackson.databind.ObjectMapper
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * Has no instance state; every member lives in the companion, reached as ServiceHub.x or through
 * the ServiceAccessor name.
 */
class ServiceHub {

    companion object ServiceAccessor {

        /**
         * Null until init(MessageService) runs; every use is a safe call, so message callbacks are
         * skipped without it.
         */
        var messageService: MessageService? = null

        /**
         * Set by init(DatabaseService); markGifSaved returns early when it is null, and the save
         * and update calls are skipped silently.
         */
        var gifRepository: DatabaseService? = null

        /**
         * Read for the identity username; identityUsername tolerates null here,
         * requireIdentityUsername throws.
         */
        var configurationService: PreferencesService? = null

        /**
         * Must be set before the first ensureLocalDatabase call, which dereferences it with !!.
         */
        var appContext: Context? = null

        /**
         * Created on first use by ensureLocalDatabase and reused afterwards.
         */
        var localDatabase: GifDao? = null

        // ---- Helper functions ----

        fun ensureLocalDatabase(): GifDao {
            // Builds the GifDao only once; throws NullPointerException if init(Context) has not
            // run.
            if (localDatabase == null) {
                localDatabase = GifDao(appContext!!)
            }
            return localDatabase!!
        }

        /**
         * Yields null when no PreferencesService is set.
         */
        fun identityUsername(): String? =
            configurationService?.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")

        /**
         * Throws when configurationService is unset, and passes null as the second argument where
         * identityUsername passes an empty string.
         */
        private fun requireIdentityUsername(): String =
            configurationService!!.getString(
                "IDENTITY_USERNAME.com.beint.zangi.core.c.b",
                null
            )

        /**
         * The thumbnail is deleted whenever ImageUtils finds one; the original only when
         * deleteOriginal is true. Each file is looked up again right before it is deleted.
         */
        fun deleteGifFiles(gifId: String, deleteOriginal: Boolean) {
            if (ImageUtils.getThumbFile(gifId) != null) {
                ImageUtils.getThumbFile(gifId)!!.delete()
            }
            if (ImageUtils.getOriginalFile(gifId) != null && deleteOriginal) {
                ImageUtils.getOriginalFile(gifId)!!.delete()
            }
        }

        fun createGifMessage(
            jid: String, isGroup: Boolean, isPersonal: Boolean,
            msgId: String?, time: Long?, fileRemotePath: String?,
            aspectRatio: Int, extra: String?, ext: String?
        ): ZangiMessage {

            val message = ZangiMessage()
            message.msgId = msgId
            // A null msgId falls back to "msgId" followed by time, so time 1234 yields "msgId1234"
            // and a null time yields "msgIdnull".
            if (message.msgId == null) message.msgId = "msgId$time"

            message.to = jid
            message.chat = jid
            // May be null when no PreferencesService is set.
            message.from = identityUsername()
            message.isIncoming = false
            message.isGroup = isGroup
            message.setMsgTypeByInt(1)

            message.fileRemotePath = fileRemotePath
            message.time = time
            message.aspectRatio = aspectRatio
            message.ext = ext
            message.extra = extra
            message.isPersonal = isPersonal

            return message
        }

        // ---- GIF EVENT FUNCTIONS ----

        fun saveGifToHistory(giphyResult: GiphyResult) {
            // Taken before the download starts and later stored as the GifModel's time.
            val time = System.currentTimeMillis()

            GifFileDownloader.downloadGif(
                giphyResult.id,
                giphyResult.urlGif,
                GifSaveCallback(giphyResult, time)
            )
        }

        /**
         * The id is fixed here as "msgId" plus this call's time. addToUiConversation becomes
         * GifSendCallback's isPersonal parameter, which decides whether an existing GIF entry is
         * refreshed and whether the Flag is posted.
         */
        fun sendGifMessage(
            giphyResult: GiphyResult, jid: String, isGroup: Boolean,
            addToUiConversation: Boolean
        ) {
            val time = System.currentTimeMillis()

            GifFileDownloader.downloadGif(
                giphyResult.id,
                giphyResult.urlGif,
                GifSendCallback(
                    giphyResult,
                    jid,
                    isGroup,
                    "msgId$time",
                    time,
                    addToUiConversation
                )
            )
        }

        /**
         * Files are deleted, original included, only when findMessage returns null for the GIF id.
         * deleteMessagesForNumber then runs with that id either way, and the Flag is posted.
         */
        fun markGifSaved(giphyResult: GiphyResult) {

            if (gifRepository == null) return

            if (gifRepository?.findMessage(giphyResult.id) == null) {
                // The !! throws if the GiphyResult has no id.
                deleteGifFiles(giphyResult.id!!, true)
            }

            val flag = Flag()
            gifRepository?.deleteMessagesForNumber(giphyResult.id)
            flag.value = true

            EventBus.getDefault().post(flag)
        }

        /**
         * The message is personal when jid equals the user's own identity. The identity is read
         * twice through requireIdentityUsername, so this throws without a PreferencesService.
         */
        fun createContactMessage(
            jid: String, msg: ZangiMessage?, contactInfoList: MutableList<ContactMessageInfo>?,
            contactName: String?, isGroup: Boolean
        ): ZangiMessage {

            val message = ZangiMessage()
            message.to = jid
            message.chat = jid
            message.from = requireIdentityUsername()

            message.setMsgTypeByInt(25)
            message.isPersonal = jid == requireIdentityUsername()
            message.isIncoming = false
            val time = System.currentTimeMillis()
            message.time = time
            // Id and time share one clock reading, so the id is "msgId" plus message.time.
            message.msgId = "msgId" + time.toString()
            message.isGroup = isGroup

            // Without a source message, the text is contactName (empty when null) and msgInfo is
            // the contact list serialized to JSON by Jackson, or an empty string when the list is
            // null. Otherwise text and info are copied from msg.
            if (msg == null) {
                message.msg = contactName ?: ""
                if (contactInfoList != null) {
                    message.msgInfo = ObjectMapper().writeValueAsString(contactInfoList)
                } else {
                    message.setMsgInfo("")
                }
            } else {
                message.msg = msg.msg
                message.setMsgInfo(msg.msgInfo)
            }

            // Same messageService call order as the GIF send path; getMessageType is skipped for
            // personal messages.
            messageService?.onMessageRead(message)
            if (!message.isPersonal()) {
                messageService?.getMessageType(message)
            }
            messageService?.onMessageFailed(message)

            return message
        }

        // ---- Download callbacks ----

        class GifSaveCallback(
            private val giphyResult: GiphyResult,
            private val time: Long
        ) : GifFileDownloader.DownloadCallback {

            /**
             * A null file ends the flow with nothing saved. Otherwise the GIF's path is kept and
             * the thumbnail download starts; its nested callback does the save.
             */
            override fun onSuccess(file: File?, width: Int, height: Int) {

                if (file == null) return

                val fullpath = file.absolutePath
                GifFileDownloader.downloadThumb(
                    giphyResult.id,
                    giphyResult.urlThumb,
                    object : GifFileDownloader.DownloadCallback {

                        override fun onSuccess(file: File?, width: Int, height: Int) {

                            // A non-zero real size from GiphyResult wins over the thumbnail
                            // callback's own width and height. For example, realWidth 0 and
                            // thumbnail width 200 gives 200.
                            val gifWidth =
                                if (giphyResult.realWidth.toInt() != 0) giphyResult.realWidth.toInt() else width
                            val gifHeight =
                                if (giphyResult.realHeight.toInt() != 0) giphyResult.realHeight.toInt() else height

                            // An existing entry keeps its stored size and paths and only gets the
                            // new time.
                            var gif: GifModel? = ensureLocalDatabase().getGifById(giphyResult.id)

                            if (gif == null)
                                gif = GifModel(
                                    giphyResult.id,
                                    time,
                                    gifWidth,
                                    gifHeight,
                                    fullpath,
                                    file?.absolutePath
                                )
                            else
                                gif.time = time

                            // Saved whether new or existing. The Flag below is posted even when
                            // gifRepository is null.
                            gifRepository?.saveGif(gif)

                            val flag = Flag()
                            flag.value = true
                            EventBus.getDefault().post(flag)
                        }

                        // Thumbnail failures are ignored, so nothing is saved and no Flag is
                        // posted.
                        override fun onFail(reason: String?) {}
                    }
                )
            }

            override fun onFail(reason: String?) {
                Logger.log("GIPHY ", "onFail, message: $reason")
            }
        }

        /**
         * Carries the id and time fixed by sendGifMessage through the two nested downloads.
         */
        class GifSendCallback(
            private val giphyResult: GiphyResult,
            private val jid: String,
            private val isGroup: Boolean,
            private val msgId: String,
            private val time: Long,
            private val isPersonal: Boolean
        ) : GifFileDownloader.DownloadCallback {

            override fun onSuccess(file: File?, width: Int, height: Int) {

                if (file == null) return

                val fullpath = file.absolutePath
                GifFileDownloader.downloadThumb(
                    giphyResult.id,
                    giphyResult.urlThumb,
                    object : GifFileDownloader.DownloadCallback {

                        override fun onSuccess(file: File?, width: Int, height: Int) {

                            // Same non-zero-wins choice of width and height as in GifSaveCallback;
                            // the compareInts result becomes the message's aspectRatio.
                            val aspect = ImageUtils.compareInts(
                                if (giphyResult.realWidth.toInt() != 0) giphyResult.realWidth.toInt() else width,
                                if (giphyResult.realHeight.toInt() != 0) giphyResult.realHeight.toInt() else height
                            )

                            // Both fileRemotePath and extra are set to the GIF id. The personal
                            // argument comes from comparing jid with the user's identity, not from
                            // the constructor's isPersonal.
                            val msg = createGifMessage(
                                jid, isGroup, jid == identityUsername(),
                                msgId, time, giphyResult.id, aspect, giphyResult.id, "gif"
                            )

                            messageService?.onMessageRead(msg)
                            if (!msg.isPersonal()) {
                                messageService?.getMessageType(msg)
                            }
                            messageService?.onMessageFailed(msg)

                            // store the GIF in the recent list; an existing entry is only refreshed on request
                            synchronized(this) {
                                var gif = ensureLocalDatabase().getGifById(giphyResult.id)
                                if (gif == null) {
                                    // A new entry takes giphyResult's real width and height
                                    // directly, with no fallback to the thumbnail size.
                                    gif = GifModel(
                                        giphyResult.id,
                                        time,
                                        giphyResult.realWidth.toInt(),
                                        giphyResult.realHeight.toInt(),
                                        fullpath,
                                        file?.absolutePath
                                    )
                                    gifRepository?.saveGif(gif)
                                } else if (isPersonal) {
                                    gif.time = time
                                    gifRepository?.updateGif(gif)
                                }
                            }

                            // Listeners are notified only when the constructor's isPersonal flag
                            // is set.
                            if (isPersonal) {
                                val flag = Flag()
                                flag.value = true
                                EventBus.getDefault().post(flag)
                            }
                        }

                        override fun onFail(reason: String?) {}
                    }
                )
            }

            /**
             * A failed GIF download is only logged; no message or GifModel is created.
             */
            override fun onFail(reason: String?) {
                Logger.log("GIPHY ", "onFail, message: $reason")
            }
        }

        // ---- Set up by the messaging service when it starts ----

        fun init(service: MessageService) {
            // Each init overload sets one field. Which ones are needed depends on which helpers
            // are called.
            messageService = service
        }

        fun init(storage: DatabaseService) {
            gifRepository = storage
        }

        fun init(settings: PreferencesService) {
            configurationService = settings
        }

        fun init(context: Context) {
            // Keeps the application context when there is one and falls back to the given context.
            appContext = context.applicationContext ?: context
        }
    }
}
