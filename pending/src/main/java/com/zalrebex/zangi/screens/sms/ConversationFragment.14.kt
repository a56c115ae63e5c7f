package com.zalrebex.zangi.screens.sms

import android.content.Context
import android.content.Intent
import android.support.design.widget.AppBarLayout
import android.text.Html
import android.text.Spannable
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.AledtDialogAdapter
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.zangi.core.services.impl.MessageRepository
import com.zalrebex.zangi.core.util.ContactsHelper
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.events.EventManager
import com.zalrebex.zangi.interfaces.ConversationListener
import com.zalrebex.zangi.callbacks.MenuController
import com.zalrebex.zangi.interfaces.MessageListener
import com.zalrebex.zangi.items.HtmlImageGetter
import com.zalrebex.zangi.screens.AttachmentMenu
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ScreenCallback
import com.zalrebex.zangi.screens.contacts.ContactsListFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.GalleryFragment
import com.zalrebex.zangi.screens.widget.ActionWidget
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.SmileyUtils
import com.zalrebex.zangi.utils.ViewUtils
import com.simusamobi.voip.R
import java.util.Arrays
import java.util.Timer

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.OnContactClickListener, ConversationListener,
        MessageListener, EventManager.EventListener, ConversationBottomSheet.BottomSheetListener,
        ConversationScreen.ScreenListener, ConversationToolBar.ToolBarListener, ExtendedBar.ExtendedBarListener,
        ContactsListFragment.ContactsListListener, GifsFragment.GifSelectListener, ScreenCallback,
        EmotionsFragment.EmotionsListener, GalleryFragment.GalleryListener, ActionWidget.ActionListener {

    private var menuItem: MenuItem? = null
    private var flagR: Boolean = false
    private var closeOnHide: Boolean = false
    private var keyboardAction: KeyboardAction? = null
    private var stateRestored: Boolean = false
    private var layoutPending: Boolean = false
    private var timer: Timer? = null
    private var appBarLayout: AppBarLayout? = null
    private lateinit var conversationAdapter: ConversationAdapter
    private var menuItemDisabled: Boolean = false
    private var spannableText: Spannable? = null
    private var attachmentMenu: AttachmentMenu? = null
    private var chatSession: MenuController? = null
    lateinit var bottomSheet: ConversationBottomSheet
    private var conversation: Conversation? = null
    private var messageService: MessageRepository? = null
    private val logTag: String
    private val fragmentTag: String
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener

    interface StateListener {
        fun onStateChanged(enabled: Boolean)
    }

    enum class MenuItemId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class BottomViewType {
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

    private enum class BottomSheetState {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    fun sendLocation(latitude: Double, longitude: Double) {
        if (!isSendEnabled) {
            return
        }
        val message = messageService?.createTextMessage(
                java.lang.Double.toString(latitude) + "*" + java.lang.Double.toString(longitude),
                conversation!!.isGroup, "")
        conversationAdapter.addItem(message)
    }


    private fun sendFileMessage(voiceFile: String?, duration: Int, rel: String?) {
        if (duration <= 0) {
            return
        }
        if (!isSendEnabled || conversation == null) {
            return
        }

        val msg = ZangiMessage()
        msg.to = conversation!!.jid
        msg.chat = conversation!!.jid
        msg.isIncoming = false
        msg.group = conversation!!.isGroup
        msg.filePath = voiceFile
        val currentTime = System.currentTimeMillis()
        msg.time = currentTime
        msg.msg = java.lang.Long.toString(duration.toLong())
        val data = BaseScreenFragment.getRecordService().getWaveform(50)
        val waveform = Arrays.toString(data)

        msg.byteData = data
        msg.msgInfo = waveform

        msg.msgId = "msgId" + if (rel != null) rel else java.lang.Long.toString(currentTime)
        msg.msgTypeByInt = 4
        messageService?.cancelMessage(msg)
    }

    fun sendEmoticon(key: String) {
        if (!isSendEnabled || conversation == null) {
            return
        }
        messageService?.setMuted(key, conversation!!.isGroup)
    }

    private fun applyEdit(message: ZangiMessage?, newText: String) {
        if (!isSendEnabled) {
            return
        }
        // the trimmed result is discarded; the text is used as typed
        newText.trim()
        bottomSheet.setEditedMessage(null)
        if (newText == message!!.msg) {
            conversationAdapter.finishEdit()
            return
        }
        message.msg = newText
        message.isEdited = true
        val info = message.zangiMessageInfo
        info!!.width = -1f
        info.lWidth = -1f
        info.hasSmile = -1
        info.hasLink = -1

        BaseScreenFragment.getContactManager().updateMessageInfo(info)
        message.imageUrl = null
        message.extra = null

        BaseScreenFragment.getContactManager().clearConversationInfo(message.msgId)
        conversationAdapter.updateItem(message)
        conversationAdapter.notifyDataSetChanged()
        BaseScreenFragment.getContactManager().removeMessage(message)
        val zMsg = ZangiMessage()
        zMsg.to = conversation!!.jid
        zMsg.chat = conversation!!.jid
        zMsg.from = username
        zMsg.isIncoming = false
        zMsg.group = conversation!!.isGroup
        zMsg.msg = newText
        zMsg.msgTypeByInt = 22
        zMsg.msgInfo = ""
        zMsg.rel = message.msgId
        zMsg.msgId = "msgId" + java.lang.Long.toString(System.currentTimeMillis())
        zMsg.time = message.time
        zMsg.convId = message.convId
        zMsg.isPersonal = conversation!!.jid == username
        zMsg.imageUrl = null
        refreshMessage(message)
        messageSender.onMessageRead(zMsg)
        if (!zMsg.isPersonal) {
            messageSender.setMessageCallback(zMsg)
        }
        conversationAdapter.finishEdit()
        val lastMessage = BaseScreenFragment.getContactManager().getLastMessage(conversation!!.jid)
        if (lastMessage.id == message.id) {
            updateLastMessage(zMsg, zMsg.chat)
            val intent = Intent("com.simusamobi.voip.XMPP_MESSAGES_UPDATE")
            intent.putExtra("com.simusamobi.voip.c_jid", conversation!!.jid)
            ZangiApplication.getContext()!!.sendBroadcast(intent)
        }
    }

    private fun updateMenuVisibility(flag: Boolean) {
        if (menuItem != null) {
            if (menuItemDisabled || conversation != null && conversation!!.isGroup || conversation != null && conversation!!.isHidden) {
                menuItem!!.isVisible = false
            } else {
                menuItem!!.isVisible = flag
            }
        }
    }

    private fun refreshMessage(message: ZangiMessage) {
        ZangiApplication.getMainExecutorService().submit(object : Runnable {
            override fun run() {
                conversationAdapter.getDynamicWidthMap().remove(message.msgId)
                updateMessageInfo(message)
            }
        })
    }

    fun updateMessageInfo(message: ZangiMessage) {
        val text = message.msg
        val builder = StringBuilder()
        val hasSmile = SmileyUtils.replaceSmileysInto(text, builder)
        ViewUtils.applySpans(builder, Html.fromHtml(builder.toString(), HtmlImageGetter(resources, false), null))
        if (message.zangiMessageInfo == null) {
            val info = ZangiMessageInfo()
            info.hasSmile = if (hasSmile) 1 else 0
            info.hasLink = -1
            info.width = -1f
            info.lWidth = -1f
            info.msgId = message.msgId
            BaseScreenFragment.getContactManager().saveMessageInfo(info)
            message.zangiMessageInfo = info
            BaseScreenFragment.getContactManager().saveMessage(message)
        } else {
            message.zangiMessageInfo.hasSmile = if (hasSmile) 1 else 0
            message.zangiMessageInfo.hasLink = -1
            message.zangiMessageInfo.width = -1f
            message.zangiMessageInfo.lWidth = -1f
            BaseScreenFragment.getContactManager().updateMessageInfo(message.zangiMessageInfo)
        }
        BaseScreenFragment.getContactManager().updateMessage(message)
    }

    private fun initPlaybackController() {
        attachmentMenu = AttachmentMenu()
        chatSession = object : MenuController {
            override fun setListener(mode: AttachmentMenu.MenuItemListener) {
                attachmentMode = mode
            }

            override fun start() {
                keyboardVisibility = AttachmentMenu.ConversationOptions.PROCESS
                hideOptionsPanel()
            }

            override fun pause() {
                searchHandler.post(object : Runnable {
                    override fun run() {
                        conversationAdapter.updatePlayItems()
                    }
                })
            }

            override fun hide() {
                if (bottomSheet2.keyboardIsOpen) {
                    bottomSheet2.keyboardIsOpen = false
                    hideKeyboard(bottomSheet2.messageInput)
                }
                handleBackPress()
            }

            override fun show() {
                if (bottomSheet2.playVoiceFile != null && keyboardVisibility == AttachmentMenu.ConversationOptions.PROCESS) {
                    bottomSheet2.playVoiceFile!!.setImageResource(R.drawable.play_voice)
                }
            }
        }
    }

    private fun showVisualizer() {
        if (BaseScreenFragment.getRecordService().currentPath != null && ImageUtils.fileExists(BaseScreenFragment.getRecordService().currentPath)) {
            val sduration = DateTimeUtils.formatElapsed(BaseScreenFragment.getRecordService().getDuration(BaseScreenFragment.getRecordService().currentPath))
            val amplitudes = BaseScreenFragment.getRecordService().getRecordedSamples()
            hideVisualizer()
            bottomSheet.showVisualizerBottomView(amplitudes, sduration)
            if (closeOnHide) {
                bottomSheet.sendTextContainer!!.visibility = View.VISIBLE
                bottomSheet.menuBtnContainer.visibility = View.INVISIBLE
            }
            if (bottomSheet.sendImageVoice != null) {
                bottomSheet.sendImageVoice!!.setImageResource(R.drawable.send)
            }
        }
    }

    private fun handleSelection(message: Any?) {
        if (message is String) {
            sendTyped(message)
        } else if (message is Long) {
            pickContactNumber(message)
        }
    }

    private fun pickContactNumber(id: Long?) {
        val tmp = BaseScreenFragment.getContactManager().getContactById(id)
        if (tmp != null) {
            var contact: ZangiContact? = tmp
            if (contact!!.numbers == null || contact.numbers.size == 0) {
                contact = ContactsHelper.fillNumbersFromPhone(ZangiApplication.getContext(), contact)
            }
            val pn = contact!!.numbers
            val numbersSize = pn.size
            val numbers = arrayOfNulls<String>(numbersSize)
            for (i in 0 until numbersSize) {
                val number = pn[i]
                numbers[i] = number.number
            }
            if (numbers.size > 0) {
                if (numbers.size == 1) {
                    if (openConversation(numbers[0], contact)) {
                        markAsRead()
                    }
                } else {
                    val conversationMode: AledtDialogAdapter.AledtDialogMode? = if (conversation != null && conversation!!.isPersonal) AledtDialogAdapter.AledtDialogMode.ALL else AledtDialogAdapter.AledtDialogMode.ZANGI_CONTACTS
                    val adapter = AledtDialogAdapter(activity as Context, contact, conversationMode)
                    val builder = AlertDialogHelper.createBuilder(activity as Context)
                    builder.setTitle(R.string.choose_number)
                    builder.setAdapter(adapter) { dialog, which ->
                        if (openConversation(numbers[which], contact)) {
                            clearPendingText()
                            onConversationOpened()
                        }
                    }
                    val alert = builder.create()
                    alert.setCanceledOnTouchOutside(true)
                    alert.show()
                    val dialogWindow = alert.window
                    dialogWindow!!.setLayout(PhoneNumbers.DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
                    AlertDialogHelper.setCurrentDialog(alert)
                }
            }
        }
    }

    private fun sendTyped(text: String?) {
        if (text != null && text.isNotEmpty()) {
            Logger.d(logTag, "!!!!!Input focus lost" + text)
            if (text.isEmpty()) {
                return
            }
            if (!isSendEnabled) {
                return
            }
            ZangiApplication.getMainHandler().post(object : Runnable {
                override fun run() {
                    clearPendingText()
                }
            })
            openConversation(text, null)
            onConversationOpened()
        }
    }

    private fun formatPhoneNumber(number: String?): String? {
        if (number == null || number.isEmpty()) {
            return null
        }
        var tmp = number
        if (conversation == null) {
            conversation = BaseScreenFragment.getContactManager().getConversationByJid(number)
            if (conversation != null) {
                setConversation(conversation)
            }
        }
        if (conversation != null && conversation!!.isGroup) {
            return tmp
        }
        tmp = PhoneNumbers.toNumberWithoutPlus(tmp, PhoneNumbers.getZipCode(), false)
        flagR = true
        updateMenuVisibility(flagR)
        return tmp
    }

    companion object

}
