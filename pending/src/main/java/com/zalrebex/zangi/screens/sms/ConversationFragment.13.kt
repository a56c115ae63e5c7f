package com.zalrebex.zangi.screens.sms

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.CountDownTimer
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.services.impl.MessagingService
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.util.HasType
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.enums.ContactType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.callbacks.ItemsSource
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.listeners.ScrollObserver
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.ConversationOptions
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import com.zalrebex.zangi.screens.widget.SearchBar
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DimenUtils
import com.zalrebex.zangi.utils.EmoticonHelper
import com.simusamobi.voip.R
import java.io.File
import java.util.ArrayList
import java.util.HashMap

@Suppress("unused")
class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider, SelectionCallback, ScrollObserver.ScrollListener, ConversationBottomSheet.BottomSheetDelegate, ConversationScreen.ConversationScreenDelegate, ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener, ContactsFragment.ContactSelectionListener, GifsFragment.GifCallback, ChatScreenListener, ConversationHelper.Callback, ChatGalleryFragment.GallerySelectionListener, SearchBar.SearchListener {

    var conversation: Conversation? = null

    private var closed: Boolean = false

    private val logTag: String = ConversationFragment::class.java.simpleName
    private var messageService: MessageRepository? = null

    private var itemsSource: ItemsSource? = null

    private var animator: ObjectAnimator? = null
    lateinit var bottomSheet: ConversationBottomSheet
    var conversationScreen: ConversationScreen? = null
    private var editMode: Boolean = false

    private var unreadCount: Int = 0
    private var anchorView: View? = null

    private var chatSoundState: Int = 0
    private var isSearch = false

    private var recordState: ConversationOptions? = null
    private var hideTimer: CountDownTimer? = null
    private lateinit var layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    enum class ToolbarMenuItem {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardState {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class BottomPanel {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    enum class MessageActionButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    fun setFantasticGroupCanDrag(canDrag: Boolean) {
        initLockView()?.visibility = View.GONE
        initLockView()?.cancelAnimation()
        initLockView()?.frame = 0
        bottomSheet?.fantasticGroup?.setCanDrag(canDrag)
    }

    fun hideVisualizer() {
        hideTimer?.cancel()
        hideTimer = null
        conversationScreen?.visualizerBackground?.animate()
            ?.setDuration(100L)
            ?.translationY(DimenUtils.dpToPx(100).toFloat())
            ?.setInterpolator(AccelerateDecelerateInterpolator())
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    conversationScreen?.visualizerBackground?.visibility = View.GONE
                    conversationScreen?.visualizerView?.recreate()
                }
            })
            ?.start()
    }

    private fun setRecordState(state: ConversationOptions) {
        when (state) {
            ConversationOptions.LOCK -> recordState = ConversationOptions.LOCK
            ConversationOptions.PROCESS -> recordState = ConversationOptions.PROCESS
            ConversationOptions.NONE -> {
                recordState = ConversationOptions.NONE
                // unlock the screen orientation again
                activity?.requestedOrientation = -1
                bottomSheet?.messageInput?.isEnabled = true
            }
            else -> {}
        }
    }

    fun performAction(type: Int, zangiMessage: ZangiMessage?, filePath: String, duration: Int, msgId: String, key: String, latitude: Double, longitude: Double) {
        disableSendButton()
        when (type) {
            -1 -> {
                val number = PhoneNumbers.getNumberFromJid(zangiMessage!!.to)
                showNotZangiNumberDialog(number, zangiMessage.msg, zangiMessage.msgId)
            }
            0 -> {
                if (bottomSheet!!.messageInput!!.length() <= 15000) {
                    if (bottomSheet?.isEditMode == true) {
                        editMessage(bottomSheet?.editedMessage, bottomSheet?.messageInput!!.text.toString())
                    } else {
                        sendTextMessage()
                    }
                } else {
                    Toast.makeText(context, resources.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
                }
            }
            1 -> forwardMessage(zangiMessage)
            2 -> sendFileMessage(filePath, duration, msgId)
            3 -> sendStickerMessage(key)
            4 -> sendLocationMessage(latitude, longitude)
            else -> {}
        }
        enableSendButton()
    }

    private fun showNotZangiNumberDialog(number: String, message: String, msgId: String) {
        val cancelListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        val sendListener = DialogInterface.OnClickListener { _, _ -> sendSms(number, message, msgId) }
        val inviteListener = DialogInterface.OnClickListener { _, _ -> inviteNumber(number) }
        AlertDialogHelper.showAlertDialog(
            activity,
            R.string.titel_not_zangi_number,
            R.string.send_GSM_message,
            R.string.send,
            R.string.invite_btn,
            R.string.cancel,
            sendListener,
            inviteListener,
            cancelListener,
            true
        )
    }

    private fun sendSms(to: String, message: String, msgId: String) {
        object : AsyncTask<String, Void, ServiceResult<String>>() {
            override fun onPreExecute() {
                super.onPreExecute()
                showProgress()
            }

            override fun doInBackground(vararg params: String): ServiceResult<String> {
                return ZangiHTTPServices.getInstance().sendSms(to, message, false)
            }

            override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)
                if (result == null) {
                    showMessageRes(R.string.error_message)
                } else if (result.body != null) {
                    if (result.body == "OK") {
                        activity?.sendBroadcast(Intent("com.simusamobi.voip.XMPP_MESSAGE_IS_DELIVERED"))
                    } else {
                        showMessageRes(R.string.error_message)
                    }
                } else if (result.message == "Not enough credit") {
                    showInfoDialog(R.string.not_enough_credit, R.string.titel_zangi)
                } else {
                    showMessageRes(R.string.error_message)
                }
                hideProgress()
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService())
    }

