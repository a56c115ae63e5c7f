package com.zalrebex.zangi.screens.sms

import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.util.Pair
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.ConversationAdapter
import com.zalrebex.zangi.adapter.FilterableContactsAdapter
import com.zalrebex.zangi.callbacks.SelectionCallback
import com.zalrebex.zangi.callbacks.StateProvider
import com.zalrebex.zangi.core.enums.MessageFilter
import com.zalrebex.zangi.core.gif.GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.fragments.ConversationListFragment
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatScreenListener
import com.zalrebex.zangi.screens.ConversationBottomSheet
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.ConversationToolBar
import com.zalrebex.zangi.screens.ExtendedBar
import com.zalrebex.zangi.screens.contacts.ContactsFragment
import com.zalrebex.zangi.screens.gifs.GifsFragment
import com.zalrebex.zangi.screens.sms.gallery.ChatGalleryFragment
import com.zalrebex.zangi.screens.widget.SearchToolbar
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DimenUtils
import com.simusamobi.voip.R
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer

class ConversationFragment : BaseScreenFragment(),
    FilterableContactsAdapter.AdapterListener,
    SelectionCallback,
    StateProvider,
    ConversationListFragment.ScrollListener,
    ConversationBottomSheet.BottomSheetDelegate,
    ConversationScreen.ConversationScreenDelegate,
    ConversationToolBar.ToolBarDelegate,
    ExtendedBar.ButtonsClickListener,
    ContactsFragment.ContactSelectionListener,
    GifsFragment.GifCallback,
    ChatScreenListener,
    VoiceRecordFragment.VoiceRecordListener,
    ChatGalleryFragment.GallerySelectionListener,
    SearchToolbar.SearchListener {

    enum class KeyboardAction {
        OPEN_KEYBOARD,
        OPEN_EMOTIONS,
        CLOSE
    }

    internal enum class PanelAction {
        NONE,
        SHOW,
        HIDE,
        DO_NOTHING,
        OPEN_KEYBOARD
    }

    internal enum class AttachmentType {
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

    interface VisibilityListener {
        fun onStateChanged(visible: Boolean)
    }

    enum class MessageMenuButton private constructor(val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4)
    }

    enum class MenuId {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID
    }

    private var addContactMenuItem: MenuItem? = null
    lateinit var bottomSheet: ConversationBottomSheet
    private var hasPendingUpdate: Boolean = false
    private var listFragment: ConversationListFragment? = null
    private var unreadCount: Int = 0
    private var bottomSearchContainer: RelativeLayout? = null
    private lateinit var conversationAdapter: ConversationAdapter
    private var refreshTimer: Timer? = null
    private var anchorView: View? = null
    var conversation: Conversation? = null
    private var adapterInitialized: Boolean = false
    private var arrowHandler: SmsActionListener? = null
    private var highlightPair: Pair<String, String>? = null
    private var callReceiver: BroadcastReceiver? = null
    private lateinit var broadcastReceiver: BroadcastReceiver
    private val conversationId: String
    private var closed: Boolean = false
    private var emojiVisible: Boolean = false
    private var isActivityVisible: Boolean = false
    private var keyboardAction: KeyboardAction? = null
    private var searchBar: SearchToolbar? = null
    private var inputMode: MessageFilter? = null
    private var lastScrollPosition: Long? = null
    private var micState: Int = 0
    private var touchStartY: Float = 0.toFloat()
    private var groupMembersLoaded: Boolean = false
    private val dateListener: DatePickerDialog.OnDateSetListener
    private val cancelListener: DialogInterface.OnCancelListener
    private val showListener: DialogInterface.OnShowListener
    var conversationScreen: ConversationScreen? = null
    private val handler: Handler
    private val hideSearchRunnable: Runnable

    private fun unregisterConnectivityReceiver() {
        activity?.unregisterReceiver(callReceiver)
    }

    private fun stopPurgeTimer() {
        refreshTimer?.run {
            cancel()
            purge()
            refreshTimer = null
        }
    }

    private fun hideNotStoredInfoView() {
        conversationScreen?.hideNotStoredInfo()
    }

    private fun setEmptyConvInfoVisible(visible: Boolean) {
        if (visible) {
            conversationScreen?.emptyPersonalConvInfoContainer?.visibility = View.VISIBLE
        } else {
            conversationScreen?.emptyConvInfo?.visibility = View.VISIBLE
        }
    }

    override fun onScrollButtonClick() {
        listFragment?.listView?.smoothScrollToPosition(conversationAdapter.count)
        conversationAdapter.notifyDataSetChanged(true)
    }

    override fun onGoToZangiStoredInfoClick() {
        val viewIntent = Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.security_link)))
        startActivity(viewIntent)
    }

    override fun onExtraAction() {
        inputMode = MessageFilter.DATE
        val dateDialog: DatePickerDialog
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        dateDialog = DatePickerDialog(this!!.context!!, R.style.DatePickerDialogStyle, dateListener, year, month, day)
        dateDialog.setButton(DialogInterface.BUTTON_POSITIVE, resources.getString(R.string.jump_to_date), dateDialog)
        dateDialog.setOnShowListener(showListener)
        dateDialog.setOnCancelListener(cancelListener)
        dateDialog.show()
    }

    override fun onContactFilterListShown() {
        if (conversation?.isGroup() == true) {
            loadGroupMembers()
        }
    }

    override fun onDeletedFromGroupClick() {
        val builder = AlertDialogHelper.createBuilder(context)
        builder.setMessage(getString(R.string.deleted_from_group_text))
        builder.setCancelable(true)
        builder.setNegativeButton(getString(R.string.cancel).toUpperCase(), DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        builder.setPositiveButton(getString(R.string.deleted_from_group_button_action_text).toUpperCase(), object : DialogInterface.OnClickListener {
            override fun onClick(dialogInterface: DialogInterface, i: Int) {
                val ctx = context
                if (ctx != null) {
                    val intent = Intent("com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST")
                    intent.putExtra("com.simusamobi.voip.c_jid", conversation?.getConversationJid())
                    ctx.sendBroadcast(intent)
                }
                messageListener?.saveChat(conversation)
                handleBack()
            }
        })
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.setLayout(Constants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }

    override fun onGiphyLongPress(res: GiphyResult) {
        showGiphyResult(res)
    }

    fun attachSearchView(v: View) {
        anchorView = v

        bottomSearchContainer!!.removeView(v)
        v.visibility = View.VISIBLE
        bottomSearchContainer!!.addView(v)
    }

    /**
     * Application has selected a contact from a filtering interface
     */
    override fun onContactSelected(contact: Any) {
        arrowHandler?.let {
            highlightPair = if (contact is Pair<*, *>) contact as? Pair<String, String>
            else null
            val res = highlightPair?.second
            conversationScreen?.contactFilterListView?.visibility = View.GONE
            // the first character of the number is dropped
            it.onSend(res?.substring(1, res.length), true, inputMode)
        }
    }

    fun removeSearchView(v: View?) {
        v?.visibility = View.GONE
        bottomSearchContainer!!.removeView(v)
    }

    fun collapseSearchMenu(): Boolean {
        addContactMenuItem?.let { result ->
            result.collapseActionView()
            addContactMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }
        return false
    }

    fun isSearchMenuExpanded(): Boolean {
        addContactMenuItem?.let { result ->
            if (addContactMenuItem?.isActionViewExpanded == true) {
                return true
            }
        }
        return false
    }

    /**
     * Shows the contact filter list; the search-by-contact layout is shown only for group chats.
     */
    override fun onSecondaryAction() {
        conversationScreen?.destroyOldContactFilterListView()
        setSearchActive(false)
        inputMode = MessageFilter.CONTACTS
        conversationScreen?.contactFilterListView?.visibility = View.VISIBLE
        val isGroup = conversation?.isGroup() == true
        conversationScreen?.searchByContactLayout?.visibility = if (isGroup) View.VISIBLE else View.GONE
    }

    fun closeSearchBar(): Boolean {
        if (searchBar != null) {
            if (searchBar!!.container.visibility == View.VISIBLE) {
                emojiVisible = false
                resetBottomSheet()
                removeSearchView(searchBar?.container)
                setSearchActive(true)
                setSearchedMessageId(-1)
                inputMode = MessageFilter.MESSAGE
                conversationAdapter.setSearchKey("", inputMode)
                conversationAdapter.notifyDataSetChanged()
                activity?.setTheme(R.style.AppTheme)
                return true
            }
        }

        return false
    }

    private fun resetBottomSheet() {
        if (conversation?.getGroup()?.getMembers()?.contains(GroupChatMember(username, GroupChatMember.GroupMemberRole.GROUP_OWNER)) == false) {
            bottomSheet.visibility = View.INVISIBLE
            conversationScreen?.isVisibleKickBottomLayout(true)
        }
        bottomSheet.searchResultInfo.text = ""
        bottomSheet.bottomSearchView.visibility = View.GONE
    }

    private fun setSearchActive(active: Boolean) {
        handler.removeCallbacks(hideSearchRunnable)
        adapterInitialized = active
        if (adapterInitialized) {
            conversationScreen?.searchLayout?.visibility = View.GONE
            conversationScreen?.contactFilterListView?.visibility = View.GONE
        }
    }

    /**
     * Load and inject to contact adapter all members of current group conversation
     */
    fun loadGroupMembers() {
        val contactList = ArrayList<Pair<String, String>>()
        val members = conversation?.getGroup()?.getMembers()
        ZangiApplication.getMainExecutorService().execute(Runnable {
            for (i in 0 until members!!.size) {
                val m = members[i]
                val name: String
                // the own account is listed under the "me" label
                if (!m.memberJid.contains(username, false)) {
                    val zangiContact = contactService.getContactByJid(m.memberJid)
                    name = if (zangiContact == null) {
                        val profile = messagingService
                                .getProfileByJid(DimenUtils.normalizeNumber(m.memberJid))
                        profile?.firstName ?: ""
                    } else {
                        zangiContact.name
                    }
                } else {
                    name = resources.getString(R.string.me_text)
                }
                contactList.add(Pair(name, DimenUtils.normalizeNumber(m.memberJid)))
            }

            ZangiApplication.getMainHandler().post(Runnable {
                if (context == null) {
                    return@Runnable
                }
                contactsAdapter = FilterableContactsAdapter(context, contactList, conversationScreen?.contactFilterListView)
                contactsAdapter!!.setDelegate(this@ConversationFragment)
                conversationScreen?.contactFilterListView?.adapter = contactsAdapter
            })
        })
    }

    private fun applySearchChatTheme() {
        activity?.setTheme(R.style.SearchChatTheme)
    }

    companion object
}
