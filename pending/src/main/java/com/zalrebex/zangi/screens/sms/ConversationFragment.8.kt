package com.zalrebex.zangi.screens.sms

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.events.MessageListFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.ScreenController
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsPanel
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import java.util.Calendar

class ConversationFragment : BaseScreenFragment(),
        FilterableContactsAdapter.AdapterListener, StateProvider,
        SelectionCallback,
        MessageListFragment.ScrollListener,
        ConversationBottomSheet.BottomSheetDelegate,
        ConversationScreen.ConversationScreenDelegate,
        ConversationToolBar.ToolBarDelegate,
        ExtendedBar.ButtonsClickListener,
        ContactsFragment.ContactSelectionListener,
        GifsPanel.GifCallback,
        ChatScreenListener,
        VoiceRecordFragment.VoiceRecordListener,
        ChatGalleryFragment.GallerySelectionListener,
        SearchToolbar.SearchListener {

    private var closeOnHide: Boolean = false
    private var keyboardAction: KeyboardAction? = null
    private var keyboardPending: Boolean = false
    private var conversation: Conversation? = null
    private var contactsAdapter: FilterableContactsAdapter? = null
    private lateinit var conversationAdapter: ConversationAdapter
    private var searchBar: SearchToolbar? = null
    private var listFragment: MessageListFragment? = null
    private var closed: Boolean = false
    private var inputMode: MessageFilter
    private val handler2: Handler
    private val hideSearchRunnable2: Runnable
    lateinit var bottomSheet: ConversationBottomSheet
    private var conversationScreen: ConversationScreen? = null
    private var arrowHandler: SmsActionListener? = null
    private var toolBar: ConversationToolBar? = null
    private var searchContainer: RelativeLayout? = null
    private var screenController: ScreenController? = null
    private var panelOpened: Boolean = false
    private var viewCreated: Boolean = false
    private val dateSetListener: DatePickerDialog.OnDateSetListener

    interface KeyboardVisibilityEvent {
        fun onVisibilityChanged(isOpen: Boolean)
    }

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    enum class MenuButton(val id: Int) {
        COPY_BUTTON(1),
        FORWARD_BUTTON(3),
        INFO_BUTTON(2),
        DELETE_BUTTON(4)
    }

    private fun initSearch() {
        arrowHandler = ChatSearchHolder(context, conversation?.chatId, object : ChatMessageCallback {
            override fun onMessagesLoaded(messages: List<ZangiMessage>) {
                setMessages(messages, true)
                when (inputMode) {
                    MessageFilter.CONTACTS -> {
                        if (searchedContact!!.first.isEmpty()) {
                            spanText = SpannableString(searchedContact?.second)
                        } else {
                            spanText = SpannableString(searchedContact?.first)
                        }
                    }
                    MessageFilter.DATE -> {
                        val calendar = Calendar.getInstance()
                        calendar.timeInMillis = getSpanTimeMillis()!!
                        val year = calendar.get(Calendar.YEAR)
                        val month = calendar.get(Calendar.MONTH) + 1
                        val date = calendar.get(Calendar.DAY_OF_MONTH)
                        spanText = SpannableString("$year.$month.$date")
                    }
                    else -> {
                    }
                }
                if (inputMode == MessageFilter.CONTACTS || inputMode == MessageFilter.DATE) {
                    draftSpan.setSpan(ForegroundColorSpan(Color.WHITE), 0, draftSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (searchBar != null) {
                        searchBar!!.searchText?.setText(draftSpan)
                    }

                    if (spanText != null) {
                        spanText!!.setSpan(ForegroundColorSpan(resources.getColor(R.color.color_white_trans_9)), 0, spanText!!.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    if (searchBar != null) {
                        searchBar!!.searchText?.append(spanText)
                    }

                    if (searchBar != null) {
                        searchBar!!.searchText?.isCursorVisible = false
                    }
                    if (searchBar != null) {
                        searchBar!!.searchText?.enableInput(false)
                    }
                }
            }

            override fun onMediaUpdated(pendingId: Long, i: Int, count: Int) {
                val index = count - i
                searchedMessageId = pendingId
                listFragment?.setPendingId(pendingId)
                if (i == 0) {
                    bottomSheet?.disableSearchDownButton(inputMode)
                } else if (i == 1) {
                    bottomSheet?.enableSaerchDownButton(inputMode)
                }
                if (i == count - 1) {
                    bottomSheet?.disableSearchUpButton(inputMode)
                } else if (i == count - 2) {
                    bottomSheet?.enableSearchUpButton(inputMode)
                }
                bottomSheet?.showSearchResultInfoText("$index of $count")
                Logger.log("CHAT_SEARCH ", "goToMessage", "$index of $count")
                setAttachmentVisible(true)
                conversationAdapter.notifyDataSetChanged()

                listFragment?.scrollToMessage(pendingId)
            }

            override fun onTextReceived(_searchKey: String) {
                bottomSheet.showSearchResultInfoText("")
                Logger.debug("sssssssssssss", "setSearchKey")
                Logger.log("CHAT_SEARCH ", "_searchKey: ", _searchKey)
                conversationAdapter.setSearchKey(_searchKey, inputMode)
            }

            override fun onClear() {
                Logger.log("CHAT_SEARCH ", "notFounded")
                bottomSheet.disableSearchArrowButtons()
                inputMode = MessageFilter.MESSAGE
                arrowHandler?.onSend("", true, inputMode)
                searchedMessageId = -1
                conversationAdapter.setSearchKey("", inputMode)
                bottomSheet.disableSearchArrowButtons()
                conversationAdapter.notifyDataSetChanged()
                bottomSheet.showSearchResultInfoText(context!!.getString(R.string.no_results))
            }

            override fun onPositionSelected(position: Int) {
                Logger.log("CHAT_SEARCH ", "onFound", position.toString())
                bottomSheet?.showSearchResultInfoText(position.toString())
                if (position > 1) {
                    when (inputMode) {
                        MessageFilter.DATE -> {
                            bottomSheet?.enableSearchArrowDownButton()
                        }
                        MessageFilter.MESSAGE, MessageFilter.CONTACTS -> {
                            bottomSheet?.enableSearchArrowUpButton()
                        }
                        else -> {
                        }
                    }
                }
            }

        })
        postSearchRunnable()
        showBottomSearchView()
    }

    private fun postSearchRunnable() {
        handler2.removeCallbacks(hideSearchRunnable2)
        handler2.postDelayed(hideSearchRunnable2, 300)
    }

    private fun showBottomSearchView() {
        bottomSheet.setVisibility(View.VISIBLE)
        conversationScreen?.isVisibleKickBottomLayout(false)
        bottomSheet.getBottomSearchView()?.visibility = View.VISIBLE
        bottomSheet.getBottomSearchView()?.bringToFront()

    }

    override fun onTextChanged2(query: String, count: Int) {
        Logger.log("CHAT_SEARCH ", "onQueryTextChanged ", query + ", searchBy " + inputMode)

        val isBackspace = query.length == 1 && count >= query.length
        if (query.length == 1 && !isBackspace) {
            return
        }

        if (query.isEmpty() || isBackspace) {
            inputMode = MessageFilter.MESSAGE
        }

        when (inputMode) {
            MessageFilter.MESSAGE -> {
                arrowHandler?.onSend(if (isBackspace) "" else query, true, inputMode)
            }
            MessageFilter.CONTACTS -> {
                conversationScreen?.getContactFilterListView()?.visibility = View.VISIBLE
                contactsAdapter?.filter?.filter(query)
            }
            else -> {
            }
        }

        if (!query.isEmpty() && !isBackspace) {
            searchBar?.clearButton?.visibility = View.VISIBLE
            setSearchActive(true)
        } else {
            searchBar?.clearButton?.visibility = View.GONE
            searchedMessageId = (-1)
            conversationAdapter.setSearchKey("", inputMode)
            bottomSheet.disableSearchArrowButtons()
            conversationAdapter.notifyDataSetChanged()
            postSearchRunnable()
        }
    }

    override fun onSearch() {
        Logger.log("CHAT_SEARCH ", "onSearchButtonClik ")
        arrowHandler?.onDismiss()
    }

    fun showKeyboard2(view: View?) {
        val inputManager = if (activity != null) {
            activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        } else null
        view?.requestFocus()
        inputManager?.showSoftInput(view, 0)
        bottomSheet.setKeyboardIsOpen(true)
    }

    private fun togglePanel() {
        if (closeOnHide) {
            if (isBottomViewVisible) {
                if (keyboardAction != null) {
                    when (keyboardAction) {
                        ConversationFragment.KeyboardAction.OPEN_KEYBOARD -> {
                            closed = false
                            registerLayoutListener()
                            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.KEYBOARD)
                            showKeyboard2(bottomSheet.getMessageInput())
                        }
                        ConversationFragment.KeyboardAction.OPEN_EMOTIONS -> {
                            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.EMOTIONS)
                            if (!conversation!!.isGroupChat) {
                                bottomSheet.getMessageInput()?.requestFocus()
                            }
                        }
                        ConversationFragment.KeyboardAction.CLOSE -> {
                            switchPanel(conversationScreen?.bottomViewContainer, AttachmentType.GALLERY)
                        }
                    }
                }
            } else {
                if (isChatSoundEnabled) {
                    NotificationEngine.getInstance().soundPlayer.play(R.raw.close_panel)
                    NotificationEngine.getInstance().soundPlayer.stop()

                }
            }
            closeOnHide = !closeOnHide
            bottomSheet.startLeftAnimation()
        } else {
            if (isNotBlocked(conversation!!.number)) {
                if (isBottomViewVisible) {
                    keyboardAction = ConversationFragment.KeyboardAction.OPEN_EMOTIONS
                } else if (bottomSheet.getKeyboardIsOpen()) {
                    keyboardAction = ConversationFragment.KeyboardAction.OPEN_KEYBOARD
                } else {
                    keyboardAction = ConversationFragment.KeyboardAction.OPEN_KEYBOARD
                }

                if (bottomSheet.getMessageInput()!!.lineCount > 1) {
                    val params = bottomSheet.getSendTextContainer()!!.layoutParams
                    params.height = DimenUtils.toPx(36)
                    bottomSheet.getSendTextContainer()!!.layoutParams = params
                }

                closeOnHide = !closeOnHide
                if (bottomSheet.isEditMode()) {
                    conversationAdapter.notifyDataSetChanged()
                }
                bottomSheet.startRightAnimation()
            }
        }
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
        HIDE_ALL
    }

    private enum class PanelAction {
        NONE,
        SHOW,
        HIDE, DO_NOTHING, OPEN_KEYBOARD
    }

    private var emotionsVisible: Boolean = false
    private var optionsMenu: Menu? = null
    private var menuItem: MenuItem? = null

    companion object
}