    fun closeBottomSheetWithNoAnim() {
        closed = false
        bottomSheet.closeWithNoAnim()
    }

    override fun onSelectionChanged(list: List<HasType>?) {
        var showToolbar = list!!.isNotEmpty()

        if (!showToolbar) {
            val inputLength = bottomSheet!!.messageInput!!.text.length

            if (inputLength > 0 || AvSession.hasLiveSession()) {
                showToolbar = true
            }
        }
        bottomSheet.sendAndVoiceButtonsVisibility(showToolbar)
    }

    override fun setEditMode2(editMode: Boolean) {
        this.editMode = editMode
    }

    private fun sendTextMessage() {
        if (!canSendMessage()) {
            return
        }
        var text = ""
        if (bottomSheet!!.messageInput!!.text != null) {
            text = bottomSheet!!.messageInput!!.text.toString()
        }
        text = text.trim { it <= ' ' }
        if (text.isEmpty()) {
            return
        }
        Logger.d(logTag, "!!!!! sendMessage XMPP_MESSAGES_SAVED")

        messageService?.let {
            val contactNumber = conversation!!.getConversationJid()
            val isGroup = conversation!!.isGroup()
            val flags: Map<String, Int> = buildMessageFlags(text)
            it.createMessage(contactNumber, text, isGroup, flags, bottomSheet!!.mReplyMessage)
        }
        bottomSheet.setText("")
        bottomSheet.messageInput!!.tag = ""
    }

    private fun sendSelectedMedia() {
        val itemSource = itemsSource
        if (itemSource == null || itemSource.count2 <= 0) {
            performAction(0, null, "", 0, "", "", 0.0, 0.0)
            return
        }
        val selectedItems: ArrayList<*>? = ArrayList(itemSource.onClose())
        if (canSendMessage() && conversation != null) {
            ZangiApplication.getMainExecutorService().submit(Runnable {
                if (conversation == null) {
                    return@Runnable
                }
                for (obj in selectedItems!!) {
                    when ((obj as HasType).type) {
                        ContactType.PHOTO_ENTRY -> {
                            val tempMsg = MessagingService.createImageMessage(
                                conversation!!.getConversationJid(),
                                (obj as PhotoEntry).path,
                                "",
                                conversation!!.isGroup()
                            )
                            messageService?.saveMessage(tempMsg, obj.path)
                        }

                        ContactType.VIDEO_ENTRY -> {
                            if (activity != null) {
                                activity?.runOnUiThread(Runnable {
                                    val path = (obj as VideoEntry).path
                                    val file = File(path)
                                    val length = file.length()
                                    // videos of 300 MB and more are not sent
                                    if (length >= 314572800L) {
                                        showToast(getString(R.string.file_size_is_too_big))
                                    }
                                })
                            }

                            val videoEntry = obj as VideoEntry

                            val videoPath = videoEntry.path
                            val videoFile = File(videoPath)
                            val videoLength = videoFile.length()

                            if (videoLength >= 314572800L) {
                                continue
                            }

                            val videoMsg = MessagingService.createVideoMessage(
                                conversation!!.getConversationJid(),
                                videoEntry.path,
                                "",
                                conversation!!.isGroup()
                            )
                            messageService?.saveMessage(videoMsg, videoEntry.path)
                        }
                        else -> {}
                    }
                }
            })
            itemsSource?.onCreateContactRequested()
            return
        }
    }

    private fun buildMessageFlags(text: String): Map<String, Int> {
        val result: MutableMap<String, Int> = HashMap()
        val hasSmiley: Int
        val sb = StringBuilder()
        if (EmoticonHelper.replaceSmileysInto(text, sb)) {
            hasSmiley = 1
        } else {
            hasSmiley = 0
        }
        val hasLink = -1
        result["hasSmile"] = hasSmiley
        result["hasLink"] = hasLink
        return result
    }

    private fun forwardMessage(mMessage: ZangiMessage?) {
        if (!canSendMessage()) {
            return
        }
        if (conversation != null && mMessage != null) {
            messageService?.saveMessage(mMessage)
        }
    }

    private fun disableSendButton() {
        bottomSheet?.sendButton?.isEnabled = false
    }

    private fun enableSendButton() {
        bottomSheet?.sendButton?.isEnabled = true
    }

    companion object
}
