package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.support.design.widget.AppBarLayout
import android.support.v4.widget.NestedScrollView
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ContactEditState
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.interfaces.ContactInfoFragmentCallback
import com.zalrebex.zangi.utils.DateTimeUtils
import com.simusamobi.voip.R
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var contactImage: ImageView
    private lateinit var contactStatus: TextView

    private var contactInfoView: View? = null
    private var phoneNumbers: ArrayList<String>? = null
    private var recentContactLayout: LinearLayout? = null
    private var countLayout: LinearLayout? = null
    private lateinit var blockContactLayout: LinearLayout
    private var addContactLayout: LinearLayout? = null
    private var headerRow: LinearLayout? = null

    private lateinit var callButtonLayout: Button
    private var chatButton: Button? = null
    private var videoButton: Button? = null
    private lateinit var zangiOutButtonLayout: Button

    private var contactListDivider: View? = null
    private var blockDividerView: View? = null
    private var contactChangeReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var appBarLayout: AppBarLayout? = null
    private var blockStateReceiver: BroadcastReceiver? = null
    private var addToFavoriteDivider: View? = null
    private var optionsMenu: Menu? = null

    private lateinit var blockContactDivider: View
    private var addContactDivider: View? = null
    private lateinit var createNewContactLayout: LinearLayout

    private lateinit var createNewContactDivider: View
    private var dividerTopView: View? = null
    private lateinit var contactName: TextView
    private var contactDisplayName: String = ""
    private lateinit var scrollView: NestedScrollView

    private var contactUpdatePending: Boolean = false
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var recentOutgoingDate: TextView
    private val allowCalls: Boolean
    private var zangiContact: ZangiContact? = null

    companion object InstanceHolder {
        var instance: WeakReference<ContactInfoScreen> = WeakReference(null)
    }

    private fun registerReceivers() {
        this.contactChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val muteType = intent.getSerializableExtra("com.simusamobi.voip.MUTE_CHANGED_TYPE") as Mute.MuteType
                val tillWhen: Long = intent.getLongExtra("com.simusamobi.voip.MUTE_CHANGED_TILL_WHEN", 0L)
                this@ContactInfoScreen.showMuteStatus(
                    muteType,
                    tillWhen,
                    this@ContactInfoScreen.createTextViewIn(this@ContactInfoScreen.notificationLayout),
                    true
                )
            }
        }
        if (this.blockStateReceiver == null) {
            this.blockStateReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (!this@ContactInfoScreen.isAdded) {
                        return
                    }

                    doAsync {
                        val instantMessage =
                            intent.getSerializableExtra("com.simusamobi.voip.INST_MESSAGE_OBJECT") as InstantMessage?
                        if (instantMessage != null && this@ContactInfoScreen.isContactMatch(
                                this@ContactInfoScreen.zangiContact,
                                PhoneNumbers.getNumberFromAddress(instantMessage.from),
                                instantMessage.status,
                                instantMessage.lastActivity
                            )
                        ) {
                            this@ContactInfoScreen.activity.runOnUiThread {
                                if (this@ContactInfoScreen.activity != null) {
                                    val blockLayoutText = this@ContactInfoScreen.getLayoutText(this@ContactInfoScreen.blockContactLayout)
                                    val blockContactString = this@ContactInfoScreen.resources.getString(R.string.block_contact)
                                    if (blockLayoutText.contains(blockContactString)) {
                                        val numbers: List<ZangiNumber>?
                                        if (this@ContactInfoScreen.contactModel != null) {
                                            numbers = this@ContactInfoScreen.contactModel!!.zangiNumbers
                                        } else {
                                            numbers = this@ContactInfoScreen.zangiContact?.onlyZangiNumbersList
                                        }
                                        if (numbers != null && !numbers.isEmpty()) {
                                            if (numbers.size == 1) {
                                                val number: ZangiNumber = numbers[0]
                                                this@ContactInfoScreen.setStatusText(number.status, number.lastActivity)
                                            } else if (this@ContactInfoScreen.contactsAdapter != null) {
                                                this@ContactInfoScreen.contactStatus.setText("")
                                                this@ContactInfoScreen.bindNumbers(this@ContactInfoScreen.zangiContact?.numbers)
                                            }

                                            if (instantMessage.status < 2) {
                                                this@ContactInfoScreen.setActionButtonsEnabled(true)
                                                this@ContactInfoScreen.updateLayoutVisibility(true)
                                            }
                                        } else {
                                            this@ContactInfoScreen.contactStatus.setText("")
                                        }

                                        Logger.d(
                                            this@ContactInfoScreen.TAG,
                                            "!!!!!isOnline=" + instantMessage.status
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (this.blockReceiver == null) {
            this.blockReceiver = object : BroadcastReceiver() {
                override fun onReceive(arg0: Context, intent: Intent) {
                    if (this@ContactInfoScreen.zangiContact == null
                        && this@ContactInfoScreen.recentContact == null && this@ContactInfoScreen.contactModel == null
                    ) {
                        this@ContactInfoScreen.goBack()
                    } else {
                        this@ContactInfoScreen.contactDeleted = true
                        if (intent.action == "com.simusamobi.voip.UPDATE_SINGLE_CONTACT_AVATAR") {
                            val userNumber: String? =
                                intent.getStringExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER")
                            if (this@ContactInfoScreen.zangiContact != null) {
                                val contactNumber: String? =
                                    this@ContactInfoScreen.zangiContact?.ppUriSuffix?.replace("+", "")
                                if (userNumber == contactNumber) {
                                    this@ContactInfoScreen.presenter.loadContactInfo(true)
                                    return
                                }
                            }

                            if (this@ContactInfoScreen.recentContact != null) {
                                val recentNumber: String? =
                                    this@ContactInfoScreen.recentContact?.phone?.replace("+", "")
                                if (userNumber == recentNumber) {
                                    this@ContactInfoScreen.presenter.loadContactInfo(true)
                                    return
                                }
                            }

                            if (this@ContactInfoScreen.contactModel != null) {
                                val modelNumber: String? =
                                    this@ContactInfoScreen.contactModel?.displayNumber?.replace("+", "")
                                if (userNumber == modelNumber) {
                                    this@ContactInfoScreen.presenter.loadContactInfo(true)
                                }
                            }
                        }
                    }
                }
            }
        }

        // run() is called directly, so the receivers are registered on the calling thread
        Thread(Runnable {
            if (this@ContactInfoScreen.activity != null) {
                this@ContactInfoScreen.activity!!.registerReceiver(
                    this@ContactInfoScreen.contactChangeReceiver,
                    IntentFilter("com.simusamobi.voip.MUTE_CHANGED")
                )
                val filter = IntentFilter()
                filter.addAction("com.simusamobi.voip.updateContactListUI")
                filter.addAction("com.simusamobi.voip.UPDATE_SINGLE_CONTACT_AVATAR")
                this@ContactInfoScreen.activity!!.registerReceiver(this@ContactInfoScreen.blockReceiver, filter)
                this@ContactInfoScreen.activity!!.registerReceiver(
                    this@ContactInfoScreen.blockStateReceiver,
                    IntentFilter("com.simusamobi.voip.INST_MESSAGES_RECEIVED")
                )
                if (this@ContactInfoScreen.allowCalls) {
                    this@ContactInfoScreen.activity!!.registerReceiver(
                        this@ContactInfoScreen.contactUpdateReceiver,
                        IntentFilter("com.simusamobi.voip.UPDATE_RECENT_LIST_UI_KEY")
                    )
                }
            }
        }).run()
    }

    override fun onResume() {
        super.onResume()
        if (contactUpdatePending) {
            contactUpdatePending = false
            val countText: String
            if (!zangiContact?.ppUriSuffix.isNullOrEmpty()) {
                countText = NotificationEngine.getInstance().databaseService.getCountForNumber(zangiContact?.ppUriSuffix).toString()
            } else {
                countText = "0"
            }
            val layout: LinearLayout? = countLayout
            if (layout != null) {
                val view: TextView? = createTextViewIn(layout)
                if (view != null) {
                    view.setText(countText)
                }
            }
        }
        if (ContactEditState.isContactChanged()) {
            zangiContact = ContactEditState.getChangedContact()
            contactDisplayName = zangiContact!!.displayName
            contactName.setText(contactDisplayName)
            ContactEditState.setContactChanged(false)
        }
    }

    private fun unregisterReceivers() {
        if (this.activity == null) {
            return
        }
        if (this.blockStateReceiver != null) {
            this.activity!!.unregisterReceiver(this.blockStateReceiver)
            this.blockStateReceiver = null
        }

        if (this.blockReceiver != null) {
            this.activity!!.unregisterReceiver(this.blockReceiver)
            this.blockReceiver = null
        }

        if (this.contactChangeReceiver != null) {
            this.activity!!.unregisterReceiver(this.contactChangeReceiver)
            this.contactChangeReceiver = null
        }
    }

    private fun setContactImage(fillImage: Boolean, bitmap: Bitmap?) {
        if (bitmap != null) {
            if (fillImage) {
                this.contactImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
                ViewUtils.showWithAnimation(this.collapsingToolbarTopBackground)
                ViewUtils.showWithAnimation(this.collapsingToolbarBottomBackground)
            } else {
                this.contactImage.setScaleType(ImageView.ScaleType.CENTER)
                ViewUtils.hideWithAnimation(this.collapsingToolbarTopBackground)
                ViewUtils.hideWithAnimation(this.collapsingToolbarBottomBackground)
            }

            this.contactImage.setImageBitmap(bitmap)
        }
    }

    private fun setStatusText(status: Int, lastActivity: Long) {
        val statusText: String
        if (status != 0) {
            if (status != 1) {
                statusText = ""
            } else {
                statusText = this.resources.getString(R.string.online)
            }
        } else if (lastActivity != -1L) {
            val calendar: Calendar = GregorianCalendar()
            calendar.setTime(Date(System.currentTimeMillis() - lastActivity * 1000L))
            statusText = DateTimeUtils.formatLastOnline(calendar, false)
        } else {
            statusText = ""
        }

        contactStatus.setText(statusText)
    }

    private fun loadPhoneNumbers(source: Any?) {
        if (source is ZangiContact) {
            this.phoneNumbers = ArrayList()
            for (zangiNumber in source.numbers) {
                if (zangiNumber.number != null) {
                    this.phoneNumbers?.add(zangiNumber.number)
                }
            }
        }
    }

    private fun setActionButtonsEnabled(enabled: Boolean) {
        this.setAllButtonsEnabled(enabled)
        if (hasZangiNumber()) {
            this.callButtonLayout.setEnabled(true)
        }

        if (isZangiOutAvailable()) {
            this.zangiOutButtonLayout.setEnabled(true)
        }
    }

    private fun updateLayoutVisibility(visible: Boolean) {
        if (visible) {
            val recentLayout: LinearLayout? = this.recentContactLayout
            if (recentLayout != null) {
                ViewUtils.showWithAnimation(recentLayout)
            }

            val topDivider: View? = this.dividerTopView
            if (topDivider != null) {
                ViewUtils.showWithAnimation(topDivider)
            }

            val header: LinearLayout? = this.headerRow
            if (header != null) {
                ViewUtils.showWithAnimation(header)
            }

            val blockDivider: View? = this.blockDividerView
            if (blockDivider != null) {
                ViewUtils.showWithAnimation(blockDivider)
            }

            val count: LinearLayout? = this.countLayout
            if (count != null) {
                ViewUtils.showWithAnimation(count)
            }

            val infoView: View? = this.contactInfoView
            if (infoView != null) {
                ViewUtils.showWithAnimation(infoView)
            }

            ViewUtils.showWithAnimation(this.blockContactLayout)
            ViewUtils.showWithAnimation(this.blockContactDivider)
            val addLayout: LinearLayout? = this.addContactLayout
            if (addLayout != null) {
                ViewUtils.hideWithAnimation(addLayout)
            }

            val addDivider: View? = this.addContactDivider
            if (addDivider != null) {
                ViewUtils.hideWithAnimation(addDivider)
            }

            ViewUtils.hideWithAnimation(this.createNewContactLayout)
            ViewUtils.hideWithAnimation(this.createNewContactDivider)
        } else {
            val recentLayout: LinearLayout? = this.recentContactLayout
            if (recentLayout != null) {
                ViewUtils.hideWithAnimation(recentLayout)
            }

            val topDivider: View? = this.dividerTopView
            if (topDivider != null) {
                ViewUtils.hideWithAnimation(topDivider)
            }

            val header: LinearLayout? = this.headerRow
            if (header != null) {
                ViewUtils.hideWithAnimation(header)
            }

            val blockDivider: View? = this.blockDividerView
            if (blockDivider != null) {
                ViewUtils.hideWithAnimation(blockDivider)
            }

            val count: LinearLayout? = this.countLayout
            if (count != null) {
                ViewUtils.hideWithAnimation(count)
            }

            val infoView: View? = this.contactInfoView
            if (infoView != null) {
                ViewUtils.hideWithAnimation(infoView)
            }

            ViewUtils.hideWithAnimation(this.blockContactLayout)
            ViewUtils.hideWithAnimation(this.blockContactDivider)
            val addLayout: LinearLayout? = this.addContactLayout
            if (addLayout != null) {
                ViewUtils.showWithAnimation(addLayout)
            }

            val addDivider: View? = this.addContactDivider
            if (addDivider != null) {
                ViewUtils.showWithAnimation(addDivider)
            }

            ViewUtils.hideWithAnimation(this.createNewContactLayout)
            ViewUtils.hideWithAnimation(this.createNewContactDivider)
        }
    }

    private fun setAllButtonsEnabled(enabled: Boolean) {
        this.callButtonLayout.setEnabled(enabled)
        this.chatButton?.setEnabled(enabled)
        this.videoButton?.setEnabled(enabled)
        this.zangiOutButtonLayout.setEnabled(enabled)
    }
}
