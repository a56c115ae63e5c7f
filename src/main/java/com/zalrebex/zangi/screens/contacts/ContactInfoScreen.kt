/*
 * Shows one contact's details in a fragment whose views are all built in code: a square avatar
 * header that collapses into a pinned toolbar, call buttons, recent calls, the contact's numbers
 * and a column of action rows. The data arrives from AvatarManager.ChatNavigation at construction
 * and later through showContactInfo, which picks one of three binders by which of contact,
 * recentContact and callInfo is set. The binders fill the numbers adapter and phoneNumbers and
 * toggle rows and buttons; click handlers read that state to act on one number or offer a bottom
 * sheet. Receivers registered in onViewCreated keep presence, mute state and avatars current.
 */
package com.zalrebex.zangi.screens.contacts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.text.TextUtilsCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.simusamobi.voip.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AddContact
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.ContactEditState
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.callbacks.IndexCallback
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.events.AppEventType
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.mute.MuteSetting
import com.zalrebex.zangi.core.model.recent.CallType
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentCallEntry
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.services.impl.ContactsServiceImpl
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.util.SessionPredicate
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.data.AddContactHolder
import com.zalrebex.zangi.items.ContactInfoItem
import com.zalrebex.zangi.items.InfoNumberItemSource
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback
import com.zalrebex.zangi.screens.presenters.ContactInfoLoader
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.screens.sms.callbacks.ActionResultCallback
import com.zalrebex.zangi.types.ContactAction
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.ViewUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.doAsync

/**
 * Shows the details of a contact below a collapsing toolbar
 * (contact image, name and status).
 */
