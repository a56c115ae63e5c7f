package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.content.BroadcastReceiver
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.mute.MuteSetting
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentCallEntry
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback
import com.zalrebex.zangi.utils.DateTimeUtils
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import org.jetbrains.anko.doAsync

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    companion object {

        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    val allowCalls = false

    private var contactAdapter: InfoNumberAdapter? = null
    private lateinit var recentAdapter: RecentInfoAdapter

    private lateinit var numbersListView: ListView

    private var blurredAvatar: Bitmap? = null

    //block
    private var blockNumber: ZangiBlockNumber? = null

    //receivers
    private var contactChangeReceiver: BroadcastReceiver? = null
    private var blockStateReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null

    //menu
    private var optionsMenu: Menu? = null

    //bool
    private var isBlockedContact: Boolean = false
    private  var isChooseNumberFlow = false

    //appBar
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null

    //text
    private var contactName: TextView? = null
    private var contactStatus: TextView? = null


    private lateinit var recentOutgoingDate: TextView
    private lateinit var recentListDivider: View

    private lateinit var notificationDivider: View

    private lateinit var notificationLayout: LinearLayout
    private var countLayout: LinearLayout? = null

    //booleans
    private var isContactDeleted: Boolean = false

    var includeAllNumbers: Boolean = true

    private var animate = true


    //obj
    private var contact: ZangiContact? = null

    private var recentContact: RecentCall? = null

    private var smsContact: Conversation? = null

    private lateinit var recentItems: ArrayList<RecentCallEntry>

    var hasCallPermission = false

    private var callInfo: ContactInfo? =  null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getConversationSettingsService().deleteConversationSettings(smsContact)

        registerReceivers()
        isBlockedContact = true

        if (isChooseNumberFlow) {
            showContactInfo(contact, callInfo, recentContact, false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        instance = WeakReference(null)
        getConversationSettingsService().resetSettings()
        unregisterReceivers()
        clearCache()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        inflater?.inflate(R.menu.contact_info_page, menu)
        optionsMenu = menu
        updateMenuItems()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {

            R.id.edit_contact_button -> {
                createContactFromZangi()
            }

            R.id.recent_add_contact_button -> {
                onCreateContactRequested()
            }

            android.R.id.home -> {
                val currentApiVersion = Build.VERSION.SDK_INT
                activity!!.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateMenuItems() {
        var check: Any? = null
        if (recentContact != null && !TextUtils.isEmpty(recentContact?.phone)) {
            check = NotificationEngine.getInstance().databaseService.getContactByNumber(recentContact?.phone)
        } else if (callInfo == null && contact != null) {
            check = contact
        }

        if (check != null) {
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = true
        } else {
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
        }
    }

    override fun setLoading(loading: Boolean) {
        isChooseNumberFlow = loading
    }

    override fun showContactInfo(contact: ZangiContact?, callInfo:ContactInfo?, recentContact: RecentCall?, animate: Boolean) {
        if (activity == null && !isAdded)
            return

        if (!isBlockedContact)
            return

        this.contact = contact
        this.recentContact = recentContact
        this.callInfo = callInfo
        if (isContactDeleted) {
            updateMenuItems()
            isContactDeleted = false
        }

        if (this.contact == null && this.recentContact != null) {
            bindRecentGroup()
            bindZangiContact()
        }  else  if (this.contact == null && callInfo != null) {
            bindRecentContact()
        } else {
            bindZangiContact()
        }
        if(hasCallPermission) {
            loadRecentCalls()
            recentAdapter.update(recentItems)
            if (recentItems.isEmpty()) {
                ViewUtils.hide(recentOutgoingDate)
                ViewUtils.hide(recentListDivider)
                ViewUtils.hide(numbersListView)
            } else if (recentContact != null) {
                ViewUtils.show(recentOutgoingDate)
                ViewUtils.show(recentListDivider)
                ViewUtils.show(numbersListView)
                recentOutgoingDate.text = DateTimeUtils.formatLongDate(recentContact!!.timestamp)
            }
        }else{
            ViewUtils.hide(numbersListView)
            ViewUtils.hide(recentListDivider)
            ViewUtils.hide(recentOutgoingDate)
        }

        Thread(Runnable {
            if (this.contact != null) {

                val zipCode = PhoneNumbers.getZipCode()

                val curContactPhone = PhoneNumbers.getDisplayName()
                for (curNumber in this.contact?.onlyZangiNumbersList ?: return@Runnable) {
                    val curNumberStr = PhoneNumbers.toNumberWithoutPlus(curNumber.number, zipCode, false)

                    if (TextUtils.isEmpty(curNumberStr)) {
                        continue
                    }

                    if (curNumberStr != curContactPhone) {
                        NotificationEngine.getInstance().contactImporter.importNumber(curNumberStr)
                    }

                }
            }
        }).run()

        if (smsContact != null) {
            var muteSetting: MuteSetting? = null
            doAsync {
                muteSetting = getConversationSettingsService().getConversationInfo(smsContact)

                this@ContactInfoScreen.activity!!.runOnUiThread {
                    if (muteSetting != null) {
                        showMuteStatus(muteSetting!!.muteType, muteSetting!!.muteEndTime, getRowValue(notificationLayout), true)
                    }
                }
            }

            val contact = ZangiEngine.getInstance().databaseService.getContactByNumber(smsContact?.jid)
            if (contact != null) {

                val items = ArrayList<InfoNumberItemSource>()
                for (number in contact.numbers) {
                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumbers.isShortCode(number.number)
                    }

                    items.add(InfoNumberItemSource(number.number, number.label, getNumberStatusText(number), isZangi, number.isFavorite, number.fullNumber == smsContact?.jid))
                }

                contactAdapter?.updateItems(items)
            } else {
                val number = ZangiEngine.getInstance().databaseService.getNumberByValue(smsContact?.jid)

                if (number == null) {
                    contactAdapter?.showSingleItem(InfoNumberItemSource(smsContact?.jid, null, null, true, false, true))
                } else {
                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumbers.isShortCode(number.number)
                    }

                    contactAdapter?.showSingleItem(InfoNumberItemSource(smsContact?.jid, number.label, getNumberStatusText(number), isZangi, number.isFavorite, true))
                }

            }
            ViewUtils.show(notificationLayout)
            ViewUtils.show(notificationDivider)
        } else {
            ViewUtils.hide(notificationLayout)
            ViewUtils.hide(notificationDivider)
        }

        if (this.contact != null) {
            if (animate) {
                doAsync{
                    val avatarCache = AvatarManager.instance.loadAvatar(this@ContactInfoScreen.contact, PhoneNumbers.toNumberWithoutPlus(this@ContactInfoScreen.contact!!.ppUriSuffix, PhoneNumbers.getZipCode(), false), getAvatarWidth(), getAvatarHeight(), context!!)
                    blurredAvatar = avatarCache.first
                    this@ContactInfoScreen.animate = avatarCache.second

                    this@ContactInfoScreen.activity!!.runOnUiThread {
                        setContactImage(this@ContactInfoScreen.animate, blurredAvatar)
                    }
                }
            } else {
                setContactImage(this.animate, blurredAvatar)
            }


            val countStr = if (this.contact?.ppUriSuffix.isNullOrEmpty()) "0" else NotificationEngine.getInstance().databaseService.getMessageCountFor(this.contact?.ppUriSuffix).toString()
            countLayout?.let{
                getRowValue(it)?.text = countStr
            }
        }
    }

    private fun loadRecentCalls() {
        if (recentContact != null) {
            recentItems.clear()

            for (entry in recentContact!!.entries) {
                if (entry.duration == 0L && entry.callType == CallType.OUTGOING) {
                    entry.callType = CallType.CANCELED
                }

                when (entry.callType) {
                    CallType.OUTGOING, CallType.CANCELED, CallType.ZANGI_OUT -> recentItems.add(entry)

                    CallType.INCOMING, CallType.MISSED, CallType.CALLBACK -> recentItems.add(entry)
                    else -> {
                    }
                }
            }
        }
    }
}
