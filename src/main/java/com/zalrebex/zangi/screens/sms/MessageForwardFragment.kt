/*
 * Shows a list of recipients for forwarding chat messages, then sends the messages to every
 * recipient the user selects. onCreateView builds the full list once through onMenuAnimationEnd
 * into dataSource. It sets a vertical ForwardListAdapter over that list and a horizontal
 * ForwardHorizontalAdapter over the vertical adapter's selected items. filterContacts narrows the
 * vertical list as the user types, and the selection callbacks keep the horizontal strip and the
 * send button in step. Pressing the send button runs readForwardExtras, which reads the messages
 * from the host activity's intent, forwards them to each selected chat or contact number, and
 * finishes the activity.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.AddContact
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ForwardHorizontalAdapter
import com.zalrebex.zangi.adapter.ForwardListAdapter
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.utils.EmoticonHelper
import com.zalrebex.zangi.utils.ForwardItem
import com.zalrebex.zangi.utils.MessageTextFormatter
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.LinkedList

/**
 * Acts as the listener for both adapters. The vertical list reports selection changes and
 * create-contact requests, and the horizontal strip reports removals. Each adapter holds this
 * fragment only through a WeakReference.
 */
class MessageForwardFragment : BaseScreenFragment(), ForwardHorizontalAdapter.ItemListener, ForwardListAdapter.ForwardSelectionListener {
    private var progressBarRel: View? = null
    /**
     * Messages to forward. This stays null until readForwardExtras fills it, and forwardToNumber
     * and forwardToChat dereference it with !!, so they may only run after that fill.
     */
    private var messages: MutableList<ZangiMessage>? = null
    /**
     * Identifiers read from the id-list extra. Each one is passed to findMessage to load the
     * message it names.
     */
    private var phoneNumbers: MutableList<String>? = null
    private lateinit var recyclerViewMsg: RecyclerView
    private lateinit var verticalAdapter: ForwardListAdapter
    /**
     * Complete, unfiltered recipient list. An empty query hands it to the adapter unchanged, and
     * any other query builds a filtered copy from it.
     */
    private val dataSource = ArrayList<ForwardItem>()
    private lateinit var recyclerViewHorizontal: RecyclerView
    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    private lateinit var horizontalAdapter: ForwardHorizontalAdapter
    /**
     * Floating send button, shown only while at least one recipient is selected.
     */
    private lateinit var sandButton: FloatingActionButton

    /**
     * The screen type and pending number are set at construction, before any view exists.
     */
    init {
        setCurrentScreen(BaseScreenFragment.ScreenType.ABOUT_T)
        setPendingNumber(TAG)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val forwardingLayout = inflater.inflate(R.layout.message_forward_fragment, container, false)
        sandButton = forwardingLayout.findViewById<FloatingActionButton>(R.id.sand_button)
        // The click handler receives the inflated layout so that readForwardExtras can find the
        // progress view inside it.
        sandButton.setOnClickListener { readForwardExtras(forwardingLayout) }
        recyclerViewMsg = forwardingLayout.findViewById<RecyclerView>(R.id.forward_list)
        val verticalLayoutManager = LinearLayoutManager(context)
        recyclerViewMsg.layoutManager = verticalLayoutManager
        // dataSource is filled here, so it already holds every row when it is handed to
        // ForwardListAdapter a few lines below.
        onMenuAnimationEnd()
        verticalAdapter = ForwardListAdapter(activity!!, dataSource)
        verticalAdapter.setListener(WeakReference<ForwardListAdapter.ForwardSelectionListener>(this))
        recyclerViewMsg.adapter = verticalAdapter
        verticalAdapter.setLayoutManager(WeakReference<LinearLayoutManager>(verticalLayoutManager))
        layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewHorizontal = forwardingLayout.findViewById<RecyclerView>(R.id.horizontal_recycler)
        recyclerViewHorizontal.layoutManager = layoutManagerHorizontal
        // A left padding of 6 dp with clipToPadding off insets the first chip, while items can
        // still scroll through the padded area instead of being cut at its edge.
        val padding = ViewUtils.dpToPx(6)
        recyclerViewHorizontal.setPadding(padding, 0, 0, 0)
        recyclerViewHorizontal.clipToPadding = false
        // The strip is built over the vertical adapter's selected items, so its positions are
        // selection indices rather than positions in the vertical list.
        horizontalAdapter = ForwardHorizontalAdapter(context!!, verticalAdapter.getSelectedItems())
        horizontalAdapter.setListener(WeakReference<ForwardHorizontalAdapter.ItemListener>(this))
        recyclerViewHorizontal.itemAnimator = DefaultItemAnimator()
        recyclerViewHorizontal.adapter = horizontalAdapter
        // Registers this fragment with ConversationManager through a weak reference, so the
        // registration does not keep the fragment alive.
        ConversationManager.updateInstanceRef(WeakReference<MessageForwardFragment>(this))
        return forwardingLayout
    }