class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    /**
     * Points at the screen whose view is alive: onCreateView stores it in a post after the tree is
     * built, and onDestroyView replaces it with an empty reference, so readers get null before the
     * view exists and after it is gone. Being weak, it does not keep a dropped fragment in memory.
     */
    companion object {
        var instance = WeakReference<ContactInfoScreen>(null)

        // RegistrationEventAction reads the screen through this name
        fun getInstanceRef(): WeakReference<ContactInfoScreen> = instance
    }

    /**
     * Follows the layout direction of the resource configuration; on API levels below 17, which
     * have no layout direction, it is always false. The offset listener reads the separate isRtl
     * further down, which is taken from the default locale instead.
     */
    private val isRTL: Boolean by lazy {
        val configuration = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
            return@lazy (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        }
        return@lazy false
    }
    private var contactListDivider: View? = null
    private var addContactDivider: View? = null
    private var createNewContactDivider: View? = null
    private var dividerTopView: View? = null
    private var addToFavoriteDivider: View? = null
    private var blockDividerView: View? = null
    private var contactInfoView: View? = null
    private var notificationDivider: View? = null
    private var blockContactDivider: View? = null
    /**
     * Full-screen overlay holding progressBar, built only by ensureProgressLayout the first time a
     * call-back starts; reading it before that throws, which is why ensureProgressLayout checks
     * isInitialized.
     */
    private lateinit var contactInfoLayout: RelativeLayout
    private var callButton: Button? = null
    private var chatButton: Button? = null
    private var videoButton: Button? = null
    private var inviteButton: Button? = null
    private var firstRowLayout: LinearLayout? = null
    private var addContactLayout: LinearLayout? = null
    private lateinit var createNewContactLayout: LinearLayout
    private var favoriteRowLayout: LinearLayout? = null
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private var headerRow: LinearLayout? = null
    private var countLayout: LinearLayout? = null
    private lateinit var blockContactLayout: LinearLayout
    private var avatarBitmap: Bitmap? = null
    /**
     * Set after opening shared media and, through the contactDeleted alias, by blockReceiver;
     * onResume consumes it once by recounting the contact's messages into the count row.
     */
    private var contactUpdatePending = false
    /**
     * Null until the app bar first becomes shorter than contentInset; from then on it holds the x
     * the offset listener gives contactName. The full-height branch only resets it when it is
     * already set, so contactName.x is left alone while the header has never collapsed.
     */
    private var pendingScrollOffset: Float? = null
    //booleans
    private var isContactDeleted = false
    private var recentAdapter: RecentInfoAdapter? = null
    private var contactAdapter: InfoNumberAdapter? = null
    private var numbersListView: ListView? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    /**
     * Raw number strings of the bound ZangiContact, filled by loadPhoneNumbers and null until a
     * binder runs. Invite, favorite and call-out read its size: zero does nothing, one acts at
     * once, more opens a numbers bottom sheet.
     */
    private var phoneNumbers: ArrayList<String>? = null
    private var recentItems: ArrayList<RecentCallEntry> = ArrayList()
    private var blurredAvatar: Bitmap? = null
    //block
    private var blockNumber: ZangiBlockNumber? = null
    //receivers
    private var contactChangeReceiver: BroadcastReceiver? = null
    private var blockStateReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var callReceiver: BroadcastReceiver? = null
    //menu
    private var optionsMenu: Menu? = null
    //bool
    private var isBlockedContact = false
    /**
     * Mirrors the last setLoading value; when it is true as the view is created, onViewCreated
     * calls showContactInfo itself with the fields held at that moment.
     */
    private var isChooseNumberFlow = false
    private lateinit var progressBar: ProgressBar
    private var contentLayout: RelativeLayout? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private lateinit var contactImage: ImageView
    //appBar
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private var toolbar: Toolbar? = null
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    //text
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private var scrollView: NestedScrollView? = null
    private lateinit var recentOutgoingDate: TextView
    private var recentListDivider: View? = null
    private val logTag2: String = ContactInfoScreen::class.java.canonicalName
    /**
     * Last argument of every NumbersBottomSheetAdapter built here; each action sets it before
     * building its adapter, so its value at any moment is whatever the latest action chose.
     */
    private var includeAllNumbers = true
    /**
     * Fill flag returned by the avatar loader: true shows the bitmap cropped with both gradient
     * overlays, false centres it without them. showContactInfo replaces it after a reload and
     * reuses it otherwise.
     */
    private var animate: Boolean = true

    /**
     * Header image height in pixels, equal to the display width, so the image is square; for
     * example a 1080 px wide display gives a 1080 px tall header. It is fixed on first read and
     * needs an attached activity at that moment.
     */
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return@lazy displayMetrics.widthPixels
    }
    /**
     * How far the app bar is pushed up when it first lays out, leaving exactly contentInset
     * visible. At density 3 on a 1080 px display: 1080 − 681 = 399 px of offset and 681 px (227dp)
     * of visible header.
     */
    private val COLLAPSING_TOOLAR_OFFSET: Int by lazy {
        CONTACT_IMAGE_HEIGHT - contentInset
    }

    /**
     * This and the next three values are frozen on first read and never refreshed, so the
     * positions and scale the offset listener later writes into contactName do not feed back into
     * its own arithmetic. A read before contactName is laid out freezes zeros.
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy {
        contactName.height.toFloat()
    }

    private val TEXT_VIEW_WIDTH: Float by lazy {
        contactName.width.toFloat()
    }

    private val TEXT_VIEW_X: Float by lazy {
        contactName.x
    }

    private val TEXT_VIEW_Y: Float by lazy {
        contactName.y
    }

    /**
     * Frozen like the values above; the offset listener adds its downward shift to this base on
     * every offset change.
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        nameStatusLayout.y
    }

    // a quarter of the screen width less 32dp, at most 100dp
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        (((CONTACT_IMAGE_HEIGHT) - ViewUtils.dpToPx(32)) / 4)
                .let { size ->
                    if ((size) > ViewUtils.dpToPx(100))
                        // Example at density 3 with a 1080 px display: (1080 − 96) / 4 = 246 px,
                        // below the 300 px cap, so 246 is kept; the cap only applies to displays
                        // wider than 432dp.
                        ViewUtils.dpToPx(100)
                    else
                        size
                }
    }

    /**
     * Looked up by name among the platform's dimension resources; an identifier of 0 means the
     * resource is missing and the height falls back to 0. getMarginEnd returns it as the toolbar's
     * top margin.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy { //status bar height
        val resourceStatusBarId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        (if (resourceStatusBarId > 0)
            resources.getDimensionPixelSize(resourceStatusBarId)
        else 0)
    }

    /**
     * In the shown code animDuration serves as the 30dp side margin of nameStatusLayout.
     */
    private val animDuration = ViewUtils.dpToPx(30)
    private val animOffset = ViewUtils.dpToPx(60)

    /**
     * TEXT_SIZE_START and TEXT_SIZE_END double as the name's full and collapsed sizes in the
     * offset listener, through the textViewWidth and nameStatusY aliases; the ratio end/start is
     * the smallest scale the name reaches.
     */
    private val TEXT_SIZE_START: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_start_size)
    }

    private val TEXT_SIZE_END: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_end_size)
    }

    /**
     * Text size of contactStatus, read through getTextSizeSmall when the view is built.
     */
    private val TEXT_SIZE_STATUS: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_status_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }

    private val TEXT_SIZE_CALL_BUTTON: Float by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }

    private val CONTACT_TILE_AVATAR_SIZE: Int by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }

    private val NUMBER_LIST_ITEM_HEIGHT: Int by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }

    /**
     * Visible app bar height, 80dp, at which the header's fade and shrink reach their end: the
     * offset listener maps a visible height from contentInset down to this value onto a progress
     * from 1 to 0.
     */
    private val collBottomLength: Int = ViewUtils.dpToPx(80)
    /**
     * Visible header height, 227dp, below which the offset listener starts animating; it is also
     * the height the bar is left at after its initial post.
     */
    private val contentInset = ViewUtils.dpToPx(227)
    /**
     * Bottom margin of nameStatusLayout; through textMargin it also sets how far that layout moves
     * down while collapsing (bottomMargin − smallMargin = 13dp).
     */
    private val bottomMargin = ViewUtils.dpToPx(18)
    private val smallMargin = ViewUtils.dpToPx(5)
    private var contactDisplayName = ""

    /**
     * Runs before the fields below are initialised; logTag2 is already set because it is declared
     * above this block.
     */
    init {
        setPendingNumber(logTag2)
        setCurrentScreen(BaseScreenFragment.ScreenType.TAB_INFO_T)
    }

    /**
     * Decides in registerReceivers whether contactUpdateReceiver is registered.
     */
    private val allowCalls: Boolean = Constants.optionG
    //obj
    private var contact = AvatarManager.ChatNavigation.getContact()
    private var recentContact = AvatarManager.ChatNavigation.getRecentItem()
    private var smsContact = AvatarManager.ChatNavigation.getSmsItem()
    /**
     * Gates the recent calls section in showContactInfo; resetViews sets it to false, so a screen
     * bound through bindRecentContact never shows recent calls.
     */
    private var hasCallPermission = AvatarManager.ChatNavigation.isCachedAvatarFlag()
    private var callInfo = AvatarManager.ChatNavigation.getMessageItem()
    private var presenter: ContactInfoLoader

    /**
     * Must follow the ChatNavigation reads above: reset clears the hand-off for the next screen,
     * and the presenter is built with the values this instance already copied.
     */
    init {
        AvatarManager.ChatNavigation.reset()
        presenter = ContactInfoLoader(this, contact, callInfo, recentContact, hasCallPermission)
    }

    private var split: View? = null
    private var rootScrollView: NestedScrollView? = null
    private var recentIncomingCall: TextView? = null
    private var avatarLazy: Lazy<Int>? = null
    private val collapsedHeight by lazy {
        ViewUtils.dpToPx(56) }
    private var blockLazy: Lazy<Int>? = null
    private var conversation: Conversation? = null

    // Looks up the contact's numbers in the block list and keeps the first match in blockNumber.
    private fun findBlockedNumber(): Boolean {
        val zipCode = PhoneNumbers.getZipCode()
        val numbers = contact?.numbers
        if (numbers != null && !numbers.isEmpty()) {
            for (zangiNumber in numbers) {
                // Each number is turned into its without-plus form with the local zip code before
                // the lookup. The first blocked match returns at once and stays in blockNumber;
                // when none matches, blockNumber ends as the last lookup's result, and with no
                // numbers it keeps its earlier value.
                val number = PhoneNumbers.toNumberWithoutPlus(zangiNumber.number, zipCode, false)
                blockNumber = engine.blockNumberService.getBlockedNumber(number)
                if (blockNumber != null) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True when any number of contact is special. Only contact is examined, so with a null contact
     * it is false; setActionButtonsEnabled uses it to keep the free call button usable.
     */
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

    /**
     * Looks at callInfo's numbers when callInfo is set, else at contact's; true when any of them
     * is not special, which keeps the call-out button enabled.
     */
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
        // Loads the header avatar off the main thread from the first source that is set, in the
        // order contact, recentContact, callInfo; the triple gives the bitmap, the fill flag and a
        // text. A recent call's phone is first reduced to its without-plus form; a contact is
        // looked up with an empty number.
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
            // The bitmap is applied only when onViewCreated has already run and the load produced
            // one; otherwise the header keeps what onCreateView set.
            activity.runOnUiThread {
                if (isBlockedContact && blurredAvatar != null) {
                    blurredAvatar?.let { applyAvatar(isAppBarExpanded, it) }
                }
            }
        }
    }

    // A collapsing header with the avatar, name and status, call buttons,
    // recent calls, numbers and the contact actions, all built in code.

    private lateinit var parentLayoutV: LinearLayout
    private var unblockContactLayout: LinearLayout? = null
    private var recentNumbersListView: ListView? = null
    private lateinit var nestedScrollView: NestedScrollView

    /**
     * Builds the tree in this order: a clickable white RelativeLayout root, a CoordinatorLayout
     * with the AppBarLayout (collapsing image, two gradient overlays, pinned toolbar, name and
     * status) and a NestedScrollView whose vertical LinearLayout holds the buttons, recent calls,
     * numbers and option rows. Returns the root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = activity as AppCompatActivity

        // Applied to the context before any view is created, so every view built below picks up
        // the app bar overlay theme.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        parentLayoutR = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
            // A clickable root consumes touches on its blank areas, so they do not reach views
            // behind the fragment.
            isClickable = true
        }

        coordinatorLayout = CoordinatorLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            parentLayoutR.addView(this)
        }

        appBarLayout = AppBarLayout(context).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            coordinatorLayout.addView(this)
            // Posted so it runs after the first layout, when the behavior exists. It offsets the
            // bar by −contentHeight, so the header opens showing contentInset (227dp) of the
            // square image rather than all of it.
            post {
                if ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior != null) {
                    ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior)
                            .setTopAndBottomOffset(-contentHeight)
                }
            }
            // The listener from createOffsetListener repositions, scales and fades the header on
            // every offset change.
            addOnOffsetChangedListener(createOffsetListener())
        }

        collapsingToolbarLayout = CollapsingToolbarLayout(context).apply {
            appBarLayout.addView(this)
            (layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        }

        contactImage = ImageView(context).apply {
            // Square image: its height equals the display width; it starts with the default avatar
            // icon centred on the main colour until setContactImage replaces it.
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT).apply {
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            }
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_default_contact_avatar)
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            collapsingToolbarLayout.addView(this)
        }

        collapsingToolbarTopBackground = View(context).apply {
            setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
            collapsingToolbarLayout.addView(this)
            (layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.TOP
            (layoutParams as CollapsingToolbarLayout.LayoutParams).collapseMode =
                    CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            (layoutParams as CollapsingToolbarLayout.LayoutParams).parallaxMultiplier = 1.0f
            layoutParams.height = ViewUtils.dpToPx(75)
            // Both gradient overlays start hidden; setContactImage fades them in only for a filled
            // avatar.
            ViewUtils.hide(this)
        }

        collapsingToolbarBottomBackground = View(context).apply {
            setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
            collapsingToolbarLayout.addView(this)
            (layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.BOTTOM
            layoutParams.height = ViewUtils.dpToPx(75)
            ViewUtils.hide(this)
        }

        toolbarLayout = Toolbar(context).apply {
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(55)).apply {
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
                // On API 21 and above the status bar is recoloured and the toolbar is pushed down
                // by the status bar height, so it sits below the status bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this@ContactInfoScreen.activity != null) {
                    this@ContactInfoScreen.activity!!.window.statusBarColor = ContextCompat.getColor(context, R.color.contact_info_status_bar_color)
                    setMargins(0, this@ContactInfoScreen.getMarginEnd(), 0, 0)
                }
            }
        }
        // The toolbar becomes the action bar before its menu is requested; the title is cleared so
        // only contactName shows the name.
        activity.setSupportActionBar(toolbarLayout)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)

        activity.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            collapsingToolbarLayout.addView(this)
        }

        // Bottom-anchored inside the collapsing layout, 30dp from each side and bottomMargin above
        // the bottom.
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            setMargins(animDuration, 0, animDuration, this@ContactInfoScreen.bottomMargin)
        }
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        contactName = TextView(context).apply {
            // Starts at TEXT_SIZE_START; the offset listener shrinks it with scaleX and scaleY,
            // not by changing the text size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_START)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        contactStatus = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizeSmall())
            // Empty until setStatusText fills it; while it stays empty, the offset listener moves
            // the name down by half of its layout's shift.
            text = ""
            maxLines = 1
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        nestedScrollView = NestedScrollView(context!!).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // ScrollingViewBehavior lays the scroll view below the app bar and forwards its
                // scrolling to it, which drives the collapse.
                behavior = AppBarLayout.ScrollingViewBehavior()
            }
            setClipToPadding(false)
            coordinatorLayout.addView(this)
            requestLayout()
        }

        parentLayoutV = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            nestedScrollView.addView(this)
        }

        // Action button row. Clicks go through the alias functions near the end of the class: the
        // call button starts a free call, chatButton (made only when video calls are enabled, with
        // the video icon and label) a video call, videoButton messaging, and the call-out button a
        // call out.
        LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(16), ViewUtils.dpToPx(28), ViewUtils.dpToPx(16), ViewUtils.dpToPx(10))
            gravity = Gravity.CENTER_HORIZONTAL
            parentLayoutV.addView(this)

            callButtonLayout = Button(context).styleActionButton(R.drawable.contact_info_call_button_selector, R.string.free_call)
            if (Constants.VIDEO_CALL_ENABLED) {
                chatButton = Button(context).styleActionButton(R.drawable.contact_info_video_button_selector, R.string.video_call)
            }
            zangiOutButtonLayout = Button(context).styleActionButton(R.drawable.contact_info_zangiout_button_selector, R.string.call_out)

            callButtonLayout.setOnClickListener { applyRecentInfo() }
            chatButton?.setOnClickListener { refreshPresence() }
            videoButton?.setOnClickListener { refreshBlockState() }
            zangiOutButtonLayout.setOnClickListener { refreshUnblockState() }

            chatButton?.let { addView(it) }
            videoButton?.let { addView(it) }
            addView(callButtonLayout)
            addView(zangiOutButtonLayout)
        }

        recentOutgoingDate = TextView(context).apply {
            parentLayoutV.addView(this)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizeLarge())
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            (layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), ViewUtils.dpToPx(13))
            // Typeface creation is wrapped so a failure is logged and the view keeps its default
            // font.
            try {
                typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
            } catch (e: Exception) {
                Logger.error(logTag2, "OS has bug in font")
            }
        }

        recentNumbersListView = ListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), ViewUtils.dpToPx(13))
            setCacheColorHint(ContextCompat.getColor(context, R.color.color_light_gray))
            setHeaderDividersEnabled(false)
            parentLayoutV.addView(this)
            // The recent calls list; showContactInfo feeds recentItems into this adapter.
            recentAdapter = RecentInfoAdapter(this@ContactInfoScreen.activity, this)
            adapter = recentAdapter
        }

        recentListDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            backgroundColor = ContextCompat.getColor(context, R.color.contact_info_divider_color)
        }

        // The recent section stays hidden until showContactInfo finds entries to show.
        ViewUtils.hide(recentNumbersListView)
        ViewUtils.hide(recentListDivider)
        ViewUtils.hide(recentOutgoingDate)

        infoNumbersRecyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // Nested scrolling is off so the outer NestedScrollView alone scrolls the page and
            // drives the app bar.
            isNestedScrollingEnabled = false
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (layoutParams as LinearLayout.LayoutParams)
                    .setMargins(ViewUtils.dpToPx(25), ViewUtils.dpToPx(6), ViewUtils.dpToPx(25), ViewUtils.dpToPx(10))
            parentLayoutV.addView(this)
        }

        contactListDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            backgroundColor = ContextCompat.getColor(context, R.color.contact_info_divider_color)
        }

        // Hidden until a binder calls setupNumbersAdapter.
        ViewUtils.hide(infoNumbersRecyclerView)
        ViewUtils.hide(contactListDivider)

        // Option rows are built by buildInfoRow: child 0 is the label and, for the notification
        // row only, child 1 holds a value that showMuteStatus rewrites.
        createNewContactLayout = LinearLayout(context).styleOptionLayout(R.color.contact_info_call_button_color, R.string.create_new_contact)
        addToFavoriteLayout = LinearLayout(context).styleOptionLayout(R.color.contact_info_call_button_color, R.string.add_to_favorites)
        notificationLayout = LinearLayout(context).styleOptionLayout(R.color.color_black, R.string.notification_settings, true, resources.getString(R.string.on))
        blockContactLayout = LinearLayout(context).styleOptionLayout(R.color.contact_info_block_contact_color, R.string.block_contact)

        // Each nullable row is added, with its own divider, only when it is set; a null row adds
        // neither.
        addContactLayout?.let { layout ->
            parentLayoutV.addView(layout)
            addContactDivider = View(layout.context).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                    setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
            }
        }

        // Row order down the page: add contact, create new contact, unblock, add to favorites,
        // header row, count, create group, notification settings, block contact; each is followed
        // by a divider except create group.
        parentLayoutV.addView(createNewContactLayout)
        createNewContactDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        }

        unblockContactLayout?.let { layout ->
            parentLayoutV.addView(layout)
            dividerTopView = View(layout.context).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                    setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
            }
        }

        parentLayoutV.addView(addToFavoriteLayout)
        addToFavoriteDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        }

        headerRow?.let { layout ->
            parentLayoutV.addView(layout)
            blockDividerView = View(layout.context).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                    setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
            }
        }
        countLayout?.let { layout ->
            parentLayoutV.addView(layout)
            contactInfoView = View(layout.context).apply {
                parentLayoutV.addView(this)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                    setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
                }
                setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
            }
        }

        // The create group row is kept in no field, so no visibility switch reaches it; it always
        // opens chooseNumberForGroupAction.
        parentLayoutV.addView(LinearLayout(context).styleOptionLayout(R.color.contact_info_call_button_color, R.string.create_group).apply { setOnClickListener { chooseNumberForGroupAction() } })
        parentLayoutV.addView(notificationLayout)
        notificationDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(blockContactLayout)
        blockContactDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
                setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            }
            setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        }

        // Row handlers: addContactLayout asks for the contacts permission and then chooses a chat
        // background, unblockContactLayout invites by SMS, the favorites row adds favorites,
        // headerRow chooses a chat background, countLayout opens shared media and the block row
        // toggles blocking.
        addContactLayout?.setOnClickListener { refreshNotification() }
        unblockContactLayout?.setOnClickListener { refreshNameLayout() }
        addToFavoriteLayout.setOnClickListener { refreshContactStatus() }
        // Acts only when the screen came from a conversation; bindSmsContact then unmutes it or
        // offers mute periods.
        notificationLayout.setOnClickListener {
            if (getSmsMessage() != null) {
                bindSmsContact(getSmsMessage())
            }
        }
        headerRow?.setOnClickListener { refreshBlockLayout() }
        countLayout?.setOnClickListener { updateCollapsing() }
        blockContactLayout.setOnClickListener { updateTitleLayout() }
        createNewContactLayout.setOnClickListener {
            this.onCreateContactRequested()
        }

        toolbarLayout.popupTheme = R.style.AppTheme_PopupOverlay

        // Picks the title from the first source that is set: the contact's display name; else the
        // recent call's contact name or, when that is empty, its number; else the call info's
        // display name or phone number. Anything still empty becomes the unknown string.
        recentItems = ArrayList()
        if (contact != null) {
            contactDisplayName = contact?.displayName ?: ""
        } else if (recentContact != null) {
            contactDisplayName = if (!TextUtils.isEmpty(recentContact?.contactName)) recentContact?.contactName ?: ""
            else recentContact?.getNumber() ?: ""
        } else if (callInfo != null) {
            contactDisplayName = if (!TextUtils.isEmpty(callInfo?.displayName)) callInfo?.displayName ?: ""
            else callInfo?.phoneNumber ?: ""
        }

        if (TextUtils.isEmpty(contactDisplayName)) {
            contactDisplayName = resources.getText(R.string.unknown) as String
        }

        contactName.text = contactDisplayName

        // Tries the cached avatar file PROFILE_PICTURE_DIR/<key>/avatar.png, where the key is the
        // contact's ppUriSuffix, the recent call's number or the call info's phone number;
        // decodeFile gives null when the file cannot be decoded.
        if (contact != null) {
            val filename = ZangiServiceImpl.PROFILE_PICTURE_DIR + "/" + contact?.ppUriSuffix + "/" + "avatar" + ".png"
            avatarBitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
        } else if (recentContact != null) {
            val filename = ZangiServiceImpl.PROFILE_PICTURE_DIR + "/" + recentContact?.getNumber() + "/" + "avatar" + ".png"
            avatarBitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
        } else if (callInfo != null) {
            val filename = ZangiServiceImpl.PROFILE_PICTURE_DIR + "/" + callInfo?.phoneNumber + "/" + "avatar" + ".png"
            avatarBitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
        }

        // The file bitmap is taken only when the background load in onCreate has not produced one
        // already.
        if (avatarBitmap != null && blurredAvatar == null) {
            blurredAvatar = avatarBitmap
        }

        if (blurredAvatar == null) {
            setContactImage(animate, blurredAvatar)
        }

        // Posted, so the static reference is published on a later main-thread pass, after this
        // method has returned the root.
        parentLayoutR.post { instance = WeakReference(this) }

        return parentLayoutR
    }
    private lateinit var callButtonLayout: Button
    private lateinit var zangiOutButtonLayout: Button
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var toolbarLayout: Toolbar
    private var offsetListenerLazy: Lazy<AppBarLayout.OnOffsetChangedListener>? = null
    /**
     * Clears the stored conversation settings for smsContact, registers the receivers and only
     * then opens the isBlockedContact gate for showContactInfo. If setLoading(true) was the last
     * loading report, the contact is shown now, without the avatar reload.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getConversationSettingsService().deleteConversationSettings(smsContact)

        registerReceivers()
        isBlockedContact = true

        if (isChooseNumberFlow) {
            showContactInfo(contact, callInfo, recentContact, false)
        }
    }

    /**
     * Clears the static reference first so nothing reaches a screen without views, then resets
     * settings, unregisters receivers while the activity is still known and drops the avatar
     * bitmaps.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        instance = WeakReference(null)
        getConversationSettingsService().resetSettings()
        unregisterReceivers()
        clearCache()
    }

    /**
     * The menu is stored before updateMenuItems runs, since that method works through optionsMenu;
     * until this is called, updateMenuItems changes nothing.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        inflater?.inflate(R.menu.contact_info_page, menu)
        optionsMenu = menu
        updateMenuItems()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Edit opens AddContact with this contact, add opens the add-contact flow and the home arrow
     * goes back; every item is passed on to the superclass, whose result is returned.
     */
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

    /**
     * Decides whether the contact already exists: for a recent call with a phone, by looking it up
     * in the database; for a plain contact without call info, the contact itself counts. An
     * existing contact shows edit and hides add, otherwise the reverse; a recent call from an
     * unsaved number shows add.
     */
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

    /**
     * Called by the presenter with fresh data. It returns without doing anything when there is no
     * activity and the fragment is not added, and while onViewCreated has not yet opened the
     * isBlockedContact gate.
     */
    override fun showContactInfo(contact: ZangiContact?, callInfo:ContactInfo?, recentContact: RecentCall?, animate: Boolean) {
        if (activity == null && !isAdded)
            return

        if (!isBlockedContact)
            return

        // The passed values replace the screen's fields before binding, so every later step reads
        // the new data.
        this.contact = contact
        this.recentContact = recentContact
        this.callInfo = callInfo
        if (isContactDeleted) {
            updateMenuItems()
            isContactDeleted = false
        }

        // Binder choice: only a recent call builds a contact from it in bindRecentGroup, which
        // sets this.contact, and bindZangiContact then binds that contact; only call info goes to
        // bindRecentContact; otherwise bindZangiContact binds contact, doing nothing when it is
        // null.
        if (this.contact == null && this.recentContact != null) {
            bindRecentGroup()
            bindZangiContact()
        }  else  if (this.contact == null && callInfo != null) {
            bindRecentContact()
        } else {
            bindZangiContact()
        }
        // Recent calls are shown when hasCallPermission holds, recentItems is not empty and a
        // recent call is set; the date above them is the recent call's timestamp. Without
        // permission the section is hidden.
        if(hasCallPermission) {
            loadRecentCalls()
            recentAdapter?.update(recentItems)
            if (recentItems.isEmpty()) {
                ViewUtils.hide(recentOutgoingDate)
                ViewUtils.hide(recentListDivider)
                ViewUtils.hide(recentNumbersListView)
            } else if (recentContact != null) {
                ViewUtils.show(recentOutgoingDate)
                ViewUtils.show(recentListDivider)
                ViewUtils.show(recentNumbersListView)
                recentOutgoingDate.text = DateTimeUtils.formatLongDate(recentContact!!.timestamp)
            }
        }else{
            ViewUtils.hide(recentNumbersListView)
            ViewUtils.hide(recentListDivider)
            ViewUtils.hide(recentOutgoingDate)
        }

        // run() executes the Runnable on the current thread, so importUnknownNumber is called for
        // each number before the method goes on; the status checks themselves are asynchronous.
        // Empty numbers and the one equal to PhoneNumbers.getDisplayName() are skipped, and a null
        // list ends the Runnable.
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
                        importUnknownNumber(curNumberStr)
                    }

                }
            }
        }).run()

        // Opened from a conversation: the mute state is fetched in the background and written into
        // the notification row on the main thread, and the numbers list is rebuilt so the number
        // equal to the conversation's jid is marked as default.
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
                // No contact owns the jid: a single entry is shown, with the stored number's label
                // and status when the number is known, or the bare jid flagged as zangi when not.
                // contactAdapter stays null when no binder ran, and these calls then do nothing.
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
            // The notification row is shown only for a conversation; other screens hide it with
            // its divider.
            ViewUtils.show(notificationLayout)
            ViewUtils.show(notificationDivider)
        } else {
            ViewUtils.hide(notificationLayout)
            ViewUtils.hide(notificationDivider)
        }

        if (this.contact != null) {
            // With animate, the avatar is reloaded in the background using the contact's
            // ppUriSuffix in without-plus form and applied on the main thread with the new fill
            // flag; otherwise the current bitmap and flag are applied again.
            if (animate) {
                doAsync{
                    val avatarCache = AvatarManager.loadAvatar(this@ContactInfoScreen.contact, PhoneNumbers.toNumberWithoutPlus(this@ContactInfoScreen.contact!!.ppUriSuffix, PhoneNumbers.getZipCode(), false), getAvatarWidth(), getAvatarHeight(), context!!)
                    blurredAvatar = avatarCache.first
                    this@ContactInfoScreen.animate = avatarCache.second

                    this@ContactInfoScreen.activity!!.runOnUiThread {
                        setContactImage(this@ContactInfoScreen.animate, blurredAvatar)
                    }
                }
            } else {
                setContactImage(this.animate, blurredAvatar)
            }

            // Message count for the count row: "0" when ppUriSuffix is null or empty, else the
            // database count for it.
            val countStr = if (this.contact?.ppUriSuffix.isNullOrEmpty()) "0" else NotificationEngine.getInstance().databaseService.getMessageCountFor(this.contact?.ppUriSuffix).toString()
            countLayout?.let{
                getRowValue(it)?.text = countStr
            }
        }
    }

    /**
     * Rebuilds recentItems from the recent call's entries; with no recent call the list keeps its
     * previous contents.
     */
    private fun loadRecentCalls() {
        if (recentContact != null) {
            recentItems.clear()

            for (entry in recentContact!!.entries) {
                // An outgoing entry with zero duration is relabelled CANCELED on the entry object
                // itself, so the change stays on the shared RecentCall. Example: OUTGOING with
                // duration 0L becomes CANCELED and is still kept.
                if (entry.duration == 0L && entry.callType == CallType.OUTGOING) {
                    entry.callType = CallType.CANCELED
                }

                // Outgoing, canceled, out, incoming, missed and callback entries are kept; every
                // other call type is dropped.
                when (entry.callType) {
                    CallType.OUTGOING, CallType.CANCELED, CallType.ZANGI_OUT -> recentItems.add(entry)

                    CallType.INCOMING, CallType.MISSED, CallType.CALLBACK -> recentItems.add(entry)
                    else -> {
                    }
                }
            }
        }
    }

    // Binding the contact, recent-call and call-info data to the views, filling
    // the numbers list and resetting the layout visibility.

    private val zangiRecentGroup: RecentCall? get() = recentContact

    /**
     * Runs only when contact and its numbers are set. The name is replaced by the profile name
     * when it is empty or looks like the contact's own number; then rows, block label, numbers
     * list, phoneNumbers and buttons follow from the contact.
     */
    private fun bindZangiContact() {
        contact?.takeIf { it.numbers != null }?.let { contact ->
            var name = contact.displayName ?: ""
            var trimmedName = ""
            // For a name starting with 0 or +, both its first and last characters are cut off:
            // "+1555123" gives "155512". If ppUriSuffix contains that, the name is taken as a
            // number and the profile's display name is used instead.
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

            // Add to favorites appears only when some number is not yet a favorite and the contact
            // has an extId.
            if (contact.isAnyNotFavoriteNumber() && contact.extId != null) {
                ViewUtils.showView(addToFavoriteLayout)
                ViewUtils.showView(addToFavoriteDivider)
            } else {
                ViewUtils.hideView(addToFavoriteLayout)
                ViewUtils.hideView(addToFavoriteDivider)
            }

            // The block row label is set from the block list here; toggleBlockContactAction later
            // reads the label back as the blocked state.
            if (hasBlockedZangiNumber()) {
                setRowText(blockContactLayout, R.string.unblock_contact)
            } else {
                setRowText(blockContactLayout, R.string.block_contact)
            }
            ViewUtils.showView(contactListDivider)
            setupNumbersAdapter(contact.numbers)
            loadPhoneNumbers(contact)

            // The action buttons are enabled when the contact or any of its numbers is marked
            // zangi; setActionButtonsEnabled still opens the call button for special numbers and
            // the call-out button for regular ones.
            val isZangiNumber =
                contact.isZangi || !contact.onlyZangiNumbersList.isNullOrEmpty()
            setActionButtonsEnabled(isZangiNumber)
            updateLayoutVisibility(isZangiNumber)
        }
    }

    /**
     * Builds a one-number contact for a recent call and stores it as contact. The number is looked
     * up without plus; an unknown or non-zangi number starts importUnknownNumber's background
     * check, and an unknown one becomes a new ZangiNumber labelled mobile. Either way its number
     * becomes the recent call's raw number.
     */
    private fun bindRecentGroup() {
        contact = ZangiContact()

        val numberList = ArrayList<ZangiNumber>()
        val phoneNumber =
            PhoneNumbers.toNumberWithoutPlus(zangiRecentGroup?.number, PhoneNumbers.getZipCode(), false)
        var zangiNumber =
            NotificationEngine.getInstance().databaseService.getNumberByValue(phoneNumber)
        if (zangiNumber == null || !zangiNumber.isZangi) {
            importUnknownNumber(phoneNumber)
        }
        if (zangiNumber == null) {
            zangiNumber = ZangiNumber()
            zangiNumber.label = getString(R.string.title_mobile)
        }
        zangiNumber.number = zangiRecentGroup?.number

        val profile =
            NotificationEngine.getInstance().profileService.getProfileByNumber(zangiRecentGroup?.number)
        // The shown name starts as the raw number and is replaced from the profile: first name
        // alone, last name alone, or both joined by a space. Example: first "F" and last "L" give
        // "F L"; an empty first name with last "L" gives "L".
        var name = zangiRecentGroup?.number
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
        // ppUriSuffix gets the without-plus number, which the avatar reload and message count in
        // showContactInfo then use.
        contact?.ppUriSuffix = phoneNumber
        contact?.displayNumber = name
        // Since name starts as the recent number, the else branch is reached only when that number
        // is itself empty.
        if (!TextUtils.isEmpty(name)) {
            contact?.name = name
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = zangiRecentGroup?.number ?: null
        }

        contactName.text = name

        // The favorites row depends on whether the number is stored; this lookup uses the same key
        // as the one above.
        val number =
            NotificationEngine.getInstance().databaseService.getNumberByValue(phoneNumber)
        if (number != null) {
            ViewUtils.showView(addToFavoriteLayout)
            ViewUtils.showView(addToFavoriteDivider)
        } else {
            ViewUtils.hideView(addToFavoriteLayout)
            ViewUtils.hideView(addToFavoriteDivider)
        }

        // The contact and the adapter get separate lists holding the same ZangiNumber object.
        numberList.add(zangiNumber)
        contact?.numbers = numberList
        val numbers = ArrayList<ZangiNumber>()
        numbers.add(zangiNumber)
        setupNumbersAdapter(numbers)
        ViewUtils.showView(contactListDivider)
    }

    /**
     * Binds call info without a contact: resetViews first restores the default row state, then the
     * numbers and rows are set. this.contact stays null; the ZangiContact built below only feeds
     * loadPhoneNumbers.
     */
    private fun bindRecentContact() {
        resetViews()
        val recentContact = callInfo
        var isZangiNumber = false
        // isZangiNumber is true when any of the call info's numbers is marked zangi.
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
            NotificationEngine.getInstance().databaseService.getNumberByValue(phoneNumber)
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

        // callInfo is non-null here because showContactInfo only chooses this binder when callInfo
        // is set. The favorites row shows when hasFavorite() is true and extId is not −1.
        if (recentContact!!.hasFavorite() && recentContact.extId != -1L) {
            ViewUtils.showView(addToFavoriteLayout)
            ViewUtils.showView(addToFavoriteDivider)
        } else {
            ViewUtils.hideView(addToFavoriteLayout)
            ViewUtils.hideView(addToFavoriteDivider)
        }

        // updateLayoutVisibility hides the create-new row in both branches, so it is shown again
        // at the end; the add row is also hidden for zangi numbers or when there is no phone
        // number.
        setActionButtonsEnabled(isZangiNumber)
        updateLayoutVisibility(isZangiNumber)

        if (isZangiNumber || recentContact.phoneNumber == null) {
            addContactLayout?.let { ViewUtils.hideView(it) }
            addContactDivider?.let { ViewUtils.hideView(it) }
        }
        ViewUtils.showView(createNewContactLayout)
    }

    /**
     * A new adapter is made on every bind and holds this screen through a WeakReference, so the
     * list does not keep the fragment alive.
     */
    private fun setupNumbersAdapter(numbers: List<ZangiNumber>?) {
        ViewUtils.showView(infoNumbersRecyclerView)
        contactAdapter = InfoNumberAdapter(context)
        contactAdapter?.setListener(WeakReference(this))
        infoNumbersRecyclerView?.adapter = contactAdapter
        fillNumbersAdapter(numbers)
    }

    /**
     * Maps each number to a list item; a null list leaves the adapter unchanged. A number counts
     * as zangi when marked so or when it is a short code.
     */
    private fun fillNumbersAdapter(numbers: List<ZangiNumber>?) {
        if (numbers != null) {
            val items = ArrayList<InfoNumberItemSource>()
            for (number in numbers) {
                var isZangiNumber = number.isZangi
                if (!isZangiNumber) {
                    isZangiNumber = PhoneNumbers.isShortCode(number.number)
                }
                // The default number is the conversation's jid when opened from a conversation,
                // else the number whose fullNumber occurs in the recent call's number. Example:
                // recent "+15551234" and fullNumber "15551234" give true.
                val isDefault: Boolean = if (smsContact != null) {
                    number.fullNumber == smsContact!!.jid
                } else if (zangiRecentGroup != null) {
                    val phone = zangiRecentGroup!!.number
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

    /**
     * Puts the rows into the call-info state: recent, header, count, block and favorite rows
     * hidden, add and create-new rows shown. It also clears hasCallPermission, so showContactInfo
     * then hides recent calls.
     */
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
    private var recentContactLayout: LinearLayout? = null
    private var zangiContact: ZangiContact? = null

    /**
     * contactChangeReceiver is made anew on every call; the two below are only built when null.
     * unregisterReceivers nulls each field it releases.
     */
    private fun registerReceivers() {
        this.contactChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A mute change carries its type and end time; the value view of the notification
                // row shows them, and a row without a value view is left unchanged.
                val muteType = intent.getSerializableExtra("com.simusamobi.voip.MUTE_CHANGED_TYPE") as MuteSetting.MuteType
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
                    // Presence updates are ignored once the fragment is detached.
                    if (!this@ContactInfoScreen.isAdded) {
                        return
                    }

                    doAsync {
                        // The match uses zangiContact, which the shown code sets only in onResume
                        // from ContactEditState; while it is null isContactMatch is false and
                        // nothing changes.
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
                                    // The update is applied only while the block row's label
                                    // contains the block_contact text.
                                    if (blockLayoutText.contains(blockContactString)) {
                                        val numbers: List<ZangiNumber>?
                                        if (this@ContactInfoScreen.contactModel != null) {
                                            numbers = this@ContactInfoScreen.contactModel!!.zangiNumbers
                                        } else {
                                            numbers = this@ContactInfoScreen.zangiContact?.onlyZangiNumbersList
                                        }
                                        // With one number, its stored status and last activity
                                        // fill the status line; with several, the line is cleared
                                        // and the numbers list is rebuilt with their states. A
                                        // message status below 2, such as 0 or 1, enables the
                                        // buttons and shows the extra rows.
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
                    // With nothing left to show the screen goes back; otherwise it marks a pending
                    // count refresh for onResume.
                    if (this@ContactInfoScreen.contact == null
                        && this@ContactInfoScreen.recentContact == null && this@ContactInfoScreen.contactModel == null
                    ) {
                        this@ContactInfoScreen.goBack()
                    } else {
                        this@ContactInfoScreen.contactDeleted = true
                        // For an avatar update, the user number from the extra is compared, with
                        // '+' removed, to zangiContact's ppUriSuffix, then the recent phone, then
                        // the call info's display number; the first match reloads through the
                        // presenter. Example: extra "15551234" matches ppUriSuffix "+15551234".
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
            // Registration needs the activity; without one no receiver is registered here.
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
                // contactUpdateReceiver reads the callReceiver field and is registered only when
                // allowCalls holds.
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
        // Consumes the pending flag once: the message count is read for zangiContact's
        // ppUriSuffix, "0" when that is null or empty, and written into the count row's value view
        // when both exist.
        if (contactUpdatePending) {
            contactUpdatePending = false
            val countText: String
            if (!zangiContact?.ppUriSuffix.isNullOrEmpty()) {
                countText = NotificationEngine.getInstance().databaseService.getMessageCountFor(zangiContact?.ppUriSuffix).toString()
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
        // An edit saved elsewhere replaces zangiContact and the title; the flag is cleared so it
        // is applied once. getChangedContact must be non-null whenever the flag is set.
        if (ContactEditState.isContactChanged()) {
            zangiContact = ContactEditState.getChangedContact()
            contactDisplayName = zangiContact!!.displayName
            contactName.setText(contactDisplayName)
            ContactEditState.setContactChanged(false)
        }
    }

    private fun unregisterReceivers() {
        // Nothing is unregistered once the activity is gone. Each field is set to null after
        // unregistering, so a second call skips it.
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

    /**
     * A null bitmap changes nothing, so the default icon stays. Fill mode crops the bitmap to the
     * square header and fades in both gradient overlays; otherwise the bitmap is centred and the
     * overlays fade out.
     */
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

    /**
     * Status 1 shows online; status 0 shows a last-online time computed as now minus lastActivity
     * seconds, unless lastActivity is −1; any other status clears the line. Example: status 0 with
     * lastActivity 3600 formats the moment one hour ago.
     */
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

    /**
     * Only a ZangiContact replaces phoneNumbers; any other source leaves the previous list. Null
     * numbers are skipped.
     */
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

    /**
     * All buttons follow enabled first; then a special number forces the free call button on and a
     * regular number forces the call-out button on. Example: false with one regular number leaves
     * only call-out enabled.
     */
    private fun setActionButtonsEnabled(enabled: Boolean) {
        this.setAllButtonsEnabled(enabled)
        if (hasSpecialNumber()) {
            this.callButtonLayout.setEnabled(true)
        }

        if (hasRegularNumber()) {
            this.zangiOutButtonLayout.setEnabled(true)
        }
    }

    /**
     * true shows the recent layout, top divider, header, count and block rows with their dividers
     * and hides the add row; false does the reverse. Both branches hide the create-new row, so
     * callers that need it show it again afterwards.
     */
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

    /**
     * chatButton and videoButton are nullable and skipped when absent.
     */
    private fun setAllButtonsEnabled(enabled: Boolean) {
        this.callButtonLayout.setEnabled(enabled)
        this.chatButton?.setEnabled(enabled)
        this.videoButton?.setEnabled(enabled)
        this.zangiOutButtonLayout.setEnabled(enabled)
    }

    // Add-to-contacts, invite, group, favourite, shared media, block and call actions,
    // and the permission checks before them.
    private var contactInfo: ContactInfo? = null

    /**
     * Opens AddContact to edit the contact. The data travels through the static AddContactHolder,
     * set before the activity starts; with a null contact the holder keeps whatever it held and
     * the activity still opens. Raising isContactDeleted makes the next showContactInfo refresh
     * the menu.
     */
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
            // Example: name "+15551234" with last name "1234" clears the display, first and last
            // names.
            if (nm != null && ln != null && nm.startsWith("+") && nm.contains(ln)) {
                displayName = ""
                firstName = null
                lastName = null
            }

            val contactItem = ContactInfoItem(displayName, firstName, lastName, stringList, extId, contactId)
            AddContactHolder.setContactItem(contactItem)
            AddContactHolder.setContact(zangiContact)
        }
        val intent = Intent(context, AddContact().javaClass)
        context!!.startActivity(intent)
    }

    /**
     * Starts the add-contact flow from a recent call's phone or from call info; with neither, it
     * only raises isContactDeleted and returns.
     */
    fun onCreateContactRequested() {
        isContactDeleted = true
        if (recentContact == null && contactInfo == null) return
        if (recentContact != null) {
            AbstractZangiActivity.startAddContactActivity(activity, recentContact?.phone, "", true)
            return
        }
        // From call info, the numbers and their full forms go to AddContactHolder before the
        // add-contact activity opens; the numbers list is cast to ArrayList, so the stored list
        // must be one.
        if (contactInfo != null) {
            var phoneNumbersEx = arrayListOf<String>()
            var numbers: ArrayList<ZangiNumber> = arrayListOf()

            if (contactInfo != null) {
                isContactDeleted = false

                if (contactInfo!!.numbers != null) {
                    numbers = contactInfo!!.numbers as ArrayList<ZangiNumber>
                    contactInfo!!.numbers!!.mapTo(phoneNumbersEx) { it.fullNumber }
                }

                val contactItem = ContactInfoItem(contactInfo?.displayName, null, null, phoneNumbersEx, null, null, numbers)
                AddContactHolder.setContactItem(contactItem)
            }

            AbstractZangiActivity.startAddContactActivity(activity, true)
        } else {
            AbstractZangiActivity.startAddContactActivity(activity, contactInfo?.phoneNumber, contactInfo?.displayName, true)
        }

    }

    /**
     * Uses phoneNumbers: null or none does nothing, one invites that number, more opens a bottom
     * sheet of all numbers whose choice comes back through handleAction as INVITE.
     */
    private fun inviteBySmsAction() {
        includeAllNumbers = false
        phoneNumbers?.let {
            when (it.size) {
                0 -> {
                }
                1 -> inviteByNumbers(it[0])
                else -> {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        contact,
                        NumbersBottomSheetAdapter.DisplayFilter.ALL,
                        includeAllNumbers
                    )
                    val text = resources.getText(R.string.invite_by_SMS) as String
                    showNumbersBottomSheet(ContactAction.INVITE, text, adapter)
                }
            }
        }
    }

    /**
     * Uses contact, or a temporary one built from call info; with neither, or with no numbers, it
     * returns. One number opens the group picker at once; with several, exactly one zangi number
     * is used directly with its own contactExtId, and zero or many open a bottom sheet.
     */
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
                        NumbersBottomSheetAdapter.DisplayFilter.ALL,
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
                        NumbersBottomSheetAdapter.DisplayFilter.ALL,
                        true
                    )
                    val text = resources.getText(R.string.choose_number) as String
                    showNumbersBottomSheet(ContactAction.CREATE_GROUP, text, adapter)
                }
            }
        }
    }

    /**
     * One number becomes a favorite and the row hides at once; with several, the sheet lists only
     * non-favorite numbers, and when none are left the row is hidden instead.
     */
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
                        NumbersBottomSheetAdapter.DisplayFilter.NO_FAVORITES,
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

    /**
     * Same shape as the other permission checks: the action runs directly when checkPermissions
     * returns true, and from the callback when its result reports allGranted. Request code 1007
     * here, 1001 for calls, 1009 for video.
     */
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

    /**
     * Passes the contact's zangi numbers, normalised for the default region with failed ones
     * dropped, to SharedMediaActivity, and marks a count refresh for onResume. A contact without a
     * zangi list does nothing.
     */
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

    /**
     * Collects each number once, normalised for the default region; with no contact the list is
     * empty.
     */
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
            blockContacts(numbers)
        } else {
            unblockContacts(numbers)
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

    /**
     * Refused while another call runs; the result of setCallsEnabled(false) is not checked here,
     * while the video path needs setCallsEnabled(true) to return true.
     */
    private fun startFreeCallAction() {
        if (!canStartCall(false)) return
        CallHelper.setCallsEnabled(false)
        val text = resources.getText(R.string.free_call) as String
        chooseNumberForAction(ContactAction.FREE_CALL, text)
    }

    private fun startFreeVideoCallAction() {
        if (!canStartCall(true) || !CallHelper.setCallsEnabled(true)) return
        val text = resources.getText(R.string.video_call) as String
        chooseNumberForAction(ContactAction.FREE_VIDEO_CALL, text)
    }

    /**
     * Uses contact, or a temporary one from call info when contact or phoneNumbers is null, for
     * the bottom sheet; the decision itself follows phoneNumbers, so a null list does nothing. A
     * single number calls out and, on success, relabels the block row as block_contact.
     */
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
                1 -> callOut(it[0], object : ActionResultCallback {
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
                        NumbersBottomSheetAdapter.DisplayFilter.ALL,
                        includeAllNumbers
                    )
                    val text = resources.getText(R.string.call_out) as String
                    showNumbersBottomSheet(ContactAction.CALL_OUT, text, adapter)
                }
            }
        }
    }

    // Choosing a number for an action (message, call, chat background,
    // favorite, invite), the progress layout shown while a call-back is made, and the favorite toggle.
    private var recent: RecentCall? = null

    /**
     * Uses contact or a temporary one from call info. With one number, or exactly one zangi
     * number, a conversation is opened for it; when the screen came from a conversation it goes
     * back instead. Short codes keep their raw number, others go through getNumberFromFullNumber.
     * Otherwise a bottom sheet decides.
     */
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

    /**
     * Same choice as messaging, but calls the number: one number, or exactly one zangi number
     * among several, is called at once; otherwise a bottom sheet offers all numbers under the
     * given title.
     */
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

    /**
     * The chosen index refers to adapter.zangiNumbers, so it must fall within that list; the
     * number found there goes to handleAction.
     */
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
        // An empty number does nothing. Both call actions go through callNumberWithZipCode with
        // the local zip code.
        if (TextUtils.isEmpty(number)) return

        when (action) {
            com.zalrebex.zangi.types.ContactAction.FREE_CALL -> {
                val countryCode = PhoneNumbers.getZipCode()
                callNumberWithZipCode(number,countryCode)
            }
            com.zalrebex.zangi.types.ContactAction.FREE_VIDEO_CALL -> {
                val countryCode = PhoneNumbers.getZipCode()
                callNumberWithZipCode(number,countryCode)
            }
            com.zalrebex.zangi.types.ContactAction.MESSAGE -> {
                val num = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false)
                // If the chosen number, without plus, is the conversation's own e164number, the
                // screen goes back instead of starting a conversation.
                if (smsContact != null && smsContact?.e164number == num) {
                    activity!!.onBackPressed()
                } else
                    startConversation(number, contact?.name, contact, false)
            }
            com.zalrebex.zangi.types.ContactAction.CALL_OUT -> {
                CallHelper.callContactWithListener(activity, number, object : ConversationFragment.VisibilityListener {
                    override fun onStateChanged(isShown: Boolean) {
                        if (isShown) {
                            setRowText(blockContactLayout, R.string.block_contact)
                        }
                    }
                })
            }
            com.zalrebex.zangi.types.ContactAction.CALL_BACK -> {
                startChatWithNumber(number)
            }
            com.zalrebex.zangi.types.ContactAction.CHAT_BACKGROUND -> {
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
            com.zalrebex.zangi.types.ContactAction.ADD_TO_FAVORITE -> {
                setFavoriteNumber(number, true)
                // The row hides once every number is a favorite; contact must be set here.
                val anyNotFavoriteNumber = contact?.isAnyNotFavoriteNumber()!!
                if (!anyNotFavoriteNumber) {
                    ViewUtils.hide(addToFavoriteLayout)
                }
            }
            com.zalrebex.zangi.types.ContactAction.INVITE -> {
                inviteByNumbers(number)
            }
            com.zalrebex.zangi.types.ContactAction.CREATE_GROUP -> {
                val extId = contact?.extId
                openContactsForChat(number, extId)
            }
        }
    }

    /**
     * With no contact zangi numbers, the recent field's number is used, returning when it is
     * missing; short codes are rejected with a toast. With several zangi numbers a sheet chooses,
     * with one it is used directly.
     */
    private fun chooseChatBackground() {
        includeAllNumbers = true
        val contact = this.contact
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        if (contact == null || contact.onlyZangiNumbersList.isNullOrEmpty()) {
            if (recent == null || recent?.number.isNullOrEmpty()) return
            if (PhoneNumbers.isShortCode(recent?.number)) {
                showCustomToastRes(activity,R.string.invalid_number)
                return
            }
            intent.putExtra(Constants.userIndividualBackgroundAction, recent?.number)
            startActivity(intent)
            return
        }
        val multi = contact.onlyZangiNumbersList.size
        if (multi > 1) {
            val adapter = NumbersBottomSheetAdapter(activity, contact, NumbersBottomSheetAdapter.DisplayFilter.ALL, includeAllNumbers)
            showNumbersBottomSheet(com.zalrebex.zangi.types.ContactAction.CHAT_BACKGROUND, resources.getText(R.string.chat_bg) as String, adapter)
        } else if (multi == 1) {
            if (PhoneNumbers.isShortCode(contact.onlyZangiNumbersList.get(0).number)) {
                showCustomToastRes(activity,R.string.invalid_number)
                return
            }
            intent.putExtra(Constants.userIndividualBackgroundAction, contact.onlyZangiNumbersList.get(0).number)
            startActivity(intent)
        }
    }

    /**
     * Numbers match when their without-plus forms are equal, so "+15551234" and "15551234" both
     * change. The contact is saved, a favoriteAdd broadcast is sent and the list is rebuilt; with
     * no contact nothing happens.
     */
    private fun setFavoriteNumber(number: String, isFavorite: Boolean) {
        val contact = this.contact
        if (contact != null) {
            for (zNumber in contact.numbers.filter { PhoneNumbers.toNumberWithoutPlus(it.number, PhoneNumbers.getZipCode(), false) == PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false) }) {
                zNumber.setFavorite(isFavorite)
            }
            NotificationEngine.getInstance().storageService.saveContactWithUpdate(contact, false)
            ZangiApplication.getContext().sendBroadcast(Intent("com.simusamobi.voip.favoriteAdd"))
            fillNumbersAdapter(contact.numbers)
        }
    }

    /**
     * A blocked number opens the block dialog. Otherwise the overlay is built if needed and passed
     * with the root to startCallBackProgress, and makeCallBack starts the call-back; when it
     * reports false, the overlay is hidden and input re-enabled.
     */
    fun startChatWithNumber(zangiNumber: String) {
        if (NotificationEngine.getInstance().blockNumberService.getBlockedNumber(zangiNumber) == null) {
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
                        setRowText(blockContactLayout, R.string.block_contact)
                    }
                }
            })
        }
    }

    /**
     * Built once, guarded by isInitialized; the overlay is a full-size layout holding a 200×7dp
     * progress bar, added last to parentLayoutR.
     */
    private fun ensureProgressLayout() {
        if (!this::contactInfoLayout.isInitialized) {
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

    /**
     * Hides the overlay and re-enables HomeActivity's tab layout and every view under
     * parentLayoutV.
     */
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

    /**
     * The block check uses the without-plus form built with true as last flag; the call itself and
     * the stored preference value use the number as passed.
     */
    private fun callNumberWithZipCode(number: String, countryCode: String) {
        val n = PhoneNumbers.toNumberWithoutPlus(number, countryCode, true)
        if (NotificationEngine.getInstance().blockNumberService.getBlockedNumber(n) == null) {
            CallHelper.startCall(activity, number)
            preferencesService.putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", number, true)
        } else {
            CallHelper.showBlockContactDialog(activity, n, object : ConversationFragment.VisibilityListener {
                override fun onStateChanged(isShown: Boolean) {
                    if (isShown) {
                        setRowText(blockContactLayout, R.string.block_contact)
                    }
                }
            })
        }
    }
    private var callSummaryAdapter: RecentInfoAdapter? = null
    private var recentListView: ListView? = null
    private var numbersRecyclerView: RecyclerView? = null
    private var numberList: ArrayList<String>? = null
    private var actionLayout: LinearLayout? = null

    /**
     * Taken from the default locale, not the configuration; the offset listener uses it to mirror
     * the name's horizontal movement.
     */
    private val isRtl by lazy {
        TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL }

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
        // Example: a 1080 px wide display gives 270 px per button, four to a row.
        resources.displayMetrics.widthPixels / 4 }

    private val contactNumbersHeight by lazy {
        ViewUtils.dpToPx(49) }

    private val nameEndSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20f, resources.displayMetrics) }

    private val statusSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics) }

    private val functionalButtonTextSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

