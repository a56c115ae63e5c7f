/*
 * Builds a screen for sending a contact card into the active conversation. It picks up a contact
 * and a selected item that were handed over through AvatarManager, then clears them. It lists the
 * contact's numbers in a ZangiNumberAdapter and fills the name field. When the send button is
 * pressed, the adapter's checkedMap is turned into ContactMessageInfo entries and passed to the
 * messaging service. The views are built in code by createViews, which must run before
 * onCreateView touches any of the view fields.
 */
package com.zalrebex.zangi.screens

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.adapter.ZangiNumberAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.items.SelectableNumber
import com.zalrebex.zangi.screens.contacts.ContactsMultiSelectFragment
import com.simusamobi.voip.R
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class SendContactFragment : SwipeBackFragment() {
    private val tag = SendContactFragment::class.java.canonicalName
    private var nameField: EditText? = null

    private var contactList: RecyclerView? = null
    private var sendButton: FloatingActionButton? = null
    private var contactItem: SelectableNumber? = null
    private var zangiContact: ZangiContact? = null
    private var layoutManager: LinearLayoutManager? = null
    private var numbers: java.util.ArrayList<ZangiNumber>? = null
    private lateinit var numbersAdapter: ZangiNumberAdapter
    private var infoText: TextView? = null
    /**
     * Emptied by clearViewCache, which onDestroyView calls.
     */
    private var viewCache2: HashMap<*, *>? = null

    fun getScreenTag(): String? = tag

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.setTitle(getString(R.string.info_title))
        setSwipeEnabled(true)

        createViews()

        // AvatarManager holds these values only until this screen takes them. Setting them to null
        // right after stops a later screen from reusing a stale contact.
        contactItem = AvatarManager.groupItem
        zangiContact = AvatarManager.contact

        AvatarManager.groupItem = null
        AvatarManager.contact = null

        // The adapter receives the contact's numbers as an ArrayList, or null if no contact was
        // handed over.
        numbers = zangiContact?.numbers as ArrayList<ZangiNumber>?
        nameField?.setText(contactItem?.number?.name)
        contactList?.layoutManager = LinearLayoutManager(activity)
        numbersAdapter = ZangiNumberAdapter(numbers)
        contactList?.adapter = numbersAdapter

        sendButton?.setOnClickListener {
            // An empty name makes the button do nothing, so nothing is sent and the screen stays
            // open.
            val name: String? = nameField?.text.toString()
            if (name?.isEmpty() == false) {
                val info: MutableList<ContactMessageInfo> = mutableListOf()
                val checkedMap: HashMap<ZangiNumber, Boolean>? = numbersAdapter.checkedMap
                // Each key in checkedMap becomes one entry, and the Boolean value is not read
                // here. For example, with two keys the message carries two entries.
                checkedMap?.keys?.forEach { key ->
                    if (key.fullNumber == null) {
                        key.fullNumber = ""
                    }

                    val contactInfo = ContactMessageInfo(key.fullNumber, key.number, key.label, key.isZangi)
                    info.add(contactInfo)
                }
                // With no active conversation, the click returns before sending or navigating.
                if (ConversationManager.activeConversation == null) {
                    return@setOnClickListener
                }

                // The conversation's jid and its group flag are what route the message to either a
                // one-to-one chat or a group chat.
                zangiApp.messagingService.createContactMessage(ConversationManager.activeConversation!!.getConversationJid(), null, info, name, ConversationManager.activeConversation!!.isGroup())
                val fragmentManager = activity!!.supportFragmentManager
                val transaction = fragmentManager.beginTransaction()
                val contactsMultiSelectFragment = ContactsMultiSelectFragment()
                transaction.remove(contactsMultiSelectFragment)
                transaction.commit()
                // The back stack is popped first, and then goBack leaves this screen.
                fragmentManager.popBackStack()
                goBack()
            }
        }

        return mainView
    }

    @SuppressLint("SetTextI18n", "RestrictedApi")
    private fun createViews() {
        infoText = TextView(context)
        infoText?.id = R.id.send_contact_info_tv
        val infoTextLP = RelativeLayout.LayoutParams(matchParent, wrapContent)
        infoTextLP.addRule(RelativeLayout.BELOW, appBar.id)
        infoText?.layoutParams = infoTextLP
        infoText?.let { it.horizontalPadding = ViewUtils.dpToPx(25) }
        infoText?.text = context?.resources?.getString(R.string.send_contact_info_text)
        infoText?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        infoText?.let { it.textColor = ContextCompat.getColor(context!!, R.color.color_black_for_send_contact) }
        mainView.addView(infoText)

        nameField = EditText(context)
        nameField?.id = R.id.send_contact_edit_text
        val relativeLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        relativeLayoutParams.addRule(RelativeLayout.BELOW, infoText!!.id)
        // The 72dp start inset and the 25dp end inset are converted to pixels through dpToPx.
        relativeLayoutParams.setMargins(ViewUtils.dpToPx(72), 0, ViewUtils.dpToPx(25), 0)
        nameField?.layoutParams = relativeLayoutParams
        nameField?.gravity = Gravity.BOTTOM
        // This placeholder text is overwritten in onCreateView with the selected item's name.
        nameField?.setText(R.string.abc_action_bar_home_description)
        nameField?.let { it.textColor = ContextCompat.getColor(context!!, R.color.color_black) }
        nameField?.isPressed = true
        // Puts the cursor at the end of the current text.
        nameField?.setSelection(nameField?.text?.length!!)
        mainView.addView(nameField)

        contactList = RecyclerView(context)
        contactList?.id = R.id.send_contact_recycle_view
        val contactListLP = RelativeLayout.LayoutParams(matchParent, wrapContent)
        contactListLP.addRule(RelativeLayout.BELOW, nameField!!.id)
        // The top margin of 34 is given in raw pixels, while the side margins are converted from
        // dp.
        contactListLP.setMargins(ViewUtils.dpToPx(25), 34, ViewUtils.dpToPx(25), 0)
        contactList?.layoutParams = contactListLP
        layoutManager = LinearLayoutManager(context)
        mainView.addView(contactList)

        sendButton = FloatingActionButton(context)
        sendButton?.id = R.id.send_contact_floating_btn
        val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // The bottom and right margins of 50 are raw pixels.
        layoutParams.setMargins(0, 0, 50, 50)
        sendButton?.layoutParams = layoutParams
        // Tints the button with the app's main color, replacing the default accent.
        sendButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.app_main_color))
        sendButton?.setImageResource(R.drawable.ic_send_button)
        sendButton?.scaleType = ImageView.ScaleType.CENTER_CROP
        mainView.addView(sendButton)
    }

    fun clearViewCache() {
        viewCache2?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
