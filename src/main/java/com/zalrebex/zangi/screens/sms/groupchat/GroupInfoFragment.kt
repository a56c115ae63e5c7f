/*
 * Builds, entirely in code, a details screen for one group conversation: a collapsing header with
 * the group picture, name and member count, rows for shared media, notification (mute) settings
 * and chat background, and a list of members with an entry for adding more. onCreateView loads the
 * Conversation named by the host activity's intent, reloads it from storage, builds every view and
 * registers two broadcast receivers, which onDestroyView unregisters. An AppBarLayout offset
 * listener animates the header, scaling and moving the name as the picture collapses. The group
 * held in `group` is the shared state: broadcasts replace it and rebuild the member rows, and the
 * current user's membership decides which rows and menu items stay visible.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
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
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AvatarManager.ChatNavigation as ContactInfoHolder
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.adapter.MuteListAdapter
import com.zalrebex.zangi.callbacks.IndexCallback
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.mute.MuteSetting
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentCallEntry
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.model.sms.GroupChatMember
import com.zalrebex.zangi.core.model.sms.GroupInfo
import com.zalrebex.zangi.core.services.impl.ProfileServiceImpl
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.ImageUtils
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.core.util.PermissionHelper
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.core.util.StringUtils
import com.zalrebex.zangi.items.AttachmentSelection
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ConversationManager
import com.zalrebex.zangi.screens.image.ContactAvatarLoader
import com.zalrebex.zangi.screens.image.InitialsAvatarRenderer
import com.zalrebex.zangi.screens.contacts.CallTypeDialog
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.zalrebex.zangi.utils.ZangiUtils
import com.simusamobi.voip.R
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.DateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * The host activity must be an AppCompatActivity with a support action bar and an intent carrying
 * the conversation, because onCreateView casts to and dereferences both. Most layout fields are
 * lateinit and can only be used after onCreateView has run.
 */
class GroupInfoFragment : BaseScreenFragment() {

    /**
     * Created in onCreateView with the default chat avatar as placeholder; member rows use it to
     * load contact and number avatars.
     */
    private var avatarLoader: ContactAvatarLoader? = null
    private var memberList: ArrayList<RecentCallEntry>? = null
    /**
     * Holds the add-members row followed by one row per member; rebuildMemberList empties and
     * refills it.
     */
    private var memberContainer: LinearLayout? = null
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var rootLayout: RelativeLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbarLayout: Toolbar
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var groupName: TextView
    private lateinit var membersSizeTextView: TextView
    private lateinit var nestedScrollView: NestedScrollView
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var sharedMediaDivider: View
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationDivider: View
    /**
     * Each rebuildMemberList replaces it with a fresh, visible row; updateViewVisibility sets its
     * visibility afterwards through safe calls.
     */
    private var addMembersLayout: LinearLayout? = null
    private var viewCreated = false

    /**
     * Fully qualified class name, used as the log tag, as the value given to setPendingNumber in
     * init and as the tag of the leave-group bottom sheet.
     */
    private val tag = GroupInfoFragment::class.java.canonicalName

    private var firstRun = true

    /**
     * Numbers of the listed non-self members. Each rebuildMemberList refills it through
     * createMemberView, and it is handed to ConversationManager when the add-members screen opens.
     */
    private val selectedNumbers = ArrayList<ZangiNumber>()

    /**
     * Read once per instance. Below API 17 there is no layout direction, so it is false there.
     * Only the offset listener uses it; member rows use the R.bool.is_rtl resource instead.
     */
    private val isRTL: Boolean by lazy {
        val config = this@GroupInfoFragment.resources.configuration
        val rtl = if (Build.VERSION.SDK_INT >= 17)
            config.layoutDirection == View.LAYOUT_DIRECTION_RTL
        else
            false

        rtl
    }

