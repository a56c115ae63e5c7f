package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callback.ContactInfoFragmentCallback
import com.simusamobi.voip.R
import java.lang.ref.WeakReference

// This excerpt is part of a larger class: the contact info screen. It covers
// binding the contact, recent-call and call-info data to the views, filling
// the numbers list and resetting the layout visibility.
// Members used here and declared elsewhere in the class:
//   fun hasBlockedZangiNumber(): Boolean
//   fun setRowText(layout: LinearLayout, textRes: Int)
//   fun setActionButtonsEnabled(enabled: Boolean)
//   fun updateLayoutVisibility(visible: Boolean)
//   fun loadPhoneNumbers(contact: Any)
//   fun getNumberStatusText(number: ZangiNumber): String
//   fun importUnknownNumber(number: String?)
//   fun hideKeyboard(view: View)
class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {
    companion object {

        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    private var zangiRecentGroup: RecentCall? = null
    private var smsContact: Conversation? = null
    private var hasCallPermission: Boolean = false
    private var callInfo: ContactInfo? = null

    private fun bindZangiContact() {
        contact?.takeIf { it.numbers != null }?.let { contact ->
            var name = contact.displayName ?: ""
            var trimmedName = ""
            if ((name.startsWith("0") || name.startsWith("+")) && name.length > 1)
                trimmedName = name.substring(1, name.length - 1)
            if (contact.ppUriSuffix != null) {
                if (name.isEmpty() ||
                    (!TextUtils.isEmpty(trimmedName) && contact.ppUriSuffix!!.contains(trimmedName))
                ) {
                    val profile =
                        NotificationEngine.getInstance().profileService.getProfileByNumber(
                            contact.ppUriSuffix
                        )
                    if (profile != null) {
                        name = ProfileServiceImpl.getDisplayNameOrDefault(profile, contact.displayNumber)
                    }
                }
            }
            if (!TextUtils.isEmpty(name)) {
                contactName.text = name
            }
            hideKeyboard(parentLayoutV)

            if (contact.isAnyNotFavoriteNumber() && contact.extId != null) {
                ViewUtils.showView(addToFavoriteLayout)
                ViewUtils.showView(addToFavoriteDivider)
            } else {
                ViewUtils.hideView(addToFavoriteLayout)
                ViewUtils.hideView(addToFavoriteDivider)
            }

            if (hasBlockedZangiNumber()) {
                setRowText(blockContactLayout, R.string.unblock_contact)
            } else {
                setRowText(blockContactLayout, R.string.block_contact)
            }
            ViewUtils.showView(contactListDivider)
            setupNumbersAdapter(contact.numbers)
            loadPhoneNumbers(contact)

            val isZangiNumber =
                contact.isZangi || !contact.onlyZangiNumbersList.isNullOrEmpty()
            setActionButtonsEnabled(isZangiNumber)
            updateLayoutVisibility(isZangiNumber)
        }
    }

    private fun bindRecentGroup() {
        contact = ZangiContact()

        val numberList = ArrayList<ZangiNumber>()
        val phoneNumber =
            PhoneNumbers.toNumberWithoutPlus(zangiRecentGroup?.displayNumber, PhoneNumbers.getZipCode(), false)
        var zangiNumber =
            NotificationEngine.getInstance().numberService.getZangiNumber(phoneNumber)
        if (zangiNumber == null || !zangiNumber.isZangi) {
            importUnknownNumber(phoneNumber)
        }
        if (zangiNumber == null) {
            zangiNumber = ZangiNumber()
            zangiNumber.label = getString(R.string.title_mobile)
        }
        zangiNumber.number = zangiRecentGroup?.displayNumber

        val profile =
            NotificationEngine.getInstance().profileService.getProfileByNumber(zangiRecentGroup?.displayNumber)
        var name = zangiRecentGroup?.displayNumber
        if (profile != null) {
            contact?.firstName = profile.firstName
            if (!TextUtils.isEmpty(profile.firstName)) {
                name = profile.firstName
            }
            contact?.lastName = profile.lastName
            if (!TextUtils.isEmpty(profile.lastName)) {
                name = if (!TextUtils.isEmpty(profile.firstName)) {
                    "${profile.firstName} ${profile.lastName}"
                } else {
                    profile.lastName
                }
            }
        }
        contact?.ppUriSuffix = phoneNumber
        contact?.displayNumber = name
        if (!TextUtils.isEmpty(name)) {
            contact?.name = name
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = zangiRecentGroup?.displayNumber ?: null
        }

        contactName.text = name

        val number =
            NotificationEngine.getInstance().numberService.findNumber(phoneNumber)
        if (number != null) {
            ViewUtils.showView(addToFavoriteLayout)
            ViewUtils.showView(addToFavoriteDivider)
        } else {
            ViewUtils.hideView(addToFavoriteLayout)
            ViewUtils.hideView(addToFavoriteDivider)
        }

        numberList.add(zangiNumber)
        contact?.numbers = numberList
        val numbers = ArrayList<ZangiNumber>()
        numbers.add(zangiNumber)
        setupNumbersAdapter(numbers)
        ViewUtils.showView(contactListDivider)
    }

    private fun bindRecentContact() {
        resetViews()
        val recentContact = callInfo
        var isZangiNumber = false
        recentContact?.numbers?.let {
            for (number in it) {
                if (number.isZangi) {
                    isZangiNumber = true
                }
            }
        }
        val phoneNumber =
            PhoneNumbers.toNumberWithoutPlus(recentContact?.displayNumber, PhoneNumbers.getZipCode(), false)
        val zangiNumber =
            NotificationEngine.getInstance().numberService.getZangiNumber(phoneNumber)
        if (zangiNumber == null || !zangiNumber.isZangi) {
            importUnknownNumber(phoneNumber)
        }
        zangiNumber?.number = recentContact?.displayNumber
        val profile =
            NotificationEngine.getInstance().profileService.getProfileByNumber(recentContact?.displayNumber)
        if (profile != null) {
            recentContact?.alias = profile.firstName
        }
        if (recentContact?.numbers != null) {
            val name = recentContact.displayName ?: ""
            if (!TextUtils.isEmpty(name)) {
                contactName.text = name
            }
            val contact = ZangiContact()
            contact.numbers = recentContact.numbers
            ViewUtils.showView(contactListDivider)
            setupNumbersAdapter(recentContact.numbers)
            loadPhoneNumbers(contact)
        }

        if (recentContact!!.hasFavorite && recentContact.extId != -1L) {
            ViewUtils.showView(addToFavoriteLayout)
            ViewUtils.showView(addToFavoriteDivider)
        } else {
            ViewUtils.hideView(addToFavoriteLayout)
            ViewUtils.hideView(addToFavoriteDivider)
        }

        setActionButtonsEnabled(isZangiNumber)
        updateLayoutVisibility(isZangiNumber)

        if (isZangiNumber || recentContact.phoneNumber == null) {
            addContactLayout?.let { ViewUtils.hideView(it) }
            addContactDivider?.let { ViewUtils.hideView(it) }
        }
        ViewUtils.showView(createNewContactLayout)
    }

    private fun setupNumbersAdapter(numbers: List<ZangiNumber>?) {
        ViewUtils.showView(infoNumbersRecyclerView)
        contactAdapter = InfoNumberAdapter(context)
        contactAdapter?.setListener(WeakReference(this))
        infoNumbersRecyclerView.adapter = contactAdapter
        fillNumbersAdapter(numbers)
    }

    private fun fillNumbersAdapter(numbers: List<ZangiNumber>?) {
        if (numbers != null) {
            val items = ArrayList<InfoNumberItemSource>()
            for (number in numbers) {
                var isZangiNumber = number.isZangi
                if (!isZangiNumber) {
                    isZangiNumber = PhoneNumbers.isShortCode(number.number)
                }
                val isDefault: Boolean = if (smsContact != null) {
                    number.fullNumber == smsContact!!.jid
                } else if (zangiRecentGroup != null) {
                    val phone = zangiRecentGroup!!.displayNumber
                    val fullNumber = number.fullNumber
                    phone != null && fullNumber != null && phone.contains(fullNumber)
                } else {
                    false
                }
                items.add(
                    InfoNumberItemSource(
                        number.number,
                        number.label,
                        getNumberStatusText(number),
                        isZangiNumber,
                        number.isFavorite,
                        isDefault
                    )
                )
            }
            contactAdapter?.updateItems(items)
        }
    }


    private fun resetViews() {
        hasCallPermission = false
        dividerTopLayout?.let { ViewUtils.hideView(it) }
        dividerTopView?.let { ViewUtils.hideView(it) }
        headerRow?.let { ViewUtils.hideView(it) }
        blockDividerView?.let { ViewUtils.hideView(it) }
        countLayout?.let { ViewUtils.hideView(it) }
        contactInfoView?.let { ViewUtils.hideView(it) }
        ViewUtils.hideView(blockContactLayout)
        ViewUtils.hideView(blockContactDivider)
        ViewUtils.hideView(addToFavoriteLayout)
        ViewUtils.hideView(addToFavoriteDivider)
        ViewUtils.hideView(addToFavoriteLayout)
        ViewUtils.hideView(addToFavoriteDivider)
        addContactLayout?.let { ViewUtils.showView(it) }
        addContactDivider?.let { ViewUtils.showView(it) }
        ViewUtils.showView(createNewContactLayout)
        ViewUtils.showView(createNewContactDivider)
    }
}
