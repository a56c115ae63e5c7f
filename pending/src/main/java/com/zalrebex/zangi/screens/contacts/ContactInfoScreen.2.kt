package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    private lateinit var split: View
    private lateinit var notificationLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private var contactAdapter: InfoNumberAdapter? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var isBlockedContact = false
    private var isChooseNumberFlow: Boolean = false
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams? = null
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private lateinit var rootScrollView: NestedScrollView
    private lateinit var recentIncomingCall: TextView
    private val logTag2 = ContactInfoScreen::class.java.canonicalName
    private val avatarLazy: Lazy<Int>
    private val collapsedHeight: Lazy<Int>
    private val blockLazy: Lazy<Int>
    private var contact: ZangiContact? = null
    private var conversation: Conversation? = null
    private var callInfo: ContactInfo? = null

    companion object {
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    // Looks up the contact's numbers in the block list and keeps the first match in blockNumber.
    private fun findBlockedNumber(): Boolean {
        val zipCode = PhoneNumbers.getZipCode()
        val numbers = contact?.numbers
        if (numbers != null && !numbers.isEmpty()) {
            for (zangiNumber in numbers) {
                val number = PhoneNumbers.toNumberWithoutPlus(zangiNumber.number, zipCode, false)
                blockNumber = engine.blockNumberService.getBlockNumber(number)
                if (blockNumber != null) {
                    return true
                }
            }
        }
        return false
    }

    private fun hasSpecialNumber(): Boolean {
        val numbers = contact?.numbers
        if (numbers != null) {
            for (number in numbers) {
                if (PhoneNumbers.isSpecialNumber(number.number)) {
                    return true
                }
            }
        }
        return false
    }

    private fun hasRegularNumber(): Boolean {
        val list = if (callInfo != null) callInfo?.numbers else contact?.numbers
        if (list != null) {
            for (number in list) {
                if (!PhoneNumbers.isSpecialNumber(number.number)) {
                    return true
                }
            }
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doAsync {
            if (contact != null) {
                val result = AvatarManager.loadAvatar(contact, "", avatarWidth, avatarHeight, context!!)
                blurredAvatar = result.first
                isAppBarExpanded = result.second
                currentText = result.third
            } else if (recentContact != null) {
                val number = PhoneNumbers.toNumberWithoutPlus(recentContact?.phone, PhoneNumbers.getZipCode(), false)
                val result = AvatarManager.loadAvatar(recentContact, number, avatarWidth, avatarHeight, context!!)
                blurredAvatar = result.first
                isAppBarExpanded = result.second
                currentText = result.third
            } else if (callInfo != null) {
                val result = AvatarManager.loadAvatar(callInfo, callInfo?.phoneNumber, avatarWidth, avatarHeight, context!!)
                blurredAvatar = result.first
                isAppBarExpanded = result.second
                currentText = result.third
            }
            activity.runOnUiThread {
                if (isBlockedContact && blurredAvatar != null) {
                    blurredAvatar?.let { applyAvatar(isAppBarExpanded, it) }
                }
            }
        }
    }
}