    /**
     * Equals the screen width in pixels, so the header picture is a square as wide as the display,
     * e.g. 1080 px on a 1080-pixel-wide screen. The fragment must be attached to an activity on
     * first read.
     */
    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        val displayMetrics = DisplayMetrics()
        val wm = activity!!.windowManager
        wm.defaultDisplay.getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }

    /**
     * How far the app bar is pushed up at start so that only maxHeight of the square picture
     * shows; with a width of 1080 px and a density of 3 (maxHeight 681 px) it is 399 px.
     */
    private val COLLAPSING_TOOLAR_OFFSET: Int by lazy { CONTACT_IMAGE_HEIGHT - maxHeight }

    /**
     * Height of group name view
     */
    private val TEXT_VIEW_HEIGHT: Float by lazy { groupName.height.toFloat() }

    /**
     * Width of group name view
     */
    private val TEXT_VIEW_WIDTH: Float by lazy { groupName.width.toFloat() }

    /**
     * X position of group name view
     */
    private val TEXT_VIEW_X: Float by lazy { groupName.x }

    /**
     * Y position of group name view
     */
    private val TEXT_VIEW_Y: Float by lazy { groupName.y }

    /**
     * Y posititon of name status layout
     */
    private val NAME_STATUS_LAYOUT_Y: Float by lazy { nameStatusLayout.y }

    /**
     * Width of status text view
     */
    private val CONTACT_STATUS_WIDTH: Int by lazy { membersSizeTextView.width }

    /**
     * The smaller of 100 dp and a quarter of the screen width less 32 dp. At density 3 and 1080 px
     * wide, (1080 − 96) / 4 = 246 px is below 300 px, so 246 px is used.
     */
    private val COLL_BOTTOM_LENGTH: Int by lazy {
        if ((CONTACT_IMAGE_HEIGHT - ViewUtils.dp(32)) / 4 > ViewUtils.dp(100)) {
            ViewUtils.dp(100)
        } else {
            (CONTACT_IMAGE_HEIGHT - ViewUtils.dp(32)) / 4
        }
    }

    /**
     * Looked up by name from the platform's status_bar_height dimension. If the identifier is not
     * found it stays 0, and the toolbar then gets no top margin.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        var result = 0
        val resourceId = this@GroupInfoFragment.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        result
    }

    /**
     * Horizontal inset of the name/status block while the header is expanded; the offset listener
     * moves it toward contactStatusWidth as the header collapses.
     */
    private val innerMargins: Int = ViewUtils.dp(30)

    private val contactStatusWidth: Int = ViewUtils.dp(60)

    private val TEXT_SIZE_START: Float by lazy { resources.getDimension(R.dimen.contact_info_contact_name_start_size) }

    private val TEXT_SIZE_END: Float by lazy { resources.getDimension(R.dimen.contact_info_contact_name_end_size) }

    private val TEXT_SIZE_STATUS: Float by lazy { resources.getDimension(R.dimen.contact_info_contact_status_size) }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON: Float by lazy { resources.getDimension(R.dimen.contact_info_functional_button_text_size) }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY: Float by lazy { resources.getDimension(R.dimen.contact_info_functional_button_property_text_size) }

    private val TEXT_SIZE_CALL_BUTTON: Float by lazy { resources.getDimension(R.dimen.contact_info_call_button_text_size) }

    private val CONTACT_TILE_AVATAR_SIZE: Int by lazy { resources.getDimension(R.dimen.contact_info_avatar_size).toInt() }

    private val NUMBER_LIST_ITEM_HEIGHT: Int by lazy { resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt() }

    /**
     * minHeight and maxHeight bound the visible header height over which the collapse animation
     * runs. At maxHeight the picture is fully opaque and the name full size; at minHeight the
     * picture alpha reaches 0 and the name reaches TEXT_SIZE_END.
     */
    private val minHeight: Int = ViewUtils.dp(80)

    private val maxHeight: Int = ViewUtils.dp(227)

    /**
     * The name/status block's bottom margin is smallMargin while expanded. The listener shifts the
     * block down by up to smallMargin − tinyMargin (13 dp), leaving an effective 5 dp when fully
     * collapsed.
     */
    private val smallMargin: Int = ViewUtils.dp(18)

    private val tinyMargin: Int = ViewUtils.dp(5)

    /**
     * Runs at construction, before any view exists, passing this screen's tag and screen type to
     * the base class.
     */
    init {
        setPendingNumber(tag)
        setCurrentScreen(BaseScreenFragment.ScreenType.TAB_INFO_T)
    }

    /**
     * Only ever assigned false, here and in onCreateView. While it is true,
     * updateNotificationVisibility hides the notification row and showKickConfirm does nothing.
     */
    private var isBusy = false

    companion object {
        /**
         * Set to the fragment whose view was most recently created. Being weak, it does not keep a
         * destroyed fragment in memory, so readers must handle a cleared reference.
         */
        var instance: WeakReference<GroupInfoFragment>? = null
    }

    /**
     * Listens for the group-chat broadcasts registered at the end of onCreateView and keeps
     * `group`, the member rows and the header in step with them.
     */
    private var groupChatReceiver: BroadcastReceiver? = null

    /**
     * Null until the header first enters the collapsing range; until then the offset listener
     * leaves groupName.x alone.
     */
    private var savedNameX: Float? = null

    private var appCompatActivity: AppCompatActivity? = null

    /**
     * conversation comes from the intent and is reloaded from storage in onCreateView and
     * onResume. group is taken from it at creation and later replaced by broadcast updates or by
     * the leave-group choices.
     */
    private var conversation: Conversation? = null
    private var group: GroupInfo? = null
    private var muteReceiver: BroadcastReceiver? = null

    /**
     * Builds the hierarchy top-down: root, coordinator, app bar with collapsing toolbar (picture,
     * two gradient overlays, toolbar, name/status block), then the scrolling column of rows and
     * members. Data is loaded midway because the rows need the stored conversation. Receivers are
     * registered last, once every view they touch exists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        GroupInfoFragment.instance = WeakReference(this)
        appCompatActivity = this@GroupInfoFragment.activity as AppCompatActivity

        // Applies the app-bar overlay theme to the context before any view is created, so the
        // views built below are constructed with it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        rootLayout = RelativeLayout(context)
        rootLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rootLayout.setBackgroundColor(Color.WHITE)
        // Clickable, so taps on empty space are consumed by this root rather than passing to views
        // beneath it.
        rootLayout.isClickable = true

        coordinatorLayout = CoordinatorLayout(context)
        coordinatorLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        rootLayout.addView(coordinatorLayout)

        appBarLayout = AppBarLayout(context)
        appBarLayout.layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT)
        coordinatorLayout.addView(appBarLayout)

        // Posted so it runs after the view is attached and laid out. A negative top/bottom offset
        // of COLLAPSING_TOOLAR_OFFSET opens the screen partly collapsed, with maxHeight of the
        // picture visible. If no behavior is present, the offset is not applied and the header
        // starts fully expanded.
        appBarLayout.post {
            if ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior != null) {
                val behavior = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                behavior.setTopAndBottomOffset(-COLLAPSING_TOOLAR_OFFSET)
            }
        }

        // The listener sets picture alpha, name scale and name/status position on every app-bar
        // offset change; see createOffsetListener.
        appBarLayout.addOnOffsetChangedListener(createOffsetListener())

        collapsingToolbarLayout = CollapsingToolbarLayout(context)
        appBarLayout.addView(collapsingToolbarLayout)
        val params = collapsingToolbarLayout.layoutParams as AppBarLayout.LayoutParams
        // Scroll moves the header out together with the content, and exit-until-collapsed stops it
        // at the collapsed height, so the pinned toolbar stays on screen.
        params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED

        contactImage = ImageView(context)
        // A square picture: its width matches the parent and its height equals the screen width.
        // Parallax mode lets it scroll slower than the header.
        val imageParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT)
        imageParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        contactImage.layoutParams = imageParams
        contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
        contactImage.setBackgroundColor(resources.getColor(R.color.app_main_color))
        collapsingToolbarLayout.addView(contactImage)

        collapsingToolbarTopBackground = View(context)
        collapsingToolbarTopBackground.setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
        collapsingToolbarLayout.addView(collapsingToolbarTopBackground)
        val topViewParams = collapsingToolbarTopBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        topViewParams.gravity = Gravity.TOP
        topViewParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
        // A parallax multiplier of 1 keeps the top gradient in place on screen while the header
        // collapses. Both gradients stay hidden until applyGroupAvatar shows a real photo.
        topViewParams.parallaxMultiplier = 1f
        collapsingToolbarTopBackground.layoutParams.height = ViewUtils.dp(75)
        collapsingToolbarTopBackground.visibility = View.GONE

        collapsingToolbarBottomBackground = View(context)
        collapsingToolbarBottomBackground.setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
        collapsingToolbarLayout.addView(collapsingToolbarBottomBackground)
        val bottomViewParams = collapsingToolbarBottomBackground.layoutParams as CollapsingToolbarLayout.LayoutParams
        bottomViewParams.gravity = Gravity.BOTTOM
        collapsingToolbarBottomBackground.layoutParams.height = ViewUtils.dp(75)
        collapsingToolbarBottomBackground.visibility = View.GONE

        avatarLoader = ContactAvatarLoader(activity, R.drawable.chat_default_avatar)

        toolbarLayout = Toolbar(context)
        val toolbarParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, ViewUtils.dp(55))
        toolbarParams.collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
        // On Lollipop and above, the status bar is recoloured and the toolbar gets a top margin
        // equal to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this@GroupInfoFragment.activity != null) {
                val window = this@GroupInfoFragment.activity!!.window
                window.statusBarColor = resources.getColor(R.color.contact_info_status_bar_color)
                toolbarParams.setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
            }
        }
        toolbarLayout.layoutParams = toolbarParams

        if (appCompatActivity != null) {
            appCompatActivity!!.setSupportActionBar(toolbarLayout)
        }
        // These `!!` calls throw if the host has no support action bar. The activity title is
        // cleared, and groupName shows the name instead.
        appCompatActivity?.supportActionBar!!.setDisplayShowHomeEnabled(true)
        appCompatActivity?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        appCompatActivity?.title = null
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context)
        nameStatusLayout.orientation = LinearLayout.VERTICAL
        collapsingToolbarLayout.addView(nameStatusLayout)
        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CollapsingToolbarLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayoutParams.gravity = Gravity.BOTTOM
        // Side margins of innerMargins and a bottom margin of smallMargin are the expanded-state
        // geometry that NAME_STATUS_LAYOUT_Y and the TEXT_VIEW_* values capture on their first
        // read.
        nameStatusLayoutParams.setMargins(innerMargins, 0, innerMargins, smallMargin)
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        groupName = TextView(context)
        // The name is sized once, at TEXT_SIZE_START. The offset listener shrinks it with
        // scaleX/scaleY instead, so its laid-out width and height stay those of the start size.
        groupName.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_START)
        groupName.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        groupName.maxLines = 1
        groupName.setTextColor(resources.getColor(R.color.color_white))
        groupName.layoutParams = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(groupName)

        membersSizeTextView = TextView(context)
        membersSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_STATUS)
        membersSizeTextView.maxLines = 1
        membersSizeTextView.setTextColor(resources.getColor(R.color.color_white))
        membersSizeTextView.layoutParams = ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        nameStatusLayout.addView(membersSizeTextView)

        // The scrolling-view behavior ties this scroll view to the app bar, so scrolling its
        // content collapses and expands the header.
        nestedScrollView = NestedScrollView(context!!)
        val scrollViewParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        scrollViewParams.behavior = AppBarLayout.ScrollingViewBehavior()
        nestedScrollView.layoutParams = scrollViewParams
        nestedScrollView.clipToPadding = false
        coordinatorLayout.addView(nestedScrollView)
        nestedScrollView.requestLayout()
        parentLayoutV = LinearLayout(context)
        parentLayoutV.orientation = LinearLayout.VERTICAL
        val params1 = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        parentLayoutV.layoutParams = params1
        // Reads the conversation the host activity was started with. If the extra is missing, the
        // cast fails and the exception is swallowed; conversation then stays null and the `!!`
        // reload a few lines below throws.
        try {
            conversation = this@GroupInfoFragment.activity?.intent?.getSerializableExtra("com.simusamobi.voip.GET_GROUP_CHAT") as Conversation
        } catch (e: Exception) {
        }

        // The count shown beside the shared-media label, taken from the conversation jid; it is
        // "0" when there is no conversation.
        var sharedCount = "0"
        if (conversation != null) {
            sharedCount = NotificationEngine.getInstance().storageService.getMediaMessages(conversation?.conversationJid).size.toString()
        }

        sharedMediaLayout = LinearLayout(context)
        // buildRowLayout fills and returns the same layout it is given, so the reassignment keeps
        // the same object.
        sharedMediaLayout = buildRowLayout(sharedMediaLayout, R.color.color_black, R.string.shared_media_text, true, true, sharedCount)
        nestedScrollView.addView(parentLayoutV)

        // Replaces the intent's copy with the stored conversation, so group, mute data and later
        // reads reflect storage rather than the serialized extra.
        conversation = BaseScreenFragment.getStorageService().getConversationById(conversation!!.id)
        group = conversation?.group

        // Needs both sharedMediaLayout and group, so it must follow both assignments above. Its
        // result also decides the notification row's top margin next.
        updateSharedMediaVisibility()

        val mute = getConversationSettingsService().getConversationInfo(conversation)
        notificationLayout = LinearLayout(context)

        // The notification row gets the 25 dp top margin only when ViewUtils.isVisible reports the
        // shared-media row as visible.
        val topMargin = ViewUtils.isVisible(sharedMediaLayout)
        var notificationValue = ""
        // With no stored info the value stays empty, and buildRowLayout then shows the "on" text.
        if (mute != null) {
            val mSettingsMuteType = mute.muteType
            notificationValue = formatMuteText(mSettingsMuteType, mute.muteEndTime, false)
        }
        notificationLayout = buildRowLayout(notificationLayout, R.color.color_black, R.string.notification_settings, true, topMargin, notificationValue)
        notificationLayout.onClick { showMuteDialog(conversation) }
        chatBackgroundLayout = LinearLayout(context)

        chatBackgroundLayout = buildRowLayout(chatBackgroundLayout, R.color.color_black, R.string.chat_bg)
        // The `!!` requires the conversation to have a jid; see requestChooseBackground for the
        // permission flow.
        chatBackgroundLayout.onClick { requestChooseBackground(conversation?.conversationJid!!) }

        // group must be non-null here. isBusy is reset before updateNotificationVisibility reads
        // it.
        groupName.text = group!!.name
        isBusy = false
        // Shows the notification row only to a current member; it throws if group is null.
        updateNotificationVisibility()
        chatBackgroundDivider = View(context)
        // Dividers are 1 px lines inset 25 dp on each side. The one under the chat-background row
        // also has a 25 dp bottom margin that separates the settings rows from the member list.
        chatBackgroundDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val layoutParams = chatBackgroundDivider.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), ViewUtils.dp(25))
        chatBackgroundDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)
        sharedMediaDivider = View(context)
        sharedMediaDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)

        val sharedMediaParams = sharedMediaDivider.layoutParams as LinearLayout.LayoutParams
        sharedMediaParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), 0)
        sharedMediaDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)
        notificationDivider = View(context)
        notificationDivider.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1)
        val notificationDividerParams = notificationDivider.layoutParams as LinearLayout.LayoutParams
        notificationDividerParams.setMargins(ViewUtils.dp(25), 0, ViewUtils.dp(25), 0)
        notificationDivider.backgroundColor = resources.getColor(R.color.contact_info_divider_color)
        // Column order: shared media, divider, notification, divider, chat background, divider,
        // then the member container.
        parentLayoutV.addView(sharedMediaLayout)
        parentLayoutV.addView(sharedMediaDivider)
        parentLayoutV.addView(notificationLayout)
        parentLayoutV.addView(notificationDivider)
        parentLayoutV.addView(chatBackgroundLayout)
        parentLayoutV.addView(chatBackgroundDivider)

        memberContainer = LinearLayout(context)
        val params3 = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        memberContainer?.orientation = LinearLayout.VERTICAL
        memberContainer?.layoutParams = params3
        parentLayoutV.addView(memberContainer)
        toolbarLayout.setPopupTheme(R.style.AppTheme_PopupOverlay)
        memberList = ArrayList()
        // memberContainer must be attached and group set before this call; it also refills
        // selectedNumbers as a side effect.
        rebuildMemberList()

        // One receiver handles every group-chat action. Broadcasts for other rooms, unknown rooms,
        // or a null group are ignored. For this room, the stored group replaces `group` and the
        // member rows are rebuilt before the action-specific update below.
        groupChatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val roomId = intent.getStringExtra("com.simusamobi.voip.GROUP_CHAT_ROOMID")
                val gch = BaseScreenFragment.getStorageService().getConversationByJid(roomId) ?: return
                if (group == null) {
                    return
                }
                // Compares the broadcast's room id with the group's uid, so the extra must carry
                // the same identifier the group uses.
                if (group?.uid == roomId) {
                    val roomUpdate = gch.group
                    if (roomUpdate != null) {
                        this@GroupInfoFragment.group = roomUpdate
                        rebuildMemberList()
                    }
                    val action = intent.action
                    if (action != null) {
                        // Join and kick can change this user's membership, so they rerun
                        // updateViewVisibility. The rename actions only refresh the name, and
                        // leave does nothing beyond the rebuild above.
                        when (action) {
                            "com.simusamobi.voip.GROUP_CHAT_CREATED" -> if (conversation?.conversationJid == gch.conversationJid) {
                                // Reopens the conversation screen only when the created room's jid
                                // matches the one shown here.
                                ConversationManager.openConversationByJid(conversation?.conversationJid, activity!!)
                            }
                            "com.simusamobi.voip.GROUP_CHAT_UPDATED" -> groupName.text = group?.name
                            "com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM" -> updateViewVisibility()
                            "com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM" -> {
                            }
                            "com.simusamobi.voip.GROUP_CHAT_KICK_USER" -> updateViewVisibility()
                            "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM" -> groupName.text = group?.name
                            "com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM_AVA" -> {
                                // A null result returns from onReceive; if loadAvatarBitmapFor
                                // started the background image.png load, that load applies the
                                // avatar itself.
                                val pair = loadAvatarBitmapFor(group?.uid!!) ?: return
                                applyGroupAvatar(pair.first, pair.second)
                            }
                        }
                    }
                }
            }
        }
        // Passes the group uid as a one-element array to the shared-media screen; does nothing
        // without a uid.
        sharedMediaLayout.setOnClickListener {
            if (group == null || group?.uid == null) {
                return@setOnClickListener
            }
            val number = arrayOf(group?.uid)
            val intent = Intent(activity, SharedMediaActivity::class.java)
            intent.putExtra(Constants.SHARED_MEDIA_EXTRA, number)
            startActivity(intent)
        }
        // Rewrites the notification row's value text from the broadcast's mute type and end time.
        // switchText is true here, so a forever-mute shows the "off" text, while the row built in
        // onCreateView shows "on" for it.
        muteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val mSettingsMuteType = intent.getSerializableExtra("com.simusamobi.voip.MUTE_CHANGED_TYPE") as MuteSetting.MuteType
                intent.getLongExtra("com.simusamobi.voip.MUTE_CHANGED_CONVID", 0L)
                intent.getStringExtra("com.simusamobi.voip.MUTE_CHANGED_STRID")
                val tillWhen = intent.getLongExtra("com.simusamobi.voip.MUTE_CHANGED_TILL_WHEN", 0L)
                // Returns quietly if the row has no value view at child index 1.
                val valueText = findValueTextView(notificationLayout) ?: return

                valueText.text = formatMuteText(mSettingsMuteType, tillWhen, true)
            }
        }
        // The same groupChatReceiver is registered once per action, each time with its own filter;
        // onDestroyView unregisters each receiver once.
        activity!!.registerReceiver(muteReceiver, IntentFilter("com.simusamobi.voip.MUTE_CHANGED"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.simusamobi.voip.GROUP_CHAT_JOIN_ROOM"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.simusamobi.voip.GROUP_CHAT_LEAVE_ROOM"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.simusamobi.voip.GROUP_CHAT_CREATED"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.simusamobi.voip.GROUP_CHAT_KICK_USER"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM"))
        activity!!.registerReceiver(groupChatReceiver, IntentFilter("com.simusamobi.voip.GROUP_CHAT_CHANGE_ROOM_AVA"))
        return rootLayout
    }

    /**
     * Hides the chat background, notification and add-members rows when isAvatarOrMuted is true
     * and shows them otherwise. The menu is invalidated in both cases, so onCreateOptionsMenu
     * re-evaluates membership.
     */
    private fun updateViewVisibility() {
        if (isAvatarOrMuted) {
            chatBackgroundLayout.visibility = View.GONE
            notificationLayout.visibility = View.GONE
            addMembersLayout?.visibility = View.GONE
            activity?.invalidateOptionsMenu()

        } else {
            chatBackgroundLayout.visibility = View.VISIBLE
            notificationLayout.visibility = View.VISIBLE
            addMembersLayout?.visibility = View.VISIBLE
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * True only when the group exists and isMember(username) returns false. A null group makes the
     * `!!` throw; that exception is caught, so the result is then false.
     */
    val isAvatarOrMuted: Boolean
        get() {
            var contains = false
            try {
                contains = group?.isMember(this.username)?.not()!!
            } catch (e: Exception) {
            }

            return contains
        }

    /**
     * If the conversation is muted in any way, this unmutes it at once and shows no dialog;
     * otherwise it lists the mute choices. A null conversation does nothing.
     */
    fun showMuteDialog(c1: Conversation?) {
        if (c1 == null) {
            return
        }
        val mSettingsList = ArrayList<AttachmentSelection>()
        val colorItems = resources.getStringArray(R.array.mute_array)
        // i is the first mute_array index to list. isAlreadyMuted is 1 only for a non-null type
        // other than NOT_MUTED; both null and NOT_MUTED give i = 1 and isAlreadyMuted = 0.
        val muteType = getConversationSettingsService().getConversationSettings(c1)
        var i: Int
        val isAlreadyMuted = if (muteType != null) {
            if (muteType == MuteSetting.MuteType.NOT_MUTED) {
                i = 1
                0
            } else {
                i = 0
                1
            }
        } else {
            i = 1
            0
        }
        if (isAlreadyMuted == 1) {
            getConversationSettingsService().unmuteConversation(c1)
            return
        }
        // Builds one entry per array string from index 1 on, skipping index 0, each carrying
        // MuteType.fromCode(i). For example, an array of six strings gives five entries for codes
        // 1 to 5.
        while (i < colorItems.size) {
            val muteSettings = AttachmentSelection()
            muteSettings.path = colorItems[i]
            muteSettings.attachment = MuteSetting.MuteType.fromCode(i)
            if (isAlreadyMuted == 1) {
                muteSettings.isSelected = muteType == MuteSetting.MuteType.fromCode(i)
            }
            mSettingsList.add(muteSettings)
            i++
        }
        val muteListAdapter = MuteListAdapter(mSettingsList, activity)
        val builder1 = AlertDialogHelper.createBuilder(activity)
        builder1.setTitle(R.string.mute_button)
        builder1.setCancelable(true)
        builder1.setAdapter(muteListAdapter, MuteChoiceListener(mSettingsList, c1))

        val dialog = builder1.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        // The width is fixed to Constants.ALERT_DIALOG_WIDTH and the height wraps its content;
        // this is applied to the shown dialog's window.
        dialog.window!!.setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The row is visible only when isBusy is false and the user is a member; every other case
     * hides it. group must be non-null.
     */
    private fun updateNotificationVisibility() {
        if (isBusy == false) {
            val force = this.group?.isMember(this.username)!!
            if (force == true) {
                notificationLayout.visibility = View.VISIBLE
                return
            }
        }
        notificationLayout.visibility = View.GONE
    }

    /**
     * Returns (true, photo) when avatar.png in the group's directory decodes. Returns (false,
     * initials tile) when that file is missing or undecodable but the group has a name. Otherwise
     * returns null; with no file and no name it also starts the background load of image.png,
     * which applies its result later. Any exception, including a conversation not found for the
     * uid, is logged and yields null.
     */
    private fun loadAvatarBitmapFor(fieldUid: String): kotlin.Pair<Boolean, Bitmap?>? {
        try {
            val avatar = ZangiServiceImpl.GROUP_CHAT_DIR + fieldUid + "/avatar.png"
            val zc: Conversation = NotificationEngine.getInstance().storageService.getConversationByJid(fieldUid)
            val avatarDesc = zc.group
            val imgFile = File(avatar)
            if (imgFile.exists()) {
                val myBitmap = BitmapFactory.decodeFile(avatar, BitmapFactory.Options())
                if (myBitmap == null) {
                    if (avatarDesc != null && !StringUtils.isNullOrEmpty(avatarDesc.name)) {
                        val name = avatarDesc.name
                        val mem = zc.id
                        // The tile renderer gets the conversation id, not the group uid, together
                        // with the name.
                        return kotlin.Pair(first = false, second = createAvatarBitmap(name, mem))
                    }
                } else {
                    return kotlin.Pair(first = true, second = myBitmap)
                }
            } else {
                if (avatarDesc != null && !StringUtils.isNullOrEmpty(avatarDesc.name)) {
                    val name = avatarDesc.name
                    val mem = zc.id
                    return kotlin.Pair(first = false, second = createAvatarBitmap(name, mem))
                } else {
                    loadGroupAvatarFromFile(fieldUid)
                }
            }
        } catch (e: Exception) {
            Logger.e(tag, e.message)
        }

        return null
    }

    private fun loadGroupAvatarFromFile(groupUid: String) {
        var bitmap: Bitmap? = null
        doAsync {
            val file = ZangiServiceImpl.GROUP_CHAT_DIR + groupUid + "/image.png"
            val imgFile = File(file)
            if (imgFile.exists()) {
                try {
                    // Decoded off the main thread, sampled for a square as wide as the screen.
                    bitmap = ImageUtils.decodeSampledBitmap(file, CONTACT_IMAGE_HEIGHT, CONTACT_IMAGE_HEIGHT)
                } catch (e: IOException) {
                    Logger.e(tag, "setGroupAvatar e = $e")
                }

            }
            // Applied on the UI thread as a real photo; a missing file or failed decode leaves the
            // current picture. `bitmap` belongs to the enclosing function and is written by the
            // background block before this read.
            activity!!.runOnUiThread {
                if (bitmap != null) {
                    applyGroupAvatar(true, bitmap)
                }
            }
        }
    }

    /**
     * Draws initials on a 70 dp tile: the first letter of the first word plus the first letter of
     * the second word. "Team Alpha Beta" gives "TA" and "Friends" gives "F"; an empty name or one
     * made only of spaces gives "G".
     */
    private fun createAvatarBitmap(name: String, mem: Long): Bitmap {
        val bitmap: Bitmap
        val rb = InitialsAvatarRenderer(context, true)
        if (!TextUtils.isEmpty(name)) {
            // Splitting on single spaces yields empty strings for repeated spaces, and the filter
            // drops them: "a  b" splits to ["a", "", "b"], filters to ["a", "b"] and gives "ab".
            val parts = name.split(" ").filter { it.isNotEmpty() }
            var initials = parts.firstOrNull()?.get(0)?.toString() ?: "G"
            if (parts.size > 1)
                initials += parts[1][0].toString()
            bitmap = rb.createLetterTile(initials, mem, ZangiUtils.dpToPx(70))
        } else {
            bitmap = rb.createLetterTile("G", mem, ZangiUtils.dpToPx(70))
        }
        val bitmap1 = ZangiUtils.getCroppedBitmap(bitmap)

        return bitmap1
    }

    /**
     * Hidden without a group uid, or when storage has no media messages for that uid. Visibility
     * is keyed by the group uid, while the count label in onCreateView uses the conversation jid.
     */
    private fun updateSharedMediaVisibility() {
        if (this.group == null || this.group?.uid == null) {
            sharedMediaLayout.visibility = View.GONE
            return
        }
        val key = this.group?.uid
        if (NotificationEngine.getInstance().storageService.getMediaMessages(key).size > 0) {
            sharedMediaLayout.visibility = View.VISIBLE
        } else {
            sharedMediaLayout.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        viewCreated = true
    }

    /**
     * Unregisters both receivers before the views they update are released; skipped when the
     * fragment is no longer attached to an activity.
     */
    override fun onDestroyView() {
        muteReceiver?.let { activity?.unregisterReceiver(it) }
        groupChatReceiver?.let { activity?.unregisterReceiver(it) }
        super.onDestroyView()
    }

    /**
     * Non-members lose the confirm, edit and leave items; group must be non-null here.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.group_member_menu, menu)
        if (!group?.isMember(this.username)!!) {
            menu?.findItem(R.id.confirm_button)?.isVisible = false
            menu?.findItem(R.id.edit_contact_button)?.isVisible = false
            menu?.findItem(R.id.leaveGroup_button)?.isVisible = false
        }
    }

    /**
     * Every item is reported as handled, including those reaching the default branch.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id != null && id == android.R.id.home) {
            goBack()
        } else if (id != null && id == R.id.leaveGroup_button) {
            // Shows a bottom sheet without a header, offering two leave choices: position 0 is
            // "leave and keep history" and position 1 is "leave and delete".
            val a = CallTypeDialog()
            a.setHeaderVisible(false)
            val sheetList = ArrayList<BottomSheetAdapter.SheetItem>()
            sheetList.add(BottomSheetAdapter.SheetItem(0, R.string.leave_and_keep_history))
            sheetList.add(BottomSheetAdapter.SheetItem(0, R.string.leave_and_delete_group))
            a.setAdapter(BottomSheetAdapter(activity, sheetList) as BaseAdapter)
            a.setItemSelectionListener(object : IndexCallback {
                override fun onIndex(i: Int) {
                    // Both choices reread group from the in-memory conversation and act only while
                    // the user is still a member. They go back first, then pass false (position 0)
                    // or true (position 1) to setConversationPinned.
                    when (i) {
                        0 -> {
                            group = conversation?.group
                            if (group?.isMember(username)!!) {
                                goBack()
                                ZangiEngine.getInstance().messagingService.setConversationPinned(conversation, false)
                            }
                        }
                        1 -> {
                            group = conversation?.group
                            if (group?.isMember(username)!!) {
                                goBack()
                                ZangiEngine.getInstance().messagingService.setConversationPinned(conversation, true)
                            }
                        }
                    }
                }
            })
            a.show(childFragmentManager, tag)
        } else {
            // Any other item, such as confirm or edit, opens the add-member screen in GROUP_EDIT
            // mode with the conversation.
            val i = Intent(context, GroupAddMemberActivity::class.java)
            i.putExtra("Key", GroupAddMemberActivity.GroupAddMode.GROUP_EDIT)
            i.putExtra("conversation", conversation)
            activity!!.startActivity(i)
        }
        return true
    }

    /**
     * z separates a real photo from a generated tile. Photos are center-cropped and get both
     * gradient overlays; tiles are shown centered at their own size on the main-colour background,
     * without overlays. A null bitmap changes nothing.
     */
    private fun applyGroupAvatar(z: Boolean, bitmap: Bitmap?) {
        if (bitmap != null) {

            if (z) {
                contactImage.scaleType = ImageView.ScaleType.CENTER_CROP
                collapsingToolbarTopBackground.visibility = View.VISIBLE
                collapsingToolbarBottomBackground.visibility = View.VISIBLE
            } else {
                contactImage.scaleType = ImageView.ScaleType.CENTER
                collapsingToolbarTopBackground.visibility = View.GONE
                collapsingToolbarBottomBackground.visibility = View.GONE
            }
            contactImage.setImageBitmap(bitmap)
        }
    }

    /**
     * Opens the picker right away when checkPermission returns true; otherwise it opens from the
     * callback when that reports gotPermission.
     */
    private fun requestChooseBackground(convId: String) {
        if (PermissionHelper.checkPermission(activity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(list: ArrayList<Pair<String, Boolean>>, gotPermission: Boolean) {
                        if (gotPermission) {
                            openChooseBackground(convId)
                        }
                    }
                })) {
            openChooseBackground(convId)
        }
    }

    /**
     * Passes the conversation jid to the background picker.
     */
    private fun openChooseBackground(convId: String) {
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(Constants.CHAT_BACKGROUND_EXTRA, convId)
        startActivity(intent)
    }

    /**
     * verticalOffset is 0 with the header fully expanded and grows more negative as it collapses,
     * so CONTACT_IMAGE_HEIGHT + verticalOffset is the visible header height. At or above maxHeight
     * everything is at rest; below it the picture fades, the name shrinks and the name/status
     * block slides.
     */
    private fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            var x = innerMargins.toFloat()
            var y = 0f
            val imageAlpha: Float
            val textScale: Float
            val displayCurrentY: Float
            if (CONTACT_IMAGE_HEIGHT + verticalOffset < maxHeight) {
                // The fraction of the way from minHeight to maxHeight. With minHeight 240 px and
                // maxHeight 681 px (density 3), a visible height of 460.5 px gives (460.5 − 240) /
                // 441 = 0.5.
                imageAlpha = (CONTACT_IMAGE_HEIGHT + verticalOffset - minHeight) / (maxHeight.toFloat() - minHeight)
                // Interpolates the text size between the end and start sizes and expresses it as a
                // scale of the start size. With a 30 px start, a 20 px end and alpha 0.5, it is
                // (20 + 10 × 0.5) / 30 ≈ 0.83.
                textScale = (TEXT_SIZE_END + (TEXT_SIZE_START - TEXT_SIZE_END) * imageAlpha) / TEXT_SIZE_START
                // The full shrink of the name's width and height at alpha 0. Multiplied by (1 −
                // alpha), it equals the current shrink, size × (1 − textScale).
                val totalDiffX = TEXT_VIEW_WIDTH * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                val totalDiffY = TEXT_VIEW_HEIGHT * (1 - TEXT_SIZE_END / TEXT_SIZE_START)
                // Scaling happens about the view's centre, so the top edge drops by half the
                // shrink; shifting down by the other half keeps the name's bottom edge where it
                // was laid out.
                y = (totalDiffY - totalDiffY * imageAlpha) / 2f + TEXT_VIEW_Y
                val collapsed = 1f - imageAlpha
                displayCurrentY = (smallMargin - tinyMargin) * collapsed
                // The same half-shrink correction, applied horizontally: subtracted in
                // left-to-right layouts to hold the left edge, added in right-to-left ones to hold
                // the right edge.
                if (isRTL) {
                    savedNameX = TEXT_VIEW_X + (totalDiffX - totalDiffX * imageAlpha) / 2f
                } else {
                    savedNameX = TEXT_VIEW_X - (totalDiffX - totalDiffX * imageAlpha) / 2f
                }
                // As the header collapses, the block slides from innerMargins (30 dp) toward
                // contactStatusWidth (60 dp) in left-to-right layouts, and from 30 dp toward 0 in
                // right-to-left ones.
                x = if (isRTL) {
                    innerMargins - (contactStatusWidth - innerMargins) * collapsed
                } else {
                    innerMargins + (contactStatusWidth - innerMargins) * collapsed
                }
            } else {
                // Back in the resting range, the name returns to its laid-out x, but only once it
                // has been moved before; y stays 0 here.
                if (savedNameX != null) {
                    savedNameX = TEXT_VIEW_X
                }
                imageAlpha = 1f
                textScale = 1f
                displayCurrentY = 0f
            }
            if (savedNameX != null) {
                groupName.x = savedNameX as Float
            }
            // without a members line the name moves down by half of the status offset
            groupName.y = y + if (membersSizeTextView.text.length == 0) displayCurrentY.toInt() / 2 else 0
            // The picture and both gradients fade together.
            contactImage.alpha = imageAlpha
            collapsingToolbarTopBackground.alpha = imageAlpha
            collapsingToolbarBottomBackground.alpha = imageAlpha
            nameStatusLayout.x = x
            // Offsets are applied to the block's laid-out y, which is read once on first use,
            // never to its current y, so repeated callbacks do not accumulate.
            nameStatusLayout.y = displayCurrentY + NAME_STATUS_LAYOUT_Y
            groupName.scaleX = textScale
            groupName.scaleY = textScale
        }
    }

    /**
     * tillWhen is required; null throws. Timed mutes show the mute_till_text format filled with
     * the end time, prefixed by the "tomorrow" text when the end's weekday number is later than
     * today's. MUTED_FOREVER gives "off" when switchText is true and "on" otherwise, NOT_MUTED
     * gives "on", and any other type gives an empty string.
     */
    private fun formatMuteText(mute: MuteSetting.MuteType, tillWhen: Long?, switchText: Boolean): String {
        var muteText = ""
        val calendar = Calendar.getInstance()
        tillWhen ?: throw NullPointerException()
        calendar.timeInMillis = tillWhen
        val timeString: String
        // Example: at 22:00 on a Monday (DAY_OF_WEEK 2), an 8-hour mute ends Tuesday 06:00
        // (DAY_OF_WEEK 3); 3 > 2, so the "tomorrow" text precedes the short local time.
        if (calendar.get(Calendar.DAY_OF_WEEK) > Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            timeString = this@GroupInfoFragment.resources.getString(R.string.mute_till_tomorrow_text) + " " + DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)
        } else {
            timeString = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(calendar.time)
        }
        when (mute) {
            MuteSetting.MuteType.MUTED_15_MIN, MuteSetting.MuteType.MUTED_60_MIN, MuteSetting.MuteType.MUTED_8_HRS, MuteSetting.MuteType.MUTED_24_HRS -> muteText = String.format(this@GroupInfoFragment.resources.getString(R.string.mute_till_text), timeString)
            MuteSetting.MuteType.MUTED_FOREVER -> if (switchText == true) {
                muteText = this@GroupInfoFragment.resources.getString(R.string.off)
            } else {
                muteText = this@GroupInfoFragment.resources.getString(R.string.on)
            }
            MuteSetting.MuteType.NOT_MUTED -> muteText = this@GroupInfoFragment.resources.getString(R.string.on)
            else -> {
            }
        }
        return muteText
    }

    /**
     * Turns the given layout into a 49 dp settings row with 25 dp side margins and an optional 25
     * dp top margin. Child 0 is the label. With value true, child 1 is a right-aligned value text,
     * which findValueTextView relies on; it shows the "on" text when valueText is empty.
     */
    private fun buildRowLayout(layout: LinearLayout, colorId: Int, stringId: Int, value: Boolean = false, topMargin: Boolean = false, valueText: String = ""): LinearLayout {
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewUtils.dp(49))
        val linearParams = layout.layoutParams as LinearLayout.LayoutParams
        linearParams.setMargins(ViewUtils.dp(25), if (topMargin == false) 0 else ViewUtils.dp(25), ViewUtils.dp(25), 0)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)

        val textView = TextView(layout.context)
        val textViewParams = ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        textView.layoutParams = textViewParams
        textView.setText(layout.resources.getString(stringId))
        textView.setTextColor(layout.resources.getColor(colorId))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON)

        layout.addView(textView)
        if (value == true) {
            val valueTextView = TextView(layout.context)
            valueTextView.layoutParams = ViewGroup.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            valueTextView.gravity = Gravity.END
            if (valueText.isEmpty()) {
                valueTextView.setText(layout.resources.getString(R.string.on))
            } else {
                valueTextView.setText(valueText)
            }
            valueTextView.setTextColor(layout.resources.getColor(R.color.contact_info_call_button_color))
            layout.addView(valueTextView)
        }
        return layout
    }

    /**
     * Returns child 1 of a row from buildRowLayout, the value text. Rows built without a value
     * have only one child, so this gives null for them.
     */
    private fun findValueTextView(layout: LinearLayout): TextView? {
        val child = layout.getChildAt(1)
        if (child is TextView) {
            return child
        }
        return null
    }

    /**
     * Clears the container and selectedNumbers, then adds the add-members row followed by one row
     * per actual member, using the member's list index as the row's view id. Without a group, or
     * with null actualMembers, only the add-members row remains.
     */
    private fun rebuildMemberList() {
        memberContainer?.removeAllViews()
        // Direction comes from the R.bool.is_rtl resource, unlike isRTL, which reads the
        // configuration.
        val isRtl = context!!.resources.getBoolean(R.bool.is_rtl)

        selectedNumbers.clear()
        addMembersLayout = buildAddMembersView(isRtl)
        memberContainer?.addView(addMembersLayout)
        if (group != null) {
            if (group?.actualMembers == null) {
                return
            }
            val actualMembers = (group as GroupInfo).actualMembers
            actualMembers.forEachIndexed { i, member ->
                memberContainer?.addView(createMemberView(member, i, isRtl))
            }
        }
    }

    /**
     * A row is a vertical container holding a coloured view and a horizontal avatar-plus-name
     * line. The current user gets the "me" text and the profile avatar. A known contact gets its
     * name, its avatar, and its matching numbers added to selectedNumbers. Anyone else gets a
     * profile-based name and a number built from the jid. Only other members' rows react to
     * clicks.
     */
    private fun createMemberView(member: GroupChatMember, i: Int, isRtl: Boolean): LinearLayout {
        val container = LinearLayout(activity)
        val userInfoLayout = LinearLayout(activity)
        val textView = TextView(activity)
        textView.maxLines = 1
        textView.ellipsize = TextUtils.TruncateAt.END
        textView.setPadding(0, 0, ZangiUtils.dpToPx(20), 0)
        val imageView = ImageView(activity)
        val view = ImageView(activity)
        var contact: ZangiContact? = null
        container.id = i
        val userId = member.memberJid
        // A substring test: any member jid containing the username counts as the current user.
        val isMe = member.memberJid.contains(this.username)
        if (!isMe) {
            contact = getContactService().getContactByNumber(userId)
        }
        container.orientation = LinearLayout.VERTICAL
        container.isClickable = true
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        params.gravity = Gravity.CENTER
        view.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val imageLayoutParams = LinearLayout.LayoutParams(ZangiUtils.dpToPx(40), ZangiUtils.dpToPx(40))
        val textViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textViewParams.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            imageLayoutParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(20), ZangiUtils.dpToPx(4))
            textViewParams.setMargins(0, 0, ZangiUtils.dpToPx(12), 0)
        } else {
            textViewParams.setMargins(ZangiUtils.dpToPx(10), 0, 0, 0)
            imageLayoutParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(12), ZangiUtils.dpToPx(4))
        }
        textView.layoutParams = textViewParams
        imageView.layoutParams = imageLayoutParams
        params.gravity = Gravity.CENTER

        textView.setTextColor(Color.BLACK)
        textView.textSize = 16f
        if (isMe) {
            textView.setText(R.string.me_text)
            loadProfileAvatar(imageView)
        } else if (contact != null) {
            contact.setAddGroup(true)
            val cleanNumber = PhoneNumbers.formatNumber(PhoneNumbers.getShortNumber(userId), PhoneNumbers.getDefaultRegion(), false)
            // Only numbers whose formatted form equals the member's formatted short number are
            // kept; a blank form on either side never matches. Each kept number is stamped with
            // the contact's external id, which must be non-null or this throws.
            for (number in contact.numbers) {
                val numberTemp = PhoneNumbers.formatNumber(number.getNumber(), PhoneNumbers.getDefaultRegion(), false)

                if (!TextUtils.isEmpty(cleanNumber)) {
                    if (!TextUtils.isEmpty(numberTemp)) {
                        if (numberTemp == cleanNumber) {
                            number.setContactExtId((contact.getExtId() ?: throw NullPointerException()).toLong())
                            selectedNumbers.add(number)
                        }
                    }
                }
            }
            textView.text = contact.getName()
            avatarLoader?.loadImage(contact, imageView, R.drawable.chat_default_avatar)
        } else {
            // For members without a contact, both number fields hold the raw jid (see
            // createNumber).
            selectedNumbers.add(createNumber(userId))
            val profile = ZangiEngine.getInstance().zangiProfileService.getProfileByNumber(ZangiUtils.getNumberFromJid(userId))
            textView.text = ProfileServiceImpl.getDisplayNameOrDefault(profile, ZangiUtils.getNumberFromJid(userId))
            avatarLoader?.loadImage(ZangiUtils.getNumberFromJid(userId), imageView, R.drawable.chat_default_avatar)
        }

        userInfoLayout.addView(imageView)
        userInfoLayout.addView(textView)
        container.addView(view)
        container.addView(userInfoLayout)
        params.setMargins(ZangiUtils.dpToPx(11), 0, 0, 0)
        container.layoutParams = params
        // A tap opens contact info with the shown name, and a long press asks to kick the member.
        // The current user's row gets neither.
        if (!isMe) {
            container.setOnClickListener { openContactInfo(userId, textView.text.toString()) }
            container.setOnLongClickListener {
                showKickConfirm(member)
                true
            }
        }
        return container
    }

    /**
     * Same layout as a member row, with a fixed add icon and label; its id is the fragment's own
     * id. A tap checks the permission and then opens the add-member screen, either directly or
     * from the callback.
     */
    private fun buildAddMembersView(isRtl: Boolean): LinearLayout {
        val container = LinearLayout(activity)
        val userInfoLayout = LinearLayout(activity)
        val textView = TextView(activity)
        val imageView = ImageView(activity)
        val view = ImageView(activity)
        container.id = id
        container.orientation = LinearLayout.VERTICAL
        container.isClickable = true

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
        params.gravity = Gravity.CENTER
        view.setBackgroundColor(Color.parseColor("#E8E9F0"))
        val imageLayoutParams = LinearLayout.LayoutParams(ZangiUtils.dpToPx(40), ZangiUtils.dpToPx(40))
        val textViewParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        textViewParams.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            imageLayoutParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(20), ZangiUtils.dpToPx(4))
            textViewParams.setMargins(0, 0, ZangiUtils.dpToPx(12), 0)
        } else {
            textViewParams.setMargins(ZangiUtils.dpToPx(10), 0, 0, 0)
            imageLayoutParams.setMargins(0, ZangiUtils.dpToPx(4), ZangiUtils.dpToPx(12), ZangiUtils.dpToPx(4))
        }
        textView.layoutParams = textViewParams
        imageView.layoutParams = imageLayoutParams
        params.gravity = Gravity.CENTER

        textView.setTextColor(Color.BLACK)
        textView.textSize = 16f
        textView.setText(resources.getString(R.string.add_members_text))
        userInfoLayout.addView(imageView)
        userInfoLayout.addView(textView)
        container.onClick {
            if (PermissionHelper.checkPermission(context, 1006, true, object : PermissionHelper.PermissionCallback {
                        override fun onResult(list: ArrayList<Pair<String, Boolean>>, gotPermission: Boolean) {
                            if (gotPermission) {
                                openAddMembers()
                            }
                        }
                    })) {
                openAddMembers()
            }
        }
        imageView.imageResource = R.drawable.ic_add_members
        container.addView(view)
        container.addView(userInfoLayout)

        params.setMargins(ZangiUtils.dpToPx(11), 0, 0, 0)
        container.layoutParams = params
        return container
    }

    /**
     * Non-members cannot open it. The current selectedNumbers are handed to ConversationManager
     * just before the add-member screen starts in ADD_MEMBERS mode.
     */
    private fun openAddMembers() {
        if (isAvatarOrMuted) {
            return
        }
        val i = Intent(context, GroupAddMemberActivity::class.java)
        i.putExtra("Key", GroupAddMemberActivity.GroupAddMode.ADD_MEMBERS)
        i.putExtra("conversation", conversation)

        ConversationManager.selectedNumbers = selectedNumbers
        activity!!.startActivity(i)
    }

    /**
     * Both the number and the full number are set to the given member id.
     */
    private fun createNumber(memberId: String): ZangiNumber {
        val number = ZangiNumber()
        number.setNumber(memberId)
        number.setFullNumber(memberId)
        return number
    }

    /**
     * On every return to the screen, refreshes the header picture, the member count and the
     * conversation, then reapplies row visibility. The count reads `group`, which only the
     * broadcast receiver and the leave choices replace. For example, five actual members show "5 "
     * followed by the members_lowercase_text string.
     */
    override fun onResume() {
        super.onResume()
        if (group?.uid != null) {
            loadAvatarBitmapFor(group!!.uid)?.let { applyGroupAvatar(it.first, it.second) } ?: Logger.i(tag, "onResume, avatar is null")
        } else {
            Logger.i(tag, "onResume, fieldUid is null")
        }
        val membersSizeText = (group?.actualMembers?.size.toString()) + " " + this@GroupInfoFragment.resources.getString(R.string.members_lowercase_text)
        membersSizeTextView.text = membersSizeText
        conversation = BaseScreenFragment.getStorageService().getConversationById(conversation!!.id)
        updateViewVisibility()
        updateSharedMediaVisibility()
    }

    /**
     * Finds the first recent call whose phone equals the member's short number. Without one, it
     * builds a recent call with that number, the shown name and the current time. That call and
     * the contact, which may be null, are stored on ContactInfoHolder before the contact-info
     * activity starts.
     */
    private fun openContactInfo(userId: String?, name: String) {
        val sshort = PhoneNumbers.getShortNumber(userId)
        val contact = NotificationEngine.getInstance().contactService.getContactByNumber(userId)
        var rc: RecentCall? = null
        for (call in getRecentService().getRecentItems(false)) {
            if (call.getPhone() == sshort) {
                call.setPhone(sshort)
                rc = call
                break
            }
        }
        if (rc == null) {
            rc = RecentCall()
            rc.setPhone(sshort)
            rc.setContactName(name)
            rc.setTimestamp(System.currentTimeMillis())
        }
        ContactInfoHolder.setContact(contact)
        ContactInfoHolder.setRecentCall(rc)
        AbstractZangiActivity.startContactInfoACtivity(activity, false)
    }

    /**
     * Falls back to the default avatar unless the profile has a non-empty image and
     * setOnline(username, true) returns true. Otherwise it decodes avatar.png from the user's
     * profile directory and shows it as a circle, again falling back when decoding fails.
     */
    private fun loadProfileAvatar(view: ImageView) {
        val file = ZangiServiceImpl.PROFILE_PICTURE_DIR + this.username + "/avatar.png"
        val profile = ZangiEngine.getInstance().zangiProfileService.profile
        if (profile == null || profile.img == null || profile.img.isEmpty() || !getProfileService().setOnline(this.username, true)) {
            view.setImageResource(R.drawable.chat_default_avatar)
            return
        }
        val options = BitmapFactory.Options()
        options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
        val bitmap = BitmapFactory.decodeFile(file, options)
        if (bitmap != null) {
            view.setImageBitmap(ImageUtils.toCircle(bitmap, 0))
        } else {
            view.setImageResource(R.drawable.chat_default_avatar)
        }
    }

    /**
     * Does nothing for non-members or while isBusy is true.
     */
    private fun showKickConfirm(member: GroupChatMember) {
        if (isAvatarOrMuted || isBusy) {
            return
        }
        val dialog = AlertDialogHelper.createBuilder(activity).create()
        dialog.setTitle(R.string.kick_dialog_title)
        dialog.setMessage(resources.getString(R.string.kick_dialog_message))

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, this@GroupInfoFragment.getString(R.string.cancel).uppercase(), DialogInterface.OnClickListener { dialog, which -> dialog.cancel() })
        // Confirming rechecks membership, since a broadcast may change it while the dialog is
        // open, and only then passes the conversation and the member to updateConversation.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, this@GroupInfoFragment.getString(R.string.kick_button).uppercase(), DialogInterface.OnClickListener { dialog, which ->
            if (isAvatarOrMuted) {
                dialog.cancel()
                return@OnClickListener
            }
            getChatService().updateConversation(conversation, member)
        })
        dialog.show()
        dialog.window!!.setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT)
        AlertDialogHelper.setCurrentDialog(dialog)
    }
}