/**
 * The JVM getter name is changed because getTextSizeLarge() further down already takes the default
 * getter name.
 */
@get:JvmName("textSizeLargeValue")
    private val textSizeLarge by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, resources.displayMetrics) }

    private val textSizeMedium by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, resources.displayMetrics) }

    private val buttonTextSize by lazy {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics) }

    private val inviteButtonHeight by lazy {
        ViewUtils.dpToPx(40) }

    /**
     * Marks isContactDeleted, then works only with zangiContact. On REGISTRATION_OK, messages are
     * removed for each zangi number's without-plus form, except empty ones and the one equal to
     * PhoneNumbers.getDisplayName(), and the method returns even for an empty list; any other or
     * missing event type removes the displayNumber's messages. Exceptions are only logged.
     */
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
                // verticalOffset is the bar's visible height: i is zero or negative, so at the
                // initial offset of −399 px on a 1080 px density-3 display it is 681, exactly
                // contentInset.
                val verticalOffset = (appBarHeight + i)
                var valueToBeSubtract = 0.0f
                val contactView: Float
                val scale: Float
                val heightBaseOnScrollY: Float
                // Below contentInset the header animates. contactView runs from 1 at contentInset
                // to 0 at collBottomLength; at density 3, a visible 460 px gives (460 − 240) /
                // (681 − 240) ≈ 0.5.
                if (verticalOffset < contentInset) {
                    contactView = (appBarHeight + i - collBottomLength) / (contentInset.toFloat() - collBottomLength)
                    // scale goes from 1 down to end/start text size. With start 60 px, end 45 px
                    // and contactView 0.5: (45 + 15 × 0.5) / 60 = 0.875.
                    scale = (nameStatusY + (textViewWidth - nameStatusY) * contactView) / textViewWidth
                    // Width and height the name loses at full shrink: frozen width and height
                    // times (1 − end/start). Scaling pivots on the centre, so half the current
                    // loss is added to y to keep the bottom edge in place and subtracted from x in
                    // LTR (added in RTL) to keep the starting edge.
                    val heightDiffByHundred = textViewX * (1f - nameStatusY / textViewWidth)
                    val widthDiffByHundred = textViewY * (1f - nameStatusY / textViewWidth)
                    valueToBeSubtract = (widthDiffByHundred - widthDiffByHundred * contactView) / 2f + nameStartY
                    // The name and status block moves down by up to bottomMargin − smallMargin
                    // (13dp) in proportion to the collapse: at density 3 and contactView 0.5 that
                    // is 39 × 0.5 = 19.5 px.
                    val addWidthMarginByScrollValue = (textMargin - smallMargin).toFloat()
                    val remaining = 1.0f - contactView
                    heightBaseOnScrollY = addWidthMarginByScrollValue * remaining

                    pendingScrollOffset = if (isRtl) {
                        nameStatusLayoutHeight + (heightDiffByHundred - heightDiffByHundred * contactView) / 2f
                    } else {
                        nameStatusLayoutHeight - (heightDiffByHundred - heightDiffByHundred * contactView) / 2f
                    }

                    // The block's x starts at collapsingToolbarOffset and slides by the remaining
                    // fraction of (image height − that offset), right in LTR and left in RTL: 399
                    // + 681 × 0.5 = 739.5 px at density 3 in LTR.
                    scrollOffset = if (isRtl) {
                        collapsingToolbarOffset - (contactImageHeight - collapsingToolbarOffset) * remaining
                    } else {
                        collapsingToolbarOffset + (contactImageHeight - collapsingToolbarOffset) * remaining
                    }
                } else {
                    // At or above contentInset nothing is scaled or shifted and contactName.y goes
                    // to 0; pendingScrollOffset returns to the frozen x only if it was set
                    // earlier.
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

                // With an empty status line the name also moves down by half of its block's shift.
                contactName.y = valueToBeSubtract + (if (contactStatus.text.isEmpty()) heightBaseOnScrollY.toInt() / 2 else 0)
                // The image and both gradient overlays fade with the same progress value.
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

    /**
     * Sizes the button to a quarter of the display width and 70dp, uses the theme's
     * selectableItemBackground, puts the icon above the text and colours the label by enabled
     * state.
     */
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
        // mutate gives this button its own drawable state, so changes to it do not reach other
        // users of the same drawable resource.
        res.mutate()
        button.setCompoundDrawablesWithIntrinsicBounds(null, res, null, null)

        // Enabled buttons use the call button colour, disabled ones gray; the color state list
        // switches as setEnabled changes.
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
        // At least two lines of height, so buttons with one- and two-line labels line up.
        button.minLines = 2
        return button
    }

    /**
     * Child order is a contract: child 0 is always the label, child 1 the optional value;
     * setRowText, getRowText, getRowLabel and getRowValue read by those indexes, so a child
     * inserted in front would break them.
     */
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

    /**
     * Changes nothing when child 0 is not a TextView.
     */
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

    /**
     * Request 2445 returning a phone number looks up the contact for that number and shows it with
     * the avatar reload; call info and recent call stay as they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 2445) {
            if (data != null) {
                val phoneNumber = data.getStringExtra("com.simusamobi.voip.USER_PHONE_NUMBER")
                if (phoneNumber != null) {
                    val contact = ContactsServiceImpl.getInstance().getContactByNumber(phoneNumber)
                    showContactInfo(contact, callInfo, recentContact, true)
                }
            }
        }
    }

    /**
     * Does nothing while an AV session exists whose remote id is this number in without-plus form.
     * A short code goes through openCall; otherwise the calls flag is cleared, internal numbers
     * start a call and others call the contact, and the number is stored under a fixed config key.
     */
    override fun onSourceClicked(item: InfoNumberItemSource) {
        val isShortCode = PhoneNumbers.isShortCode(item?.number)
        val n = PhoneNumbers.toNumberWithoutPlus(item?.number, PhoneNumbers.getZipCode(), true)
        val engine = ZangiEngine.getInstance()
        if (AvSession.findSessionWhere(object : SessionPredicate<AvSession> {
                override fun matches(item: AvSession) = item.remoteId == n
            }) == null) {
            if (isShortCode) {
                CallHelper.openCall(activity as Activity?, item?.number, n, true)
            } else {
                CallHelper.setCallsEnabled(false)
                if (item != null && item.isInternal) {
                    CallHelper.startCall(activity as Activity?, item.number)
                } else {
                    CallHelper.callContact(activity as Activity?, item?.number)
                }
                val engineA = NotificationEngine.getInstance()
                engineA.configService.putStringAndCommit("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", item?.number, true)
            }
        }
    }

    /**
     * Shows a one-item dialog titled with the number; choosing item 0 copies the number to the
     * clipboard as plain text. The window width is set after showing, and the dialog is registered
     * as the current one.
     */
    override fun onSourceRemoved(item: InfoNumberItemSource) {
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

    /**
     * Shows the settings dialog for the number when networkService reports isDebugBuild, else a
     * not_connected toast.
     */
    override fun onSourceEdited(item: InfoNumberItemSource) {
        val engine = NotificationEngine.getInstance()
        val service = engine.networkService
        val isDebug = service.isDebugBuild()
        if (isDebug) {
            AlertDialogHelper.showSettingsDialog(activity as Activity?, this, item?.number)
        } else {
            BaseScreenFragment.showCustomToastRes(context, R.string.not_connected)
        }
    }

    /**
     * Same status rule as setStatusText, but returns null where that method shows an empty line
     * and formats the time with the flag true; it also returns null for status 1 when the fragment
     * has no context.
     */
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

    // Names that the pieces use for members declared above under other names
    private val engine get() = ZangiEngine.getInstance()
/**
 * JvmName avoids a clash between this property's default getter and getAvatarWidth(); the same
 * holds for avatarHeight and getAvatarHeight().
 */
@get:JvmName("avatarWidthValue")
    private val avatarWidth get() = CONTACT_IMAGE_HEIGHT
@get:JvmName("avatarHeightValue")
    private val avatarHeight get() = CONTACT_IMAGE_HEIGHT
    private fun getAvatarWidth() = CONTACT_IMAGE_HEIGHT
    private fun getAvatarHeight() = CONTACT_IMAGE_HEIGHT
    /**
     * Holds the fill flag the avatar load in onCreate returns, which is then passed to
     * applyAvatar.
     */
    private var isAppBarExpanded = false
    private var currentText: String? = null
    private fun applyAvatar(fillImage: Boolean, bitmap: Bitmap) = setContactImage(fillImage, bitmap)
    /**
     * Initial app bar offset used by the post in onCreateView.
     */
    private val contentHeight get() = COLLAPSING_TOOLAR_OFFSET
    private fun getMarginEnd() = STATUS_BAR_HEIGHT
    private fun getTextSizeSmall() = TEXT_SIZE_STATUS
    private fun getTextSizeLarge() = textSizeLarge
    private fun Button.styleActionButton(iconRes: Int, labelRes: Int) = styleCallButton(this, iconRes, labelRes)
    private fun LinearLayout.styleOptionLayout(colorRes: Int, labelRes: Int, hasValue: Boolean = false, value: String = "") =
            buildInfoRow(this, colorRes, labelRes, hasValue, value)

    // click handlers of the call buttons and option rows
    private fun applyRecentInfo() = checkFreeCallPermissionAction()
    private fun refreshPresence() = checkVideoCallPermissionAction()
    private fun refreshBlockState() = chooseNumberToMessage()
    private fun refreshUnblockState() = checkCallOutPermissionAction()
    private fun refreshNotification() = checkContactsPermission2Action()
    private fun refreshNameLayout() = inviteBySmsAction()
    private fun refreshContactStatus() = addToFavoritesAction()
    private fun refreshBlockLayout() = chooseChatBackground()
    private fun updateCollapsing() = openSharedMediaAction()
    private fun updateTitleLayout() = toggleBlockContactAction()

    private fun getSmsMessage() = smsContact
    /**
     * Reads and writes contactInfo directly.
     */
    private var contactModel: ContactInfo?
        get() = contactInfo
        set(value) { contactInfo = value }
    private val contactsAdapter get() = contactAdapter
    private fun bindNumbers(numbers: List<ZangiNumber>?) = fillNumbersAdapter(numbers)
    private val TAG get() = logTag2
    /**
     * Reads and writes contactUpdatePending directly.
     */
    private var contactDeleted: Boolean
        get() = contactUpdatePending
        set(value) { contactUpdatePending = value }
    private val contactUpdateReceiver get() = callReceiver
    /**
     * Returns the row's existing value view, child 1, or null; it creates nothing.
     */
    private fun createTextViewIn(row: LinearLayout) = getRowValue(row)
    private fun getLayoutText(row: LinearLayout) = getRowText(row) ?: ""

    // whether a presence message is about one of the contact's numbers
    private fun isContactMatch(contact: ZangiContact?, number: String?, status: Int, lastActivity: Long): Boolean {
        val numbers = contact?.numbers ?: return false
        return number != null && numbers.any { it.fullNumber == number || it.number == number }
    }

    // header sizes the offset listener works with
    private val collapsingTopBackground get() = collapsingToolbarTopBackground
    private val collapsingBottomBackground get() = collapsingToolbarBottomBackground
    private val collapsingToolbarOffset get() = COLLAPSING_TOOLAR_OFFSET
    private val appBarHeight get() = CONTACT_IMAGE_HEIGHT
    private val contactImageHeight get() = CONTACT_IMAGE_HEIGHT
    /**
     * The listener's names map onto other values: nameStatusY is the end text size, textViewWidth
     * the start text size, textViewX and textViewY the name's frozen width and height, nameStartY
     * its frozen y and nameStatusLayoutHeight its frozen x.
     */
    private val nameStatusY get() = TEXT_SIZE_END
    private val textViewWidth get() = TEXT_SIZE_START
    private val textViewX get() = TEXT_VIEW_WIDTH
    private val textViewY get() = TEXT_VIEW_HEIGHT
    private val nameStartY get() = TEXT_VIEW_Y
    private val textMargin get() = bottomMargin
    private val nameStatusLayoutHeight get() = TEXT_VIEW_X
    private val nameStatusLayoutY get() = NAME_STATUS_LAYOUT_Y
    private val messageService get() = ZangiEngine.getInstance().messagingService
    private val preferencesService get() = getPreferences()
    /**
     * Reads recentContactLayout.
     */
    private val dividerTopLayout get() = recentContactLayout
    /**
     * Also updates blockNumber, as findBlockedNumber does.
     */
    private fun hasBlockedZangiNumber() = findBlockedNumber()

    // drops the avatar bitmaps when the view goes
    private fun clearCache() {
        avatarBitmap = null
        blurredAvatar = null
    }
    // Asks the backend whether a number that is not known here is a Zangi user; if it is, the call buttons open up.
    private fun importUnknownNumber(number: String?) {
        if (number.isNullOrEmpty()) return
        // The result may arrive later; it acts only while the view exists and only on ZANGI
        // status, and never disables anything.
        PhoneNumbers.checkZangiStatusAsync(number, PhoneNumbers.ZangiCheckCallback { status ->
            if (status == PhoneNumbers.ZangiStatus.ZANGI && view != null) {
                setActionButtonsEnabled(true)
                updateLayoutVisibility(true)
            }
        }, context)
    }

    // Shows the mute state of the conversation in the notification row.
    private fun showMuteStatus(muteType: MuteSetting.MuteType?, tillWhen: Long, textView: TextView?, switchText: Boolean) {
        if (textView == null || muteType == null) return
        // tillWhen is read as epoch milliseconds. NOT_MUTED shows on, MUTED_FOREVER shows off when
        // switchText is true, and any other type shows the mute_till text with the short local
        // time.
        val time = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, Locale.getDefault()).format(Date(tillWhen))
        textView.text = when (muteType) {
            MuteSetting.MuteType.NOT_MUTED -> getString(R.string.on)
            MuteSetting.MuteType.MUTED_FOREVER -> getString(if (switchText) R.string.off else R.string.on)
            else -> String.format(getString(R.string.mute_till_text), time)
        }
    }

    // The notification row: unmutes a muted conversation, else offers the mute periods.
    private fun bindSmsContact(conversation: Conversation?) {
        if (conversation == null) return
        val muteService = getConversationSettingsService()
        val current = muteService.getConversationSettings(conversation)
        // A muted conversation is unmuted at once without a dialog; only an unmuted one gets the
        // list of periods.
        if (current != null && current != MuteSetting.MuteType.NOT_MUTED) {
            muteService.unmuteConversation(conversation)
            return
        }
        val builder = AlertDialogHelper.createBuilder(activity)
        builder.setTitle(R.string.mute_button)
        // The first entry of mute_array is dropped, so item index which maps to mute code which +
        // 1: picking the first item gives code 1.
        builder.setItems(resources.getStringArray(R.array.mute_array).drop(1).toTypedArray()) { _, which ->
            val type = MuteSetting.MuteType.fromCode(which + 1)
            muteService.setConversationSettings(conversation, type)
        }
        builder.create().show()
    }

    // Opens the contact picker of a new group with this number already chosen.
    private fun openContactsForChat(number: String?, extId: Long?) {
        if (number.isNullOrEmpty()) return
        val zangiNumber = ZangiNumber()
        zangiNumber.number = number
        if (extId != null) zangiNumber.contactExtId = extId
        // The number travels through the static ConversationManager.selectedNumbers, set before
        // the activity starts.
        com.zalrebex.zangi.screens.ConversationManager.selectedNumbers = arrayListOf(zangiNumber)
        val intent = Intent(activity, com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity::class.java)
        intent.putExtra("Key", com.zalrebex.zangi.screens.sms.groupchat.GroupAddMemberActivity.GroupAddMode.ADD_MEMBERS)
        startActivity(intent)
    }

    private fun blockContacts(numbers: List<String>) {
        // The row label is switched to the new state, since toggleBlockContactAction reads it back
        // on the next tap.
        engine.blockNumberService.blockNumbers(numbers, PhoneNumbers.getDefaultRegionCode())
        setRowText(blockContactLayout, R.string.unblock_contact)
    }

    private fun unblockContacts(numbers: List<String>) {
        engine.blockNumberService.unblockNumbers(numbers, PhoneNumbers.getDefaultRegionCode())
        setRowText(blockContactLayout, R.string.block_contact)
    }

    // A new call may start only when no other call is going on.
    private fun canStartCall(video: Boolean): Boolean {
        // The video flag does not change the check: any session count above zero refuses the call.
        if (AvSession.getSessionCount() > 0) {
            showCustomToastRes(activity, R.string.is_on_anoter_call)
            return false
        }
        return true
    }

    // Calls a number out; a blocked number shows the block dialog instead, whose answer reaches callback.
    private fun callOut(number: String, callback: ActionResultCallback) {
        // The block check uses the without-plus form; the call and the dialog use the number as
        // passed, and the dialog's shown state is handed to callback.
        if (engine.blockNumberService.getBlockedNumber(PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), true)) == null) {
            CallHelper.callContact(activity, number)
        } else {
            CallHelper.showBlockContactDialog(activity, number, object : ConversationFragment.VisibilityListener {
                override fun onStateChanged(isShown: Boolean) {
                    callback.onResult(isShown)
                }
            })
        }
    }

    /**
     * Depth-first: the view itself, then every child of a ViewGroup, recursively.
     */
    private fun setViewEnabledRecursive(view: View?, enabled: Boolean) {
        if (view == null) return
        view.isEnabled = enabled
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) setViewEnabledRecursive(view.getChildAt(i), enabled)
        }
    }
}