    /**
     * Rebuilds dataSource from scratch using three sources: recent chats from
     * MessageTextFormatter.searchChats, contacts from AvatarManager, and a conversation built for
     * the user's own number. Rows are ordered as create-contact, "You" title, own conversation,
     * favorites, recent chats, then other contacts. A section title is added only when its section
     * has entries. For example, 2 favorites, no chats and 3 other contacts give 10 rows: create,
     * title, you, favorites title, 2 favorites, contacts title, 3 contacts.
     */
    private fun onMenuAnimationEnd() {
        dataSource.clear()
        Logger.d(TAG, "getDataSource -> START")
        val msgList = MessageTextFormatter.searchChats("", false, true)
        Logger.d(TAG, "getDataSource -> MSG LIST FINISH")
        val contactList = AvatarManager.getContactList()
        Logger.d(TAG, "getDataSource -> DB FINISH")
        val me = NotificationEngine.getInstance().zangiProfileService.getProfile()
        // The profile number is normalized without a plus sign and wrapped in a Conversation
        // labelled with the "you" string, so the user can forward to themselves.
        val myNumber = PhoneNumbers.toNumberWithoutPlus(me.number, PhoneNumbers.getZipCode(), false)
        val myConversation = Conversation()
        myConversation.setNumber(myNumber)
        myConversation.setDisplayName(activity?.getString(R.string.you))
        myConversation.conversationName = activity?.getString(R.string.you)
        val contactFavorites = LinkedList<ForwardItem>()
        val noneFavoriteContact = LinkedList<ForwardItem>()
        val chatsList = LinkedList<ForwardItem>()
        run {
            var i = 0
            while (i < msgList.size) {
                val c = msgList[i] as Conversation
                // Chats whose display number equals the own conversation's are skipped, so the
                // user appears only once, in the personal row.
                if (c.displayNumber != myConversation.displayNumber) {
                    chatsList.add(ForwardItem(-100, null, c, ForwardItem.ForwardItemType.CHAT_TYPE, null, false))
                }
                i++
            }
        }
        Logger.d(TAG, "getDataSource -> MSG LIST FINISH")
        if (contactList != null) {
            var i = 0
            val ln = contactList!!.size
            while (i < ln) {
                val contact = contactList!![i]
                // Only contacts flagged isZangi are offered, and favorites are split from the
                // rest. The extId!! means every such contact must carry an extId.
                if (contact.isZangi) {
                    if (contact.isFavorite) {
                        contactFavorites.add(ForwardItem(contact.extId!!, contact, null, ForwardItem.ForwardItemType.FAVORITE_TYPE, null, false))
                    } else {
                        noneFavoriteContact.add(ForwardItem(contact.extId!!, contact, null, ForwardItem.ForwardItemType.CONTACT_TYPE, null, false))
                    }
                }
                i++
            }
        }
        Logger.d(TAG, "getDataSource -> CONTACT LIST FINISH")
        // Header rows carry id 0 and no contact or conversation, so only their type and title tell
        // them apart.
        dataSource.add(ForwardItem(0, null, null, ForwardItem.ForwardItemType.CREATE_CONTACT_TYPE, null, false))
        dataSource.add(ForwardItem(0, null, null, ForwardItem.ForwardItemType.TITLE_TYPE, getString(R.string.you), false))
        dataSource.add(ForwardItem(0, null, myConversation, ForwardItem.ForwardItemType.PERSONAL_TYPE, null, false))
        if (contactFavorites.size > 0) {
            dataSource.add(ForwardItem(0, null, null, ForwardItem.ForwardItemType.TITLE_TYPE, getString(R.string.favorites), false))
        }
        dataSource.addAll(contactFavorites)
        if (chatsList.size > 0) {
            dataSource.add(ForwardItem(0, null, null, ForwardItem.ForwardItemType.TITLE_TYPE, getString(R.string.recent_chats), false))
        }
        dataSource.addAll(chatsList)
        if (noneFavoriteContact.size > 0) {
            dataSource.add(ForwardItem(0, null, null, ForwardItem.ForwardItemType.TITLE_TYPE, getString(R.string.indicator_contacts), false))
        }
        dataSource.addAll(noneFavoriteContact)
        Logger.d(TAG, "getDataSource -> FINISH")
        // Resolve missing conversation names off the UI thread
        ZangiApplication.getMainExecutorService().execute(Runnable {
            // Fills in only names that are still null. filterContacts resolves the same names
            // lazily for any conversation this job has not reached yet, so either path leaves the
            // name set.
            for (item in msgList) {
                val conversation = item as Conversation
                if (conversation.conversationName == null) {
                    conversation.conversationName = EmoticonHelper.getSenderName(context, conversation)
                }
            }
        })
    }

