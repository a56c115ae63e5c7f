package com.zalrebex.zangi.screens.sms

import android.text.Html
import android.text.TextUtils
import android.view.View
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.callbacks.IndexCallback
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.StringUtils
import com.zalrebex.zangi.events.ScrollHelper
import com.zalrebex.zangi.items.HtmlImageGetter
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.CallTypeDialog
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsView
import com.zalrebex.zangi.screens.ConversationOptions
import com.zalrebex.zangi.screens.sms.gallery.GalleryView
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.ViewUtils
import com.simusamobi.voip.R

class ConversationFragment : BaseScreenFragment(), FilterableContactsAdapter.AdapterListener, StateProvider,
    SelectionCallback, ScrollHelper.ScrollListener,
    ConversationBottomSheet.ConversationBottomSheetDelegate, ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarDelegate, ExtendedBar.ButtonsClickListener,
    ContactsFragment.ContactSelectionListener, GifsView.GifCallback, ChatScreenListener,
    VoiceRecordFragment.VoiceRecordListener, GalleryView.GalleryListener, SearchToolbar.OnSearchListener {

    companion object {}

    enum class MenuId {
        CALL_MENU_ID,
        ADD_CONTACT_MENU_ID,
        SEARCH_MENU_ID,
        SHARED_MEDIA_MENU_ID,
        ARROW_UP_MENU_ID,
        ARROW_DOWN_MENU_ID,
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    private enum class AttachmentType {
        EMOTIONS,
        GALLERY,
        CAMERA,
        LOCATION,
        CONTACT,
        FILE_TRANSFER,
        VOICE_RECORD,
        KEYBOARD,
        HIDE_ALL,
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    enum class MessageButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    private var sheetOpened = false
    private var emotionsVisible = false
    private var conversationScreen: ConversationScreen? = null
    private lateinit var recordState: ConversationOptions
    private val keyListener: View.OnKeyListener

    private fun showMessageActions(actions: List<Int>?, dataObject: Any?) {
        if (actions == null) {
            return
        }

        if (recordState != ConversationOptions.NONE) {
            return
        }

        if (emotionsVisible) {
            return
        }

        if (dataObject == null) {
            return
        }

        val isMessage = dataObject is ZangiMessage
        val isGiphy = dataObject !is ZangiMessage && dataObject is GiphyResult

        val items: ArrayList<BottomSheetAdapter.SheetItem> = ArrayList<BottomSheetAdapter.SheetItem>()

        for (i in actions.indices) {
            when (actions[i]) {
                R.string.copy_title_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_copy, R.string.copy_title_message))
                }

                R.string.forward_title -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_forward, R.string.forward_title))
                }

                R.string.delete -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_delete, R.string.delete))
                }

                R.string.invite -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_invite, R.string.invite))
                }

                R.string.edit -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_edit, R.string.edit))
                }

                R.string.reply -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_reply, R.string.reply))
                }

                R.string.msg_status_info -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_info, R.string.msg_status_info))
                }

                R.string.call_from_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_call, R.string.call_from_message))
                }

                R.string.video_call -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_video, R.string.video_call))
                }

                R.string.message_from_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_chat, R.string.message_from_message))
                }

                R.string.call_out -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_out_call, R.string.call_out))
                }

                R.string.call_back_from_message -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_callback, R.string.call_back_from_message))
                }

                R.string.add_contact -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_contact, R.string.add_contact))
                }

                R.string.save_gif -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_save, R.string.save_gif))
                }

                R.string.send_gif -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_send, R.string.send_gif))
                }

                R.string.delete_gif -> {
                    items.add(BottomSheetAdapter.SheetItem(R.drawable.ic_action_delete, R.string.delete_gif))
                }
            }
        }

        val adapter = activity?.let { BottomSheetAdapter(it, items) } ?: return
        val dialog = CallTypeDialog()
        dialog.setAdapter(adapter)
        dialog.setItemSelectionListener(object : IndexCallback {
            override fun onIndex(index: Int) {
                if (index >= actions.size) return
                when (actions[index]) {
                    R.string.copy_title_message -> {
                        if (isMessage) {
                            val item = dataObject as ZangiMessage
                            getConversationAdapter(this@ConversationFragment).copyToClipboard(item)
                        }
                    }

                    R.string.forward_title -> {
                        if (isMessage) {
                            bottomSheet?.editedMessage = null
                            getConversationAdapter(this@ConversationFragment).finishEdit()
                            getConversationAdapter(this@ConversationFragment).forwardSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.delete -> {
                        if (isMessage) {
                            getConversationAdapter(this@ConversationFragment).deleteSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.invite -> {
                        if (isMessage) {
                            val text = (dataObject as ZangiMessage).msg
                            setSearchText(text)
                        }
                    }

                    R.string.edit -> {
                        if (isMessage) {
                            getConversationAdapter(this@ConversationFragment).editSelectedMessage(dataObject as ZangiMessage)
                        }
                    }

                    R.string.reply -> {
                        val zangiMessage = dataObject as? ZangiMessage
                        if (isMessage && zangiMessage?.zangiMessageInfo != null && zangiMessage.zangiMessageInfo.hasSmile == 0) {
                            bottomSheet.initReplyView(context!!, zangiMessage, zangiMessage.msg)
                        } else if (isMessage) {
                            if (zangiMessage!!.msgId !in getConversationAdapter(this@ConversationFragment).smiliesMap) {
                                val message = zangiMessage.msg
                                val out = StringBuilder()
                                // Messages with smileys are shown as rendered HTML in the reply preview
                                if (EmoticonHelper.replaceSmileysInto(message, out)) {
                                    val msg = out.toString()
                                    val toms = Html.fromHtml(msg, HtmlImageGetter(context!!.resources, false), null)
                                    ViewUtils.appendSpanned(out, toms)
                                    bottomSheet.initReplyView(context!!, zangiMessage, toms ?: StringUtils.empty())
                                } else {
                                    bottomSheet.initReplyView(context!!, zangiMessage, message)
                                }
                            } else {
                                bottomSheet.initReplyView(context!!, zangiMessage, getConversationAdapter(this@ConversationFragment).smiliesMap[zangiMessage.msgId]!!)
                            }
                        }
                        bottomSheet.replyViewShow = true
                        bottomSheet.keyboardIsOpen = true
                        openKeyboard(bottomSheet.messageInput)
                        bottomSheet.messageInput?.requestFocus()
                    }

                    R.string.msg_status_info -> {
                        if (isMessage) {
                            val item = dataObject as ZangiMessage
                            getConversationAdapter(this@ConversationFragment).showGroupMessageInfo(item)
                        }
                    }

                    R.string.call_from_message -> {
                        if (isMessage) {
                            CallHelper.handleCallAction(activity, (dataObject as ZangiMessage).msg, "com.simusamobi.voip.MAKE_CALL_RECIVER", "com.simusamobi.voip.VIDEO_CALL", false)
                        }
                    }

                    R.string.video_call -> {
                        if (isMessage) {
                            CallHelper.handleCallAction(activity, (dataObject as ZangiMessage).msg, "com.simusamobi.voip.MAKE_CALL_RECIVER", "com.simusamobi.voip.VIDEO_CALL", true)
                        }
                    }

                    R.string.message_from_message -> {
                        if (isMessage) {
                            CallHelper.openChatScreen(activity, (dataObject as ZangiMessage).msg)
                        }
                    }

                    R.string.call_out -> {
                        if (isMessage) {
                            CallHelper.broadcastCall(activity, (dataObject as ZangiMessage).msg
                            )
                        }
                    }

                    R.string.call_back_from_message -> {
                        if (isMessage) {
                            val number = (dataObject as ZangiMessage).msg
                            callBackNumber(number)
                        }
                    }

                    R.string.add_contact -> {
                        if (isMessage) {
                            val info = if (TextUtils.isEmpty((dataObject as ZangiMessage).msgInfo)) "" else (dataObject).msgInfo
                            AbstractZangiActivity.startAddContactActivity(activity, (dataObject as ZangiMessage).msg, info)
                        }
                    }

                    R.string.save_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "save_gif")
                        }
                    }

                    R.string.send_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "send_gif")
                        }
                    }

                    R.string.delete_gif -> {
                        if (isGiphy) {
                            Logger.d("====p", "delete_gif")
                        }
                    }
                }
            }
        })

        if (dialog.isAdded) return
        if (fragmentManager != null) {
            dialog.setDismissListener(object : CallTypeDialog.DismissListener {
                override fun onDismissed() {
                    setSearchVisible(false)
                }
            })

            dialog.show(fragmentManager, "asd")
            emotionsVisible = true
        }
    }

    fun callBackNumber(zangiNumber: String) {
        val zangiEngine = NotificationEngine.getInstance()
        val number = zangiEngine.blockNumberManager.findBlockNumber(zangiNumber)
        if (number == null) {
            startCallBackProgress(conversationScreen!!.callBackProgressLayout, conversationScreen,
                conversationScreen?.callBackProgressBar)
            if (!makeCallBack(zangiNumber, conversationScreen!!.callBackProgressLayout, conversationScreen)) {
                resetCallBackUi()
            }
        } else {
            CallHelper.showBlockContactDialog(activity, zangiNumber, null)
        }
    }

    protected fun resetCallBackUi() {
        conversationScreen?.callBackProgressLayout?.setVisibility(View.GONE)
        HomeActivity.tabLayout.isEnabled = true
        setViewEnabledRecursive(conversationScreen, true)
    }

    override fun onMessageResent(message: ZangiMessage) {
        activity?.runOnUiThread {
            activity?.let { getConversationAdapter(this@ConversationFragment).addItem(message) }
        }
    }
}
