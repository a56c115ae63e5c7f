package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.util.Pair
import android.widget.LinearLayout
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AddContact
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumbersAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.data.AddContactHolder
import com.zalrebex.zangi.items.AddContactItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.callbacks.ActionResultCallback
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import java.util.ArrayList

// Contact info screen: add-to-contacts, invite, group, favourite, shared media, block and call actions,
// and the permission checks before them.
class ContactInfoScreen : BaseScreenFragment(), InfoNumbersAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout

    private var phoneNumbers: ArrayList<String>? = null

    private var isContactDeleted = false

    private var contact: ZangiContact? = null
    private var recentContact: RecentCall? = null
    private var contactInfo: ContactInfo? = null

    private var includeAllNumbers = true

    private var contactUpdatePending: Boolean = false

    private fun createContactFromZangi() {
        isContactDeleted = true
        val stringList = mutableListOf<String>()
        contact?.let { zangiContact ->
            zangiContact.numbers.forEach { stringList.add(it.fullNumber) }

            val extId = zangiContact.extId
            val contactId = zangiContact.id
            var displayName = zangiContact.displayName
            var firstName = zangiContact.firstName
            var lastName = zangiContact.lastName

            // A name that is only a phone number is not carried over to the new contact
            val nm = zangiContact.name
            val ln = zangiContact.lastName
            if (nm != null && ln != null && nm.startsWith("+") && nm.contains(ln)) {
                displayName = ""
                firstName = null
                lastName = null
            }

            val contactItem = AddContactItem(displayName, firstName, lastName, stringList, extId, contactId)
            AddContactHolder.setContactItem(contactItem)
            AddContactHolder.setContact(zangiContact)
        }
        val intent = Intent(context, AddContact().javaClass)
        context!!.startActivity(intent)
    }


    fun onCreateContactRequested() {
        isContactDeleted = true
        if (recentContact == null && contactInfo == null) return
        if (recentContact != null) {
            AbstractZangiActivity.startAddContactActivity(activity, recentContact?.phone, "", true)
            return
        }
        if (contactInfo != null) {
            var phoneNumbersEx = arrayListOf<String>()
            var numbers: ArrayList<ZangiNumber> = arrayListOf()

            if (contactInfo != null) {
                isContactDeleted = false

                if (contactInfo!!.numbers != null) {
                    numbers = contactInfo!!.numbers as ArrayList<ZangiNumber>
                    contactInfo!!.numbers!!.mapTo(phoneNumbersEx) { it.fullNumber }
                }

                val contactItem = AddContactItem(contactInfo?.displayName, null, null, phoneNumbersEx, null, null, numbers)
                AddContactHolder.setContactItem(contactItem)
            }

            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {
            AbstractZangiActivity.startAddContactActivity(activity, contactInfo?.phoneNumber, contactInfo?.displayName, true)
        }

    }

    private fun inviteBySmsAction() {
        includeAllNumbers = false
        phoneNumbers?.let {
            when (it.size) {
                0 -> {
                }
                1 -> inviteBySms(it[0])
                else -> {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.NumberFilter.ALL,
                        includeAllNumbers
                    )
                    val text = resources.getText(R.string.invite_by_SMS) as String
                    showNumbersBottomSheet(ContactAction.INVITE, text, adapter)
                }
            }
        }
    }

    private fun chooseNumberForGroupAction() {
        var contact = this.contact
        if (contact == null) {
            if (contactInfo == null) return
            contact = ZangiContact()
            contact.numbers = contactInfo!!.numbers
            contact.extId = contactInfo!!.extId
        }

        val numbers = contact.numbers
        if (numbers.isNullOrEmpty()) return

        when (numbers.size) {
            1 -> openContactsForChat(numbers[0].number, contact.extId)
            else -> {
                val onlyZangiNumbers = contact.onlyZangiNumbersList
                if (onlyZangiNumbers.isNullOrEmpty()) {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.NumberFilter.ALL,
                        true
                    )
                    val text = resources.getText(R.string.choose_number) as String
                    showNumbersBottomSheet(ContactAction.CREATE_GROUP, text, adapter)

                } else if (onlyZangiNumbers.size == 1) {
                    val firstZangiNumber = onlyZangiNumbers[0]
                    openContactsForChat(firstZangiNumber.number, firstZangiNumber.contactExtId)
                } else {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.NumberFilter.ALL,
                        true
                    )
                    val text = resources.getText(R.string.choose_number) as String
                    showNumbersBottomSheet(ContactAction.CREATE_GROUP, text, adapter)
                }
            }
        }
    }

    private fun addToFavoritesAction() {
        includeAllNumbers = false
        phoneNumbers?.let { numbers ->
            when (numbers.size) {
                0 -> {
                }
                1 -> {
                    setFavoriteNumber(numbers[0], true)
                    ViewUtils.hide(addToFavoriteLayout)
                }
                else -> {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.NumberFilter.NO_FAVORITES,
                        includeAllNumbers
                    )

                    if (adapter.count > 0) {
                        val text = resources.getText(R.string.add_to_favorites) as String
                        showNumbersBottomSheet(ContactAction.ADD_TO_FAVORITE, text, adapter)
                    } else {
                        ViewUtils.hide(addToFavoriteLayout)
                    }
                }
            }
        }
    }


    private fun checkContactsPermission2Action() {
        if (PermissionHelper.checkPermissions(
                activity,
                1007,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(answeredList: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                        if (allGranted) {
                            chooseChatBackground()
                        }
                    }
                })
        )
            chooseChatBackground()
    }

    private fun openSharedMediaAction() {
        val defaultRegionCode = PhoneNumbers.getDefaultRegionCode()
        if (contact?.onlyZangiNumbersList != null) {
            val zangiNumbers = contact!!.onlyZangiNumbersList!!
            val phoneNumbers = mutableListOf<String>()

            for (i in 0 until zangiNumbers.size) {
                phoneNumbers.add(zangiNumbers[i].number)
            }

            val list = mutableListOf<String>()
            for (phoneNumber in phoneNumbers) {
                val number = PhoneNumbers.normalizeNumber(phoneNumber, defaultRegionCode, false)
                if (number != null) list.add(number)
            }

            val zangiPhoneNumbers = list.toTypedArray()
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(Constants.SHARED_MEDIA_NUMBERS, zangiPhoneNumbers)
            startActivity(intent)
            contactUpdatePending = true
        }
    }

    private fun toggleBlockContactAction() {
        val numbers = mutableListOf<String>()
        if (contact != null) {
            val defaultRegionCode = PhoneNumbers.getDefaultRegionCode()
            for (number in contact!!.numbers) {
                val num = PhoneNumbers.normalizeNumber(number.number, defaultRegionCode, false)
                if (num != null) {
                    if (!numbers.contains(num)) numbers.add(num)
                }
            }
        }
        // The row's text tells whether the contact is blocked now
        if (getRowText(blockContactLayout) == activity!!.getString(R.string.block_contact)) {
            blockContacts(numbers, getLayoutText(blockContactLayout))
        } else {
            unblockContacts(numbers, getLayoutText(blockContactLayout))
        }
    }


    private fun checkCallOutPermissionAction() {
        if (PermissionHelper.checkPermissions(
                activity,
                1001,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(answeredList: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                        if (allGranted) {
                            startCallOutAction()
                        }
                    }
                })
        )
            startCallOutAction()
    }

    private fun checkVideoCallPermissionAction() {
        if (PermissionHelper.checkPermissions(
                activity,
                1009,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(answeredList: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                        if (allGranted) {
                            startFreeVideoCallAction()
                        }
                    }
                })
        )
            startFreeVideoCallAction()
    }

    private fun checkFreeCallPermissionAction() {
        if (PermissionHelper.checkPermissions(
                activity,
                1001,
                true,
                object : PermissionHelper.PermissionCallback {
                    override fun onResult(answeredList: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                        if (allGranted) {
                            startFreeCallAction()
                        }
                    }
                })
        ) startFreeCallAction()
    }

    private fun startFreeCallAction() {
        CallHelper.canStartCall(false)
        val text = resources.getText(R.string.free_call) as String
        chooseNumberForAction(ContactAction.FREE_CALL, text)
    }

    private fun startFreeVideoCallAction() {
        if (!CallHelper.canStartCall(true)) return
        val text = resources.getText(R.string.video_call) as String
        chooseNumberForAction(ContactAction.FREE_VIDEO_CALL, text)
    }

    private fun startCallOutAction() {
        includeAllNumbers = false
        var contact = this.contact
        if (contact == null || phoneNumbers == null) {
            if (contactInfo == null) return
            contact = ZangiContact()
            contact.numbers = contactInfo!!.numbers
            contact.extId = contactInfo!!.extId
            contact.name = contactInfo!!.photoUri
        }

        phoneNumbers?.let {
            when (it.size) {
                0 -> {
                }
                1 -> CallHelper.callOut(activity, it[0], object : ActionResultCallback {
                    override fun onResult(success: Boolean) {
                        if (success) {
                            setRowText(blockContactLayout, R.string.block_contact)
                        }
                    }
                })
                else -> {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.NumberFilter.ALL,
                        includeAllNumbers
                    )
                    val text = resources.getText(R.string.call_out) as String
                    showNumbersBottomSheet(ContactAction.CALL_OUT, text, adapter)
                }
            }
        }
    }


    companion object{
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

}