    /**
     * A null or empty text restores the full list. Otherwise dataSource is walked in order.
     * Contact rows match on display name or on any of their numbers. Chat rows match on
     * conversation name, E.164 number, last message text, or display number. Section titles are
     * held back and inserted just before the first match of their section, then cleared so each
     * appears only once. A section with no match loses its title. Create-contact, the personal row
     * and the "You" title are never copied into the result.
     */
    fun filterContacts(text: String?) {
        if (text == null || text.length <= 0) {
            verticalAdapter.updateItems(dataSource)
        } else {
            // The query is lowercased so names match regardless of case. The number fields are
            // compared as they are.
            val fl = text!!.lowercase()
            var filterText = fl
            // For example, "+374" becomes "374", so a typed plus sign does not block matches
            // against numbers stored without one. A query of only "+" becomes empty, which every
            // field contains.
            if (fl.contains("+")) {
                filterText = fl.replace("+", "")
            }
            val filterData = LinkedList<ForwardItem>()
            var favoriteTitle: ForwardItem? = null
            var chatTitle: ForwardItem? = null
            var contactTitle: ForwardItem? = null
            for (info in dataSource) {
                if (info.type === ForwardItem.ForwardItemType.FAVORITE_TYPE || info.type === ForwardItem.ForwardItemType.CONTACT_TYPE || info.type === ForwardItem.ForwardItemType.CHAT_TYPE) {
                    // Rows backed by a contact are checked here. Rows without a contact fall
                    // through to the conversation branch below.
                    if (info.contact != null) {
                        val nameValue = info.contact!!.displayName
                        val name = nameValue!!.lowercase()
                        if (name.contains(filterText)) {
                            if (info.type === ForwardItem.ForwardItemType.CONTACT_TYPE) {
                                if (contactTitle != null) {
                                    filterData.add(contactTitle)
                                    contactTitle = null
                                }
                            } else if (info.type === ForwardItem.ForwardItemType.FAVORITE_TYPE) {
                                if (favoriteTitle != null) {
                                    filterData.add(favoriteTitle)
                                    favoriteTitle = null
                                }
                            }
                            filterData.add(info)
                        } else {
                            // Each number is tried in full, national and E.164 form. The first
                            // form that contains the query adds the row and breaks out of the
                            // loop, so a contact with several matching numbers is added only once.
                            val nn = info.contact!!.numbers
                            if (nn != null) {
                                for (n in nn) {
                                    val displayNumber = n.fullNumber
                                    if (displayNumber != null) {
                                        if (displayNumber.contains(filterText)) {
                                            if (info.type === ForwardItem.ForwardItemType.CONTACT_TYPE) {
                                                if (contactTitle != null) {
                                                    filterData.add(contactTitle)
                                                    contactTitle = null
                                                }
                                            } else if (info.type === ForwardItem.ForwardItemType.FAVORITE_TYPE) {
                                                if (favoriteTitle != null) {
                                                    filterData.add(favoriteTitle)
                                                    favoriteTitle = null
                                                }
                                            }
                                            filterData.add(info)
                                            break
                                        }
                                    }
                                    val number = n.number
                                    if (number != null) {
                                        if (number.contains(filterText)) {
                                            if (info.type === ForwardItem.ForwardItemType.CONTACT_TYPE) {
                                                if (contactTitle != null) {
                                                    filterData.add(contactTitle)
                                                    contactTitle = null
                                                }
                                            } else if (info.type === ForwardItem.ForwardItemType.FAVORITE_TYPE) {
                                                if (favoriteTitle != null) {
                                                    filterData.add(favoriteTitle)
                                                    favoriteTitle = null
                                                }
                                            }
                                            filterData.add(info)
                                            break
                                        }
                                    }
                                    val e164Number = n.e164Number
                                    if (e164Number != null) {
                                        if (e164Number.contains(filterText)) {
                                            if (info.type === ForwardItem.ForwardItemType.CONTACT_TYPE) {
                                                if (contactTitle != null) {
                                                    filterData.add(contactTitle)
                                                    contactTitle = null
                                                }
                                            } else if (info.type === ForwardItem.ForwardItemType.FAVORITE_TYPE) {
                                                if (favoriteTitle != null) {
                                                    filterData.add(favoriteTitle)
                                                    favoriteTitle = null
                                                }
                                            }
                                            filterData.add(info)
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    } else if (info.conversation != null) {
                        val conv = info.conversation
                        // The name may still be null if the background pass in onMenuAnimationEnd
                        // has not reached this conversation yet, so it is resolved here before
                        // lowercasing.
                        if (conv!!.conversationName == null) {
                            conv.conversationName = EmoticonHelper.getSenderName(context, conv)
                        }
                        val conversationName = conv.conversationName
                        val name = conversationName!!.lowercase()
                        if (name.contains(filterText)) {
                            if (info.type === ForwardItem.ForwardItemType.CHAT_TYPE) {
                                if (chatTitle != null) {
                                    filterData.add(chatTitle)
                                    chatTitle = null
                                }
                            }
                            filterData.add(info)
                        } else {
                            val convB = conv.e164number
                            if (convB.contains(filterText)) {
                                if (info.type === ForwardItem.ForwardItemType.CHAT_TYPE) {
                                    if (chatTitle != null) {
                                        filterData.add(chatTitle)
                                        chatTitle = null
                                    }
                                }
                                filterData.add(info)
                            } else {
                                // A conversation without a last message is compared as an empty
                                // string. That matches only an empty query.
                                var lastMsg = conv.lastMessage?.msg
                                var name = (lastMsg ?: "").lowercase()

                                if (name.contains(filterText)) {
                                    if (info.type === ForwardItem.ForwardItemType.CHAT_TYPE) {
                                        if (chatTitle != null) {
                                            filterData.add(chatTitle)
                                            chatTitle = null
                                        }
                                    }
                                    filterData.add(info)
                                } else {
                                    lastMsg = conv.displayNumber
                                    if (lastMsg!!.contains(filterText)) {
                                        if (info.type === ForwardItem.ForwardItemType.CHAT_TYPE) {
                                            if (chatTitle != null) {
                                                filterData.add(chatTitle)
                                                chatTitle = null
                                            }
                                        }
                                        filterData.add(info)
                                    }
                                }
                            }
                        }
                    }
                } else if (info.type === ForwardItem.ForwardItemType.TITLE_TYPE) {
                    // Titles are recognized by comparing their text with the same string resources
                    // used when onMenuAnimationEnd added them.
                    if (info.title == getString(R.string.favorites)) {
                        favoriteTitle = info
                    }
                    if (info.title == getString(R.string.recent_chats)) {
                        chatTitle = info
                    }
                    if (info.title == getString(R.string.indicator_contacts)) {
                        contactTitle = info
                    }
                }
            }
            verticalAdapter.updateItems(filterData)
        }
    }

    /**
     * Runs when the send button is pressed. Messages come from the host intent in this order of
     * preference: the id list, with each id looked up in storage; else a non-empty serialized
     * message list; else a single serialized message. Each selected row is then forwarded. A
     * selected chat is opened afterwards only when exactly one row is selected. A contact's
     * conversation is opened only when that contact has exactly one number, and every number of a
     * contact with several numbers receives the messages without opening anything.
     */
    private fun readForwardExtras(forwardingLayout: View) {
        val intent = activity?.intent
        phoneNumbers = intent?.getStringArrayListExtra(Constants.forwardMessageObjectIdsListExtra)
        val messagesObject = intent?.getSerializableExtra(Constants.forwardMessageObjectsExtra)
        progressBarRel = forwardingLayout.findViewById<View>(R.id.progress_bar_rel)
        if (phoneNumbers != null) {
            messages = ArrayList(phoneNumbers!!.size)
            for (i in phoneNumbers!!.indices) {
                val m = BaseScreenFragment.getStorageService().findMessage(phoneNumbers!!.get(i))
                messages!!.add(m)
            }
        } else if (messagesObject != null && (messagesObject as ArrayList<*>).size > 0) {
            messages = messagesObject as ArrayList<ZangiMessage>
        } else {
            progressBarRel!!.visibility = View.GONE
            // In this last branch the single-message extra is cast without a null check, so the
            // intent must carry it whenever neither list is present.
            val messageObject = intent?.getSerializableExtra(Constants.forwardMessageObjectExtra) as ZangiMessage
            messages = ArrayList(1)
            messages!!.add(messageObject)
        }
        Logger.d(TAG, "FORWARD -> forward Item Count")
        // Iterates a HashSet copy of the selection. Equal rows are therefore forwarded once, and
        // changes to the adapter's selection during the loop do not affect the iteration.
        val selectedList = HashSet(verticalAdapter.getSelectedItems())
        for (forwardItem in selectedList) {
            if (forwardItem.conversation != null) {
                if (verticalAdapter.getSelectedItems().size > 1) {
                    forwardToChat(forwardItem.conversation, false)
                } else {
                    forwardToChat(forwardItem.conversation, true)
                }
            } else if (forwardItem.contact != null) {
                // A contact row with an empty number list sends nothing.
                if (forwardItem.numbers.size > 1) {
                    for (phone in forwardItem.numbers) {
                        forwardToNumber(phone, forwardItem.contact, false)
                    }
                } else if (forwardItem.numbers.size > 0) {
                    forwardToNumber(forwardItem.numbers[0], forwardItem.contact, true)
                }
            }
        }
        activity?.finish()
    }

    /**
     * Opens a one-to-one chat with the given number. If the contact is null or lacks an extId, the
     * contact service is asked for one by the normalized number. With a contact, the conversation
     * is bound to it; without one, the conversation holds only the number. All conversation
     * screens are closed first. The chat then opens inside HomeActivity's drawer_layout when
     * HomeActivity exists, and otherwise with no host activity.
     */
    override fun startConversation(number: String, displayName: String, c: ZangiContact?, sms: Boolean) {
        val intNumber = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false)
        Logger.d(TAG, "!!!!!Start conversation with " + intNumber!!)
        var contact = c
        if (contact == null || contact.extId == null) {
            contact = NotificationEngine.getInstance().getContactService().getContactByNumber(intNumber)
        }
        val conversation = Conversation()
        conversation.conversationName = displayName
        conversation.setGroup(false)
        if (contact != null) {
            conversation.setContactNumber(contact, intNumber)
            conversation.setContact(contact)
        } else {
            conversation.setNumber(intNumber)
        }
        conversation.conversationName = displayName
        ConversationManager.closeAllScreens()
        if (HomeActivity.getInstance() == null) {
            ConversationManager.openConversation(conversation, null, null, null)
        } else {
            ConversationManager.openConversation(conversation, HomeActivity.getInstance() as FragmentActivity, R.id.drawer_layout, null)
        }
    }

    /**
     * Normalizes the phone number without a plus sign. A null result shows invalid_number and
     * sends nothing. A blocked number gets the block dialog from canForwardTo and receives no
     * messages. When sms is true, the target chat is then shown in one of three ways: through an
     * intent carrying the number as jid while ConversationManager.callActivityRef is set, as a
     * broadcast to a visible video call screen, or through startConversation. The activity is
     * finished afterwards, even when the number was blocked.
     */
    private fun forwardToNumber(phone: String, contact: ZangiContact?, sms: Boolean) {
        Logger.d("ssssssssss", "FORWARD -> startConversation START")
        val dnumber = PhoneNumbers.toNumberWithoutPlus(phone, PhoneNumbers.getZipCode(), false)
        if (dnumber != null) {
            if (canForwardTo(dnumber)) {
                ConversationManager.forwardMessages(dnumber, messages!!, false)
                if (sms) {
                    if (ConversationManager.callActivityRef != null) {
                        val intent = Intent()
                        intent.putExtra("com.simusamobi.voip.c_jid", dnumber)
                        if (HomeActivity.getInstance() != null) {
                            ConversationManager.openFromIntent(intent, HomeActivity.getInstance() as FragmentActivity, R.id.drawer_layout)
                        } else {
                            ConversationManager.openFromIntent(intent, null, null)
                        }
                    } else if (CallingFragmentActivity.getInstance() != null && VideoCallFragment.screenVisible) {
                        ZangiMainApplication.getContext().sendBroadcast(Intent(Constants.showChatInVideoCallAction).putExtra("com.simusamobi.voip.c_jid", dnumber).putExtra("show", true))
                        Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
                    } else {
                        // readForwardExtras passes only non-null contacts here, but the contact's
                        // name must also be non-null for the !! to hold.
                        val displayName = contact!!.name
                        startConversation(phone, displayName!!, contact, false)
                    }
                }
            }
            if (sms) {
                activity?.finish()
            }
            return
        }

        showMessageRes(R.string.invalid_number)
    }

    /**
     * Forwards to an existing chat unless it is null or disabled. It uses the chat's jid and group
     * flag, after checking its E.164 number against the block list. With sms true, it shows that
     * chat the same three ways as forwardToNumber, marks it forwarded in the last case, and
     * finishes the activity. Unlike forwardToNumber, a blocked chat does not finish the activity
     * here.
     */
    private fun forwardToChat(c: Conversation?, sms: Boolean) {
        Logger.d(TAG, "FORWARD -> chatItemClickFunctional START")
        if (c == null) return
        if (c.isDisabled) {
            return
        }
        val entryNumber = c.e164number
        if (canForwardTo(entryNumber)) {
            Logger.d(TAG, "FORWARD -> chatItemClickFunctional in function")
            val conversationJid = c.conversationJid
            ConversationManager.forwardMessages(conversationJid, messages!!, c.isGroup)
            if (sms) {
                if (ConversationManager.callActivityRef != null) {
                    val intent = Intent()
                    intent.putExtra("com.simusamobi.voip.c_jid", c.conversationJid)
                    if (HomeActivity.getInstance() != null) {
                        ConversationManager.openFromIntent(intent, HomeActivity.getInstance() as FragmentActivity, R.id.drawer_layout)
                    } else {
                        ConversationManager.openFromIntent(intent, null, null)
                    }
                } else if (CallingFragmentActivity.getInstance() != null && VideoCallFragment.screenVisible) {
                    ZangiMainApplication.getContext().sendBroadcast(Intent(Constants.showChatInVideoCallAction).putExtra("com.simusamobi.voip.c_jid", c.conversationJid).putExtra("show", true))
                    Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
                } else {
                    c.setForwarded(true)
                    ConversationManager.openConversation(c, HomeActivity.getInstance() as FragmentActivity?, R.id.drawer_layout, null)
                }
                activity?.finish()
            }
        }
    }

    /**
     * Returns false and shows the block dialog for that number when the block service has an entry
     * for it. Otherwise it returns true.
     */
    private fun canForwardTo(number: String): Boolean {
        val manager = NotificationEngine.getInstance().getBlockContactService()
        if (manager.getBlockedNumber(number) != null) {
            CallHelper.showBlockContactDialog(activity, number, null)
            return false
        }
        return true
    }

    /**
     * Stores a fresh ContactInfoItem through AvatarManager.setContactItem, with a number list
     * holding one empty string. It then starts AddContact with request code 100.
     */
    override fun onCreateContactRequested() {
        val context = ContactInfoItem()
        val addContactIntent = Intent(getContext(), AddContact::class.java)
        val phoneNumberArray = ArrayList<String>()
        phoneNumberArray.add("")
        context.numbers = phoneNumberArray
        AvatarManager.setContactItem(context)
        startActivityForResult(addContactIntent, 100)
    }

    /**
     * A new selection is treated as the last position in the strip. That chip is rebound and
     * scrolled into view with a 2 px offset. On deselection the whole strip is redrawn instead.
     * The send button is updated in both cases.
     */
    override fun onItemSelectionChanged(position: Int, selected: Boolean) {
        if (selected) {
            horizontalAdapter.notifyItemChanged(verticalAdapter.getSelectedItems().size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.getSelectedItems().size - 1, 2)
        } else {
            horizontalAdapter.notifyDataSetChanged()
        }
        updateSandButtonVisibility()
    }

    /**
     * Here position is the chip's index in the strip. The matching selection is cleared in the
     * vertical adapter, the chip's removal is animated, and the chips after it are rebound to
     * their new indexes.
     */
    override fun onItemRemoved(position: Int) {
        verticalAdapter.clearSelectionAt(position)
        horizontalAdapter.notifyItemRemoved(position)
        // The count is the remaining selection size. For example, removing index 1 of 4 leaves 3
        // selections and rebinds positions 1 to 3.
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.getSelectedItems().size)
        updateSandButtonVisibility()
    }

    private fun updateSandButtonVisibility() {
        if (verticalAdapter.getSelectedItems().size > 0) {
            sandButton.visibility = View.VISIBLE
        } else {
            sandButton.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the full list on the main thread and resets the vertical adapter to it, which
     * discards any active filter. It runs only while the fragment is attached, because
     * onMenuAnimationEnd calls getString, which needs an attached fragment.
     */
    fun onClose() {
        if (isAdded && context != null) {
            ZangiApplication.getMainHandler().post(Runnable {
                onMenuAnimationEnd()
                verticalAdapter.updateItems(dataSource)
                verticalAdapter.notifyDataSetChanged()
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Used as the log tag and also passed to setPendingNumber in init.
         */
        private val TAG = MessageForwardFragment::class.java.canonicalName
    }
}
