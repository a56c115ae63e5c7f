package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.text.TextUtils
import android.util.Pair
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.enums.ContactAction
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.callbacks.IndexCallback
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.interfaces.ContactInfoFragmentCallback
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import java.util.ArrayList

// Contact info screen: choosing a number for an action (message, call, chat background,
// favorite, invite), the progress layout shown while a call-back is made, and the favorite toggle.
class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var parentLayoutR: RelativeLayout

    private var includeAllNumbers = true
    private var contact: ZangiContact? = null
    private var recent: RecentCall? = null
    private var smsContact: Conversation? = null
    private var callInfo: ContactInfo? = null

    private fun chooseNumberToMessage() {
        includeAllNumbers = true
        val contact = this.contact ?: if (callInfo != null) {
            ZangiContact().apply {
                this.numbers = callInfo!!.numbers
                extId = callInfo!!.extId
                name = callInfo!!.displayName
            }
        } else {
            return
        }
        if (contact.numbers.isNullOrEmpty()) return
        if (contact.numbers != null && contact.numbers.size == 1) {
            if (smsContact != null) {
                activity!!.onBackPressed()
                return
            }
            if (PhoneNumbers.isShortCode(contact.numbers.get(0).number)) {
                startConversation(contact.numbers.get(0).number, contact.name, this.contact, false)
            } else {
                startConversation(PhoneNumbers.getNumberFromFullNumber(contact.numbers.get(0).fullNumber), contact.name, contact, false)
            }
        } else {
            val onlyZangiNumbersList = contact.onlyZangiNumbersList
            if (!onlyZangiNumbersList.isNullOrEmpty() && onlyZangiNumbersList.size == 1) {
                if (smsContact != null) {
                    activity!!.onBackPressed()
                    return
                }
                if (PhoneNumbers.isShortCode(contact.numbers.get(0).number)) {
                    startConversation(onlyZangiNumbersList.get(0).number, contact.name, this.contact, false)
                } else {
                    startConversation(PhoneNumbers.getNumberFromFullNumber(PhoneNumbers.getNumberFromFullNumber(onlyZangiNumbersList.get(0).fullNumber)), contact.name, contact, false)
                }
                return
            }
            val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.DisplayFilter.ALL, includeAllNumbers)
            showNumbersBottomSheet(ContactAction.MESSAGE, resources.getText(R.string.message_from_message) as String, adapter)
        }
    }

    private fun chooseNumberForAction(action: ContactAction, title: String) {
        includeAllNumbers = true
        val contact = this.contact ?: if (callInfo != null) {
            ZangiContact().apply {
                this.numbers = callInfo!!.numbers
                extId = callInfo!!.extId
            }
        } else {
            return
        }
        if (contact.numbers.isNullOrEmpty()) return
        val countryCode = PhoneNumbers.getZipCode()
        if (contact.numbers != null && contact.numbers.size == 1) {
            if (PhoneNumbers.isShortCode(contact.numbers.get(0).number)) {
                callNumberWithZipCode(contact.numbers.get(0).number,countryCode)
            } else {
                callNumberWithZipCode(PhoneNumbers.getNumberFromFullNumber(contact.numbers.get(0).fullNumber), countryCode)
            }
        } else {
            val onlyZangiNumbersList = contact.onlyZangiNumbersList
            if (!onlyZangiNumbersList.isNullOrEmpty() && onlyZangiNumbersList.size == 1) {
                callNumberWithZipCode(onlyZangiNumbersList.get(0).number,countryCode)
                return
            }
            val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.DisplayFilter.ALL, includeAllNumbers)
            showNumbersBottomSheet(action, title, adapter)
        }
    }

    private fun showNumbersBottomSheet(action: ContactAction, title: String, adapter: NumbersBottomSheetAdapter) {
        val callTypeDialog = CallTypeDialog()
        callTypeDialog.setItemSelectionListener(IndexCallback { index ->
            handleAction(action, adapter.zangiNumbers[index].number)
        })
        callTypeDialog.setAdapter(adapter)
        callTypeDialog.setTitle(title)
        callTypeDialog.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    private fun handleAction(action: ContactAction, number: String) {
        if (TextUtils.isEmpty(number)) return

        when (action) {
            com.zalrebex.zangi.enums.ContactAction.FREE_CALL -> {
                val countryCode = PhoneNumbers.getZipCode()
                callNumberWithZipCode(number,countryCode)
            }
            com.zalrebex.zangi.enums.ContactAction.FREE_VIDEO_CALL -> {
                val countryCode = PhoneNumbers.getZipCode()
                callNumberWithZipCode(number,countryCode)
            }
            com.zalrebex.zangi.enums.ContactAction.MESSAGE -> {
                val num = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false)
                if (smsContact != null && smsContact?.address == num) {
                    activity!!.onBackPressed()
                } else
                    startConversation(number, contact?.name, contact, false)
            }
            com.zalrebex.zangi.enums.ContactAction.CALL_OUT -> {
                CallHelper.callContactWithListener(activity, number, object : ConversationFragment.VisibilityListener {
                    override fun onStateChanged(isShown: Boolean) {
                        if (isShown) {
                            applyLayoutPadding(blockContactLayout, R.string.block_contact)
                        }
                    }
                })
            }
            com.zalrebex.zangi.enums.ContactAction.CALL_BACK -> {
                startChatWithNumber(number)
            }
            com.zalrebex.zangi.enums.ContactAction.CHAT_BACKGROUND -> {
                if (PermissionHelper.requestPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                        override fun onResult(permission: ArrayList<Pair<String, Boolean>>?, allGranted: Boolean) {
                            if (allGranted) {
                                openChooseBackground(number)
                            }
                        }
                    })) {
                    openChooseBackground(number)
                }
            }
            com.zalrebex.zangi.enums.ContactAction.ADD_TO_FAVORITE -> {
                setFavoriteNumber(number, true)
                val anyNotFavoriteNumber = contact?.isAnyNotFavoriteNumber()!!
                if (!anyNotFavoriteNumber) {
                    ViewUtils.hide(addToFavoriteLayout)
                }
            }
            com.zalrebex.zangi.enums.ContactAction.INVITE -> {
                inviteBySms(number)
            }
            com.zalrebex.zangi.enums.ContactAction.CREATE_GROUP -> {
                val extId = contact?.extId
                openContactsForChat(number, extId)
            }
        }
    }

    private fun chooseChatBackground() {
        includeAllNumbers = true
        val contact = this.contact
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        if (contact == null || contact.onlyZangiNumbersList.isNullOrEmpty()) {
            if (recent == null || recent?.displayNumber.isNullOrEmpty()) return
            if (PhoneNumbers.isShortCode(recent?.displayNumber)) {
                showCustomToastRes(activity,R.string.invalid_number)
                return
            }
            intent.putExtra(Constants.userIndividualBackgroundAction, recent?.displayNumber)
            startActivity(intent)
            return
        }
        val multi = contact.onlyZangiNumbersList.size
        if (multi > 1) {
            val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.DisplayFilter.ALL, includeAllNumbers)
            showNumbersBottomSheet(com.zalrebex.zangi.enums.ContactAction.CHAT_BACKGROUND, resources.getText(R.string.chat_bg) as String, adapter)
        } else if (multi == 1) {
            if (PhoneNumbers.isShortCode(contact.onlyZangiNumbersList.get(0).number)) {
                showCustomToastRes(activity,R.string.invalid_number)
                return
            }
            intent.putExtra(Constants.userIndividualBackgroundAction, contact.onlyZangiNumbersList.get(0).number)
            startActivity(intent)
        }
    }

    private fun setFavoriteNumber(number: String, isFavorite: Boolean) {
        val contact = this.contact
        if (contact != null) {
            for (zNumber in contact.numbers.filter { PhoneNumbers.toNumberWithoutPlus(it.number, PhoneNumbers.getZipCode(), false) == PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false) }) {
                zNumber.setFavorite(isFavorite)
            }
            NotificationEngine.getInstance().chatService.updateContact(contact, false)
            ZangiApplication.getContext().sendBroadcast(Intent("com.simusamobi.voip.favoriteAdd"))
            fillNumbersAdapter(contact.numbers)
        }
    }

    fun startChatWithNumber(zangiNumber: String) {
        if (NotificationEngine.getInstance().contactService.findContact(zangiNumber) == null) {
            ensureProgressLayout()
            val contentView = contactInfoLayout
            val progressBar = progressBar
            startCallBackProgress(contentView, parentLayoutR, progressBar)
            val isCallBack = makeCallBack(zangiNumber, contactInfoLayout, view)
            if (!isCallBack) {
                hideProgressLayout()
            }
        } else {
            CallHelper.showBlockContactDialog(activity, zangiNumber, object : ConversationFragment.VisibilityListener {
                override fun onStateChanged(isShown: Boolean) {
                    if (isShown) {
                        applyLayoutPadding(blockContactLayout, R.string.block_contact)
                    }
                }
            })
        }
    }

    private var contactInfoLayout: RelativeLayout? = null

    private fun ensureProgressLayout() {
        if (contactInfoLayout == null) {
            contactInfoLayout = RelativeLayout(context)
            contactInfoLayout?.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            progressBar = ProgressBar(context)
            val params = RelativeLayout.LayoutParams(ViewUtils.dpToPx(200), ViewUtils.dpToPx(7))
            params.addRule(17)
            progressBar.layoutParams = params
            contactInfoLayout?.addView(progressBar)

            parentLayoutR.addView(contactInfoLayout)
        }
    }

    private fun hideProgressLayout() {
        contactInfoLayout?.let { ViewUtils.hide(it) }
        HomeActivity.tabLayout.isEnabled = true
        setViewEnabledRecursive(parentLayoutV, true)
    }

    private fun openChooseBackground(number: String) {
        if (PhoneNumbers.isShortCode(number)) {
            showCustomToastRes(activity,R.string.invalid_number)
            return
        }
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(Constants.userIndividualBackgroundAction, number)
        startActivity(intent)
    }

    private fun callNumberWithZipCode(number: String, countryCode: String) {
        val n = PhoneNumbers.toNumberWithoutPlus(number, countryCode, true)
        if (NotificationEngine.getInstance().contactService.findContact(n) == null) {
            CallHelper.startCall(activity, number)
            preferencesService.putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
        } else {
            CallHelper.showBlockContactDialog(activity, n, object : ConversationFragment.VisibilityListener {
                override fun onStateChanged(isShown: Boolean) {
                    if (isShown) {
                        applyLayoutPadding(blockContactLayout, R.string.block_contact)
                    }
                }
            })
        }
    }


    companion object {
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }
}
