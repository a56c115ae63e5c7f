package com.zalrebex.zangi.screens.sms

import android.os.AsyncTask
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.events.ConversationEvents
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import java.lang.ref.WeakReference

class ConversationFragment : BaseScreenFragment(),
        FilterableContactsAdapter.AdapterListener,
        StateProvider,
        SelectionCallback,
        ConversationEvents.ScrollListener,
        ConversationBottomSheet.BottomSheetDelegate,
        ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarDelegate,
        ExtendedBar.ButtonsClickListener,
        ContactsFragment.ContactSelectionListener,
        GifsFragment.GifCallback,
        ChatScreenListener,
        VoiceRecordHelper.VoiceRecordListener,
        ChatGalleryFragment.GallerySelectionListener,
        SearchToolbar.SearchListener {

    private enum class AttachmentType {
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

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    interface VisibilityListener {
        fun onStateChanged(visible : Boolean)
    }

    companion object {}

    enum class MenuId { CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID }

    enum class MessageMenuButton(val value: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    // Refreshes a message off the main thread, holding the screen only weakly.
    private class MessageUpdateTask(ref: ConversationFragment) : AsyncTask<ZangiMessage, Void, ZangiMessage>() {
        private val screenRef: WeakReference<ConversationFragment> = WeakReference(ref)

        override fun doInBackground(vararg params: ZangiMessage): ZangiMessage? {
            return processMessage(*params)
        }

        override fun onPostExecute(result: ZangiMessage?) {
            refreshAdapter(result)
        }

        protected fun processMessage(vararg messages: ZangiMessage): ZangiMessage? {
            val message = messages[0]

            val g1 = screenRef?.get()
            if (g1 != null && g1.isAdded && message != null) {
                g1.conversationAdapter!!.dynamicWidthMap.remove(message.msgId)
                g1.updateMessageInfo(message)
                return message
            }

            return null
        }

        protected fun refreshAdapter(message: ZangiMessage?) {
            val g1 = screenRef?.get()
            screenRef?.get()?.conversationAdapter?.updateItem(message)
            g1?.conversationAdapter?.notifyDataSetChanged()
        }
    }

}
