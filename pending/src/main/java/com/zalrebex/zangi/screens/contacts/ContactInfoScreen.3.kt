package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.model.ContactInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall
import com.zalrebex.zangi.core.model.recent.RecentCallEntry
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback
import com.zalrebex.zangi.screens.presenters.ContactInfoLoader
import com.simusamobi.voip.R
import org.jetbrains.anko.backgroundColor
import java.lang.ref.WeakReference

// Contact info screen: a collapsing header with the avatar, name and status, call buttons,
// recent calls, numbers and the contact actions, all built in code.
class ContactInfoScreen : BaseScreenFragment(), InfoNumberAdapter.InfoNumberActionListener, ContactInfoFragmentCallback {

    private lateinit var parentLayoutV: LinearLayout
    private var addContactLayout: LinearLayout? = null
    private lateinit var createNewContactLayout: LinearLayout
    private var unblockContactLayout: LinearLayout? = null
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private var headerRow: LinearLayout? = null
    private var countLayout: LinearLayout? = null
    private lateinit var blockContactLayout: LinearLayout
    private var avatarBitmap: Bitmap? = null
    private lateinit var recentAdapter: RecentInfoAdapter
    private lateinit var contactAdapter: InfoNumberAdapter
    private lateinit var recentNumbersListView: ListView
    private lateinit var infoNumbersRecyclerView: RecyclerView
    private var recentItems: ArrayList<RecentCallEntry>? = null
    private var blurredAvatar: Bitmap? = null

    private lateinit var nestedScrollView: NestedScrollView

    private var recentContact: RecentCall? = null
    private var callInfo: ContactInfo? = null
    private var presenter: ContactInfoLoader? = null

    companion object {
        private var instance: WeakReference<ContactInfoScreen>? = null
        fun getInstance() = instance
        fun setInstance(value: WeakReference<ContactInfoScreen>) {
            instance = value
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = activity as AppCompatActivity

        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        parentLayoutR = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
            isClickable = true
        }

        coordinatorLayout = CoordinatorLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            parentLayoutR.addView(this)
        }

        appBarLayout = AppBarLayout(context).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            coordinatorLayout.addView(this)
            post {
                if ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior != null) {
                    ((appBarLayout.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior)
                            .setTopAndBottomOffset(-contentHeight)
                }
            }
            addOnOffsetChangedListener(createOffsetListener())
        }

        collapsingToolbarLayout = CollapsingToolbarLayout(context).apply {
            appBarLayout.addView(this)
            (layoutParams as AppBarLayout.LayoutParams).scrollFlags =
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        }

        contactImage = ImageView(context).apply {
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, collapsedHeight).apply {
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
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this@ContactInfoScreen.activity != null) {
                    this@ContactInfoScreen.activity!!.window.statusBarColor = ContextCompat.getColor(context, R.color.contact_info_status_bar_color)
                    setMargins(0, this@ContactInfoScreen.getMarginEnd(), 0, 0)
                }
            }
        }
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

        nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.BOTTOM
            setMargins(animDuration, 0, animDuration, this@ContactInfoScreen.bottomMargin)
        }
        nameStatusLayout.layoutParams = nameStatusLayoutParams

        contactName = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, avatarEndScale)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        contactStatus = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSizeSmall())
            text = ""
            maxLines = 1
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        nestedScrollView = NestedScrollView(context!!).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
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
            isHeaderDividersEnabled = false
            parentLayoutV.addView(this)
            recentAdapter = RecentInfoAdapter(this@ContactInfoScreen.activity, this)
            adapter = recentAdapter
        }

        recentListDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(ViewUtils.dpToPx(25), 0, ViewUtils.dpToPx(25), 0)
            backgroundColor = ContextCompat.getColor(context, R.color.contact_info_divider_color)
        }

        ViewUtils.hide(recentNumbersListView)
        ViewUtils.hide(recentListDivider)
        ViewUtils.hide(recentOutgoingDate)

        infoNumbersRecyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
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

        ViewUtils.hide(infoNumbersRecyclerView)
        ViewUtils.hide(contactListDivider)

        createNewContactLayout = LinearLayout(context).styleOptionLayout(R.color.contact_info_call_button_color, R.string.create_new_contact)
        addToFavoriteLayout = LinearLayout(context).styleOptionLayout(R.color.contact_info_call_button_color, R.string.add_to_favorites)
        notificationLayout = LinearLayout(context).styleOptionLayout(R.color.color_black, R.string.notification_settings, true, resources.getString(R.string.on))
        blockContactLayout = LinearLayout(context).styleOptionLayout(R.color.contact_info_block_contact_color, R.string.block_contact)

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

        addContactLayout?.setOnClickListener { refreshNotification() }
        unblockContactLayout?.setOnClickListener { refreshNameLayout() }
        addToFavoriteLayout.setOnClickListener { refreshContactStatus() }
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

        recentItems = ArrayList()
        if (contact != null) {
            contactDisplayName = contact?.displayName ?: ""
        } else if (recentContact != null) {
            contactDisplayName = if (!TextUtils.isEmpty(recentContact?.getDisplayName())) recentContact?.getDisplayName() ?: ""
            else recentContact?.getNumber() ?: ""
        } else if (callInfo != null) {
            contactDisplayName = if (!TextUtils.isEmpty(callInfo?.getDisplayName())) callInfo?.getDisplayName() ?: ""
            else callInfo?.getNumber() ?: ""
        }

        if (TextUtils.isEmpty(contactDisplayName)) {
            contactDisplayName = resources.getText(R.string.unknown) as String
        }

        contactName.text = contactDisplayName

        if (contact != null) {
            val filename = ZangiServiceImpl.PROFILE_PICTURES_PATH + contact?.ppUriSuffix + "/" + "avatar" + ".png"
            avatarBitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
        } else if (recentContact != null) {
            val filename = ZangiServiceImpl.PROFILE_PICTURES_PATH + recentContact?.getNumber() + "/" + "avatar" + ".png"
            avatarBitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
        } else if (callInfo != null) {
            val filename = ZangiServiceImpl.PROFILE_PICTURES_PATH + callInfo?.getNumber() + "/" + "avatar" + ".png"
            avatarBitmap = BitmapFactory.decodeFile(filename, BitmapFactory.Options())
        }

        if (avatarBitmap != null && blurredAvatar == null) {
            blurredAvatar = avatarBitmap
        }

        if (blurredAvatar == null) {
            setContactImage(animate, blurredAvatar)
        }

        parentLayoutR.post { setInstance(WeakReference(this)) }

        return parentLayoutR
    }

    private lateinit var contactListDivider: View
    private var addContactDivider: View? = null
    private lateinit var createNewContactDivider: View
    private var dividerTopView: View? = null
    private lateinit var addToFavoriteDivider: View
    private var blockDividerView: View? = null
    private var contactInfoView: View? = null
    private lateinit var notificationDivider: View
    private lateinit var blockContactDivider: View
    private lateinit var callButtonLayout: Button
    private var chatButton: Button? = null
    private var videoButton: Button? = null
    private lateinit var zangiOutButtonLayout: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbarLayout: Toolbar
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private lateinit var recentOutgoingDate: TextView
    private lateinit var recentListDivider: View

    private val logTag2 = ContactInfoScreen::class.java.canonicalName
    private var animate = true

    private val animDuration: Int
    private val offsetListenerLazy: Lazy<AppBarLayout.OnOffsetChangedListener>
    private val bottomMargin: Int

    private var contactDisplayName: String? = null
    private var contact: ZangiContact? = null
}
