package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.AvatarManager
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.recent.RecentCallEntry
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback
import com.zalrebex.zangi.screens.loaders.ContactInfoLoader
import com.simusamobi.voip.R
import java.lang.ref.WeakReference

/**
 * Shows the details of a contact below a collapsing toolbar
 * (contact image, name and status).
 */
class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    companion object {
        var instance = WeakReference<ContactInfoScreen>(null)
    }

    private val isRTL: Boolean by lazy {
        val configuration = resources.configuration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
            return@lazy (configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        }
        return@lazy false
    }
    private lateinit var contactListDivider: View
    private lateinit var addContactDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var dividerTopView: View
    private lateinit var addToFavoriteDivider: View
    private lateinit var blockDividerView: View
    private lateinit var contactInfoView: View
    private lateinit var notificationDivider: View
    private lateinit var blockContactDivider: View
    private lateinit var contactInfoLayout: RelativeLayout
    private lateinit var callButton: Button
    private lateinit var chatButton: Button
    private lateinit var videoButton: Button
    private lateinit var inviteButton: Button
    private lateinit var firstRowLayout: LinearLayout
    private lateinit var addContactLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var favoriteRowLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var headerRow: LinearLayout
    private lateinit var countLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private var avatarBitmap: Bitmap? = null
    private var contactUpdatePending = false
    private var pendingScrollOffset: Float? = null
    private var isContactDeleted = false
    private var recentAdapter: RecentInfoAdapter? = null
    private var contactAdapter: InfoNumberAdapter? = null
    private var numbersListView: ListView? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var phoneNumbers: ArrayList<String>? = null
    private var recentItems: ArrayList<RecentCallEntry>? = null
    private var blurredAvatar: Bitmap? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var contactChangeReceiver: BroadcastReceiver? = null
    private var blockStateReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var callReceiver: BroadcastReceiver? = null
    private var optionsMenu: Menu? = null
    private var isBlockedContact = false
    private var isChooseNumberFlow = false
    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: RelativeLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbar: Toolbar
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private lateinit var scrollView: NestedScrollView
    private lateinit var recentOutgoingDate: TextView
    private lateinit var recentListDivider: View
    private val logTag2: String = ContactInfoScreen::class.java.canonicalName
    private var includeAllNumbers = true
    private var animate: Boolean = true

    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val displayMetrics: DisplayMetrics = DisplayMetrics()
        activity!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        return@lazy displayMetrics.widthPixels
    }
    private val COLLAPSING_TOOLAR_OFFSET: Int by lazy {
        CONTACT_IMAGE_HEIGHT - contentInset
    }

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

    private val NAME_STATUS_LAYOUT_Y: Float by lazy {
        nameStatusLayout.y
    }

    // a quarter of the screen width less 32dp, at most 100dp
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        (((CONTACT_IMAGE_HEIGHT) - ViewUtils.dpToPx(32)) / 4)
                .let { size ->
                    if ((size) > ViewUtils.dpToPx(100))
                        ViewUtils.dpToPx(100)
                    else
                        size
                }
    }

    private val STATUS_BAR_HEIGHT: Int by lazy { //status bar height
        val resourceStatusBarId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        (if (resourceStatusBarId > 0)
            resources.getDimensionPixelSize(resourceStatusBarId)
        else 0)
    }

    private val animDuration = ViewUtils.dpToPx(30)
    private val animOffset = ViewUtils.dpToPx(60)

    private val TEXT_SIZE_START: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_start_size)
    }

    private val TEXT_SIZE_END: Float by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_end_size)
    }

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

    private val collBottomLength: Int = ViewUtils.dpToPx(80)
    private val contentInset = ViewUtils.dpToPx(227)
    private val bottomMargin = ViewUtils.dpToPx(18)
    private val smallMargin = ViewUtils.dpToPx(5)
    private var contactDisplayName = ""

    init {
        setPendingNumber(logTag2)
        setCurrentScreen(BaseScreenFragment.ScreenType.TAB_INFO_T)
    }

    private val allowCalls: Boolean = Constants.optionG
    private var contact = AvatarManager.ChatNavigation.getContact()
    private var recentContact = AvatarManager.ChatNavigation.getRecentItem()
    private var smsContact = AvatarManager.ChatNavigation.getSmsItem()
    private var hasCallPermission = AvatarManager.ChatNavigation.isCachedAvatarFlag()
    private var callInfo = AvatarManager.ChatNavigation.getMessageItem()
    private var presenter: ContactInfoLoader

    init {
        AvatarManager.ChatNavigation.reset()
        presenter = ContactInfoLoader(this, contact, callInfo, recentContact, hasCallPermission)
    }


}
