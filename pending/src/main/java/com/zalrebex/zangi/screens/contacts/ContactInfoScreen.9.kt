package com.zalrebex.zangi.screens.contacts

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v4.text.TextUtilsCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.events.AppEventType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentCallEntry
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callback.ContactInfoFragmentCallback
import com.zalrebex.zangi.screens.loader.ContactInfoLoader
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DateTimeUtils
import com.simusamobi.voip.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class ContactInfoScreen : BaseScreenFragment(), ContactInfoFragmentCallback, InfoNumberAdapter.InfoNumberActionListener {

    private val logTag2 = ContactInfoScreen::class.java.canonicalName
    private var presenter: ContactInfoLoader? = null
    private var callInfo: ContactInfo? = null
    private var recentContact: RecentCall? = null
    private var zangiContact: ZangiContact? = null
    private var chatButton: Button? = null
    private var callButton: Button? = null
    private var videoButton: Button? = null
    private var inviteButton: Button? = null
    private var isContactDeleted = false
    private var scrollView: NestedScrollView? = null
    private var recentItems : ArrayList<RecentCallEntry>? = null
    private var recentOutgoingDate: TextView? = null
    private var callSummaryAdapter: RecentInfoAdapter? = null
    private var contactAdapter: InfoNumberAdapter? = null
    private var recentListView: ListView? = null
    private var numbersRecyclerView: RecyclerView? = null
    private var numberList: ArrayList<String>? = null
    private var firstRowLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private var addToFavoriteLayout: LinearLayout? = null
    private var createNewContactLayout: LinearLayout? = null
    private var actionLayout: LinearLayout? = null
    private var headerRow: LinearLayout? = null
    private var countLayout: LinearLayout? = null
    private var blockContactLayout: LinearLayout? = null
    private var smsContact: Conversation? = null
    private var notificationLayout: LinearLayout? = null
    private var avatarBitmap: Bitmap? = null

    private val isRtl by lazy {
        TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL }

    private val collapsedHeight by lazy {
        ViewUtils.dpToPx(56) }

    private val avatarSize by lazy {
        ViewUtils.dpToPx(100) }

    private val avatarStartX by lazy {
        ViewUtils.dpToPx(16).toFloat() }

    private val avatarStartY by lazy {
        ViewUtils.dpToPx(16).toFloat() }

    private val avatarEndX by lazy {
        ViewUtils.dpToPx(72).toFloat() }

    private val titleStartY by lazy {
        ViewUtils.dpToPx(120).toFloat() }

    private val avatarEndScale by lazy {
        0.4f }

    // Width of each call button
    private val padding by lazy {
        resources.displayMetrics.widthPixels / 4 }

    private val contactNumbersHeight by lazy {
        ViewUtils.dpToPx(49) }

    private val nameEndSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics) }

    private val statusSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics) }

    private val functionalButtonTextSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

    private val textSizeLarge by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics) }

    private val textSizeMedium by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics) }

    private val buttonTextSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

    private val inviteButtonHeight by lazy {
        ViewUtils.dpToPx(40) }

    fun onRegistrationSignal(args: ZangiRegistrationEventArgs) {
        isContactDeleted = true
        try {
            Logger.d(logTag2, "Main Signal Receive " + args.eventType + "!!!!!!!!!!")
            val zangiContact = zangiContact
            if (zangiContact != null) {
                val t = args.eventType
                if (t != null) {
                    when (t) {
                        AppEventType.REGISTRATION_OK -> {
                            val numbers = zangiContact.onlyZangiNumbersList
                            if (numbers != null && numbers.isNotEmpty()) {
                                val phoneZipCode = PhoneNumbers.getZipCode()
                                val myNumberWithoutPlus = PhoneNumbers.getDisplayName()
                                val contactNumbers = numbers.map { PhoneNumbers.toNumberWithoutPlus(it.number, phoneZipCode, false) }
                                contactNumbers
                                        .filter { !it.isNullOrEmpty() && it != myNumberWithoutPlus }
                                        .forEach { messageService.removeMessagesFor(it) }
                            }
                            return
                        }
                        else -> { }
                    }
                }
                val number = PhoneNumbers.toNumberWithoutPlus(zangiContact.displayNumber, PhoneNumbers.getZipCode(), false)
                messageService.removeMessagesFor(number)
            }
        } catch (e: Exception) {
            Logger.d(logTag2, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }
    }

    // Moves, scales and fades the header views while the app bar collapses
    private fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(abl: AppBarLayout, i: Int) {
                var scrollOffset = collapsingToolbarOffset.toFloat()
                val verticalOffset = (appBarHeight + i)
                var valueToBeSubtract = 0.0f
                val contactView: Float
                val scale: Float
                val heightBaseOnScrollY: Float
                if (verticalOffset < contentInset) {
                    contactView = (appBarHeight + i - collBottomLength) / (contentInset.toFloat() - collBottomLength)
                    scale = (nameStatusY + (textViewWidth - nameStatusY) * contactView) / textViewWidth
                    val heightDiffByHundred = textViewX * (1f - nameStatusY / textViewWidth)
                    val widthDiffByHundred = textViewY * (1f - nameStatusY / textViewWidth)
                    valueToBeSubtract = (widthDiffByHundred - widthDiffByHundred * contactView) / 2f + nameStartY
                    val addWidthMarginByScrollValue = (textMargin - smallMargin).toFloat()
                    val remaining = 1.0f - contactView
                    heightBaseOnScrollY = addWidthMarginByScrollValue * remaining

                    pendingScrollOffset = if (isRtl) {
                        nameStatusLayoutHeight + (heightDiffByHundred - heightDiffByHundred * contactView) / 2f
                    } else {
                        nameStatusLayoutHeight - (heightDiffByHundred - heightDiffByHundred * contactView) / 2f
                    }

                    scrollOffset = if (isRtl) {
                        collapsingToolbarOffset - (contactImageHeight - collapsingToolbarOffset) * remaining
                    } else {
                        collapsingToolbarOffset + (contactImageHeight - collapsingToolbarOffset) * remaining
                    }
                } else {
                    if (pendingScrollOffset != null) {
                        pendingScrollOffset = nameStatusLayoutHeight
                    }
                    contactView = 1.0f
                    scale = 1.0f
                    heightBaseOnScrollY = 0.0f
                }

                if (pendingScrollOffset != null) {
                    contactName.x = pendingScrollOffset!!
                }

                contactName.y = valueToBeSubtract + (if (contactStatus.text.isEmpty()) heightBaseOnScrollY.toInt() / 2 else 0)
                contactImage.alpha = contactView
                collapsingTopBackground.alpha = contactView
                collapsingBottomBackground.alpha = contactView
                nameStatusLayout.x = scrollOffset
                nameStatusLayout.y = heightBaseOnScrollY + nameStatusLayoutY
                contactName.scaleX = scale
                contactName.scaleY = scale

            }
        }
    }

    private fun styleCallButton(button: Button, iconRes: Int, labelRes: Int): Button {
        button.layoutParams = LinearLayout.LayoutParams(padding, ViewUtils.dpToPx(70))
        val outValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        button.setBackgroundResource(outValue.resourceId)
        val res: Drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.context.resources.getDrawable(iconRes, button.context.theme)
        } else {
            button.context.resources.getDrawable(iconRes)
        }
        res.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null)

        val states = arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf(-android.R.attr.state_enabled))
        val enabledColor: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme)
        } else {
            ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        }
        val disabledColor: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button.resources.getColor(R.color.color_gray, button.context.theme)
        } else {
            ContextCompat.getColor(button.context, R.color.color_gray)
        }
        val colors = intArrayOf(enabledColor, disabledColor)
        button.setTextColor(ColorStateList(states, colors))

        button.text = button.context.resources.getText(labelRes)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize)
        button.minLines = 2
        return button
    }

    private fun buildInfoRow(row: LinearLayout, textColorRes: Int, labelRes: Int, hasSubtitle: Boolean = false, subtitle: String = ""): LinearLayout {
        row.orientation = LinearLayout.HORIZONTAL
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(49))
        val params = row.layoutParams as LinearLayout.LayoutParams
        params.setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
        row.gravity = Gravity.CENTER_VERTICAL
        row.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val label = TextView(row.context)
        label.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        label.text = row.resources.getString(labelRes)
        label.setTextColor(ContextCompat.getColor(row.context, textColorRes))
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge)
        row.addView(label)

        if (hasSubtitle) {
            val value = TextView(row.context)
            value.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            value.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeMedium)
            value.gravity = Gravity.END
            value.text = subtitle
            value.setTextColor(ContextCompat.getColor(row.context, R.color.contact_info_call_button_color))
            row.addView(value)
        }
        return row
    }

    private fun setRowText(row: LinearLayout, textRes: Int) {
        val label = row.getChildAt(0)
        if (label is TextView) {
            label.setText(textRes)
        }
    }

    private fun getRowText(row: LinearLayout): String? {
        val label = row.getChildAt(0)
        if (label is TextView) {
            return label.text.toString()
        }
        return null
    }

    private fun getRowLabel(row: LinearLayout): TextView? {
        val label = row.getChildAt(0)
        return if (label is TextView) label else null
    }

    private fun getRowValue(row: LinearLayout): TextView? {
        val value = row.getChildAt(1)
        return if (value is TextView) value else null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2445) {
            if (data != null) {
                val phoneNumber = data.getStringExtra("com.simusamobi.voip.USER_PHONE_NUMBER")
                if (phoneNumber != null) {
                    val contact = ContactsServiceImpl.getInstance().getContactByJid(phoneNumber)
                    fillContactInfo(contact, callInfo, recentContact, true)
                }
            }
        }
    }

    override fun onSourceClicked(item: InfoNumberItemSource?) {
        val isShortCode = PhoneNumbers.isShortCode(item?.number)
        val n = PhoneNumbers.toNumberWithoutPlus(item?.number, PhoneNumbers.getZipCode(), true)
        val engine = ZangiEngine.getInstance()
        if (engine.callService.getCallByNumber(n) == null) {
            if (isShortCode) {
                CallHelper.openCall(activity as Activity?, item?.number, n, true)
            } else {
                CallHelper.setCallsEnabled(false)
                if (item != null && item.isZangiNumber) {
                    CallHelper.startCall(activity as Activity?, item.number)
                } else {
                    CallHelper.callWithPermission(activity as Activity?, item?.number)
                }
                val engineA = NotificationEngine.getInstance()
                engineA.configService.putString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", item?.number, true)
            }
        }
    }

    override fun onSourceRemoved(item: InfoNumberItemSource?) {
        val phoneNumber = item?.number ?: return
        val builder = AlertDialogHelper.createBuilder(context)
        builder.setCancelable(true)
        builder.setTitle(phoneNumber)
        val items: Array<CharSequence> = arrayOf<CharSequence>(context!!.getString(R.string.copy_title_message))
        builder.setItems(items) { _, which ->
            if (which == 0) {
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clip = ClipData.newPlainText("phone_number", item.number)
                clipboard?.setPrimaryClip(clip)
            }
        }
        val alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        val window = alertDialog.window
        window!!.setLayout(Constants.ALERT_DIALOG_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(alertDialog)
    }

    override fun onSourceEdited(item: InfoNumberItemSource?) {
        val engine = NotificationEngine.getInstance()
        val service = engine.networkService
        val isDebug = service.isDebugBuild()
        if (isDebug) {
            AlertDialogHelper.showSettingsDialog(activity as Activity?, this, item?.number)
        } else {
            BaseScreenFragment.showCustomToastRes(context, R.string.not_connected)
        }
    }

    fun getNumberStatusText(number: ZangiNumber): String? {
        if (number.status == 0) {
            if (number.lastActivity == -1L) return null
            val time = GregorianCalendar()
            time.time = Date(System.currentTimeMillis() - number.lastActivity * 1000)
            return DateTimeUtils.formatLastOnline(time, true)
        } else if (number.status == 1) {
            return context?.resources?.getString(R.string.online)
        } else {
            return null
        }
    }

    companion object {
        var instance: WeakReference<ContactInfoScreen> = WeakReference<ContactInfoScreen>(null)
    }
}
