/*
 * Builds the content area of a dialog as an Anko view tree, picking one of five layouts from the
 * AlertEnum passed in: a retention-period picker, a checklist of media types with their sizes, a
 * history choice, a message-delete choice and a contact list. Construction fixes the row labels
 * through getList, then the init block calls the matching build method, which stores its result in
 * contentLayout for the caller to place. Row taps go to handler objects that are given this view,
 * and through getDelegate they can reach the AlertDelegate. For the media checklist, selectedItems
 * and the sizes in a ConversationSize feed getSelectedSize, which setPositiveButton uses to label
 * the clear button.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.setEndMargin
import com.simusamobi.voip.R
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.checkBox
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * The constructor arguments are copied into the fields below. data is only ever read as a
 * ConversationSize; any other type leaves the size texts empty and the selected size at zero.
 */
class CacheDialogView(_context: Context, _data: Any, _delegate: AlertDelegate, _alertEnum: AlertEnum) {

    /**
     * Chooses both the layout that the init block builds and the labels that getList produces.
     */
    enum class AlertEnum {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT

    }

    /**
     * Each row builder other than buildHistoryView reassigns this, so it ends up pointing at the
     * last row built. When no row sets it, as in the history layout, reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var itemText: TextView
    private var contentLayout: LinearLayout? = null
    /**
     * Set only through setPositiveButton, which also writes the size label into it for the media
     * checklist.
     */
    internal var positiveButton: Button? = null;
    private var negativeButton: Button? = null;
    private var valueText: TextView? = null;
    /**
     * Reassigned for every media row. The label's layout rule in the same row reads its id while
     * it still points at that row's box.
     */
    private lateinit var checkBoxView: CheckBox
    /**
     * Set only by buildCacheTypeView, which starts it with all three media labels. It stays null
     * for every other layout.
     */
    private var selectedItems: ArrayList<String>? = null
    private val data: Any = _data
    /**
     * Declared before items because getList reads mContext for the history and delete-message
     * cases, and property initializers run in declaration order.
     */
    internal var mContext: Context = _context
    private val alertEnum: AlertEnum = _alertEnum
    /**
     * Row labels in display order. Their positions line up with the indexes used by sizeTexts and
     * by the click handlers.
     */
    private val items: List<String> = getList(_context, _alertEnum)
    private val delegate: AlertDelegate = _delegate
    /**
     * Set only for the media checklist. Entry i holds the formatted size for items[i].
     */
    private var sizeTexts: List<String>? = null

    /**
     * Runs after every property initializer above, so items and mContext are ready before any
     * builder reads them.
     */
    init {
        when (_alertEnum) {
            AlertEnum.DATA_STORAGE_TIME -> {
                buildDataStorageView(_context)
            }
            AlertEnum.CACHE_USAGE_MEDIA_TYPE -> {
                // Must come before buildCacheTypeView, which indexes sizeTexts with a non-null
                // assertion for each row.
                sizeTexts = buildSizeTexts()
                buildCacheTypeView(_context)
            }
            AlertEnum.DELETE_USER_HISTORE -> {
                buildHistoryView(mContext)
            }
            AlertEnum.DELETE_MESSAGE -> {
                buildDeleteMessageView(mContext)
            }
            AlertEnum.SAME_CONTACT -> {
                buildSameContactView(mContext)
            }
        }
    }

    fun getContentLayout(): LinearLayout? {
        return contentLayout;
    }

    fun getDelegate(): AlertDelegate {
        return delegate
    }

    fun getSelectedItems(): ArrayList<String>? {
        return selectedItems;
    }

    /**
     * Formats images, videos and files in that order, matching the photos, videos and files labels
     * from getList. It returns an empty list when data is not a ConversationSize.
     */
    private fun buildSizeTexts(): List<String> {
        val items: MutableList<String> = mutableListOf();
        if (data is ConversationSize) {
            val imagesSize = data.getImagesSize()
            val videosSize = data.getVideosSize()
            val filesSize = data.getFilesSize()
            items.add(0, PhoneNumbers.formatFileSize(imagesSize))
            items.add(1, PhoneNumbers.formatFileSize(videosSize))
            items.add(2, PhoneNumbers.formatFileSize(filesSize))
        }
        return items
    }

    /**
     * For the media checklist, the button reads as the uppercased clear_cache text followed by the
     * formatted total of the selected types in parentheses. Other layouts store the button without
     * changing it.
     */
    fun setPositiveButton(positiveButton: Button) {
        this.positiveButton = positiveButton;
        if (this.positiveButton != null) {
            when (alertEnum) {
                AlertEnum.CACHE_USAGE_MEDIA_TYPE -> {
                    // Needs selectedItems to be set, which only buildCacheTypeView does, and this
                    // branch is taken only for that layout.
                    val size = getSelectedSize();
                    val formatedSize = PhoneNumbers.formatFileSize(size)
                    val buttonText = mContext.getString(R.string.clear_cache).uppercase() + " (" + formatedSize + ")";
                    this.positiveButton!!.text = buttonText;

                }
                else -> {
                }

            }
        }
    }

    fun setNegativeButton(negativeButton: Button) {
        this.negativeButton = negativeButton
    }


    /**
     * Returns the labels for each kind of dialog in display order. SAME_CONTACT falls to the else
     * branch and gets an empty list, so its layout has no rows here.
     */
    private fun getList(context: Context, alertEnum: AlertEnum): List<String> {
        val items: MutableList<String> = mutableListOf()
        when (alertEnum) {
            AlertEnum.DATA_STORAGE_TIME -> {
                val threeDay = context.getString(R.string.three_days)
                items.add(0, threeDay)
                val oneWeak = context.getString(R.string.one_week)
                items.add(1, oneWeak)
                val oneMonth = context.getString(R.string.one_month)
                items.add(2, oneMonth)
                val oneForevver = context.getString(R.string.forever)
                items.add(3, oneForevver)
            }
            AlertEnum.CACHE_USAGE_MEDIA_TYPE -> {
                val photos = context.getString(R.string.photos)
                items.add(0, photos)
                val videos = context.getString(R.string.videos)
                items.add(1, videos)
                val files = context.getString(R.string.files)
                items.add(2, files)
            }
            AlertEnum.DELETE_USER_HISTORE -> {
                // The history choices are uppercased, unlike the other layouts' labels.
                val keepHistory = mContext.getString(R.string.keep_history).uppercase()
                items.add(0, keepHistory)
                val deleteHistory = mContext.getString(R.string.delete_history).uppercase()
                items.add(1, deleteHistory)
                val cancel = mContext.getString(R.string.cancel).uppercase()
                items.add(2, cancel)
            }
            AlertEnum.DELETE_MESSAGE -> {
                val deleteForMe = mContext.getString(R.string.delete_for_me)
                items.add(0, deleteForMe)
                val deleteForMeAndForward = mContext.getString(R.string.delete_message_everywhere)
                items.add(1, deleteForMeAndForward)
            }
            else -> {
            }

        }
        return items
    }

    /**
     * Builds one row per retention label and marks the stored period with a check icon.
     */
    fun buildDataStorageView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)


            // The stored value is a period in seconds. With nothing stored, FOREVER's seconds are
            // used, so the forever row is marked.
            val currentPeriod = ZangiEngine.getInstance().preferencesService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.LiveDurationPeriod.FOREVER.seconds)


            // label of the stored period; shared with the click handlers
            val currentString = AtomicReference<String?>("")

            // A stored value matching none of the four periods leaves the label as the empty
            // string, so no row gets the check icon.
            when (currentPeriod) {
                LiveDuration.LiveDurationPeriod.THREE_DAY.seconds -> {
                    currentString.set(resources.getString(R.string.three_days))
                }
                LiveDuration.LiveDurationPeriod.ONE_WEEK.seconds -> {
                    currentString.set(resources.getString(R.string.one_week))
                }
                LiveDuration.LiveDurationPeriod.ONE_MONTH.seconds -> {
                    currentString.set(resources.getString(R.string.one_month))
                }
                LiveDuration.LiveDurationPeriod.FOREVER.seconds -> {
                    currentString.set(resources.getString(R.string.forever))
                }
            }


            // Each row is a RelativeLayout, so the label can sit at the start and the icon at the
            // end of the same 50dp line.
            items.forEach {
                val txt = it
                relativeLayout {
                    itemText = textView {
                        textSize = 18f
                        textColor = resources.getColor(R.color.color_black)
                        maxLines = 1
                        gravity = Gravity.CENTER_VERTICAL
                        text = txt
                        typeface = Typeface.SANS_SERIF
                        // The handler is given the row's text view, its label, the shared current
                        // label and this view.
                        onClick(handler = TextSubmitAndDismissCoroutine(this, txt, currentString, this@CacheDialogView))
                    }.lparams(matchParent, dip(50)) {
                        // API 17 brought start/end margins and alignment rules for right-to-left
                        // layouts. Older versions fall back to left/right.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            marginStart = dip(30)
                        } else {
                            leftMargin = dip(30)
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.ALIGN_PARENT_START)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        }
                    }

                    // The match is by label text. For example, a stored ONE_WEEK value sets the
                    // current label to the one_week string, and only that row adds the icon.
                    if (currentString.get() == txt) {
                        imageView {
                            imageResource = R.drawable.roaming_set
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }.lparams(dip(50), dip(50)) {
                            setEndMargin(dip(20))
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else {
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Adds up the sizes of the media types whose labels are in selectedItems. For example, with
     * images 2000, videos 7000 and files 500 bytes and only photos and files selected, the result
     * is 2500. An empty selection gives 0, and a label that appears twice is counted twice.
     */
    fun getSelectedSize(): Long {
        var size = 0L
        if (data is ConversationSize) {
            val imagesSize = data.getImagesSize()
            val videosSize = data.getVideosSize()
            val filesSize = data.getFilesSize()
            // Reached only when data is a ConversationSize. It then needs selectedItems to be
            // non-null, which holds only after buildCacheTypeView.
            selectedItems!!.forEach {
                val item = it;
                when {
                    // Labels are matched against freshly loaded resource strings, so selectedItems
                    // must hold exactly those strings.
                    item == mContext.getString(R.string.photos) -> {
                        size = size + imagesSize;
                    }
                    item == mContext.getString(R.string.videos) -> {
                        size = size + videosSize;
                    }
                    item == mContext.getString(R.string.files) -> {
                        size = size + filesSize;

                    }

                }
            }
        }
        return size;
    }

    /**
     * Builds the history choices as bold, right-aligned button-like rows, each handing its label
     * to TextSubmitCoroutineB together with the context.
     */
    fun buildHistoryView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            items.forEach {
                val txt = it
                textView {
                    text = txt
                    textColor = context.resources.getColor(R.color.app_main_color)
                    // END keeps the labels on the trailing side in both left-to-right and
                    // right-to-left layouts.
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    typeface = Typeface.DEFAULT_BOLD
                    onClick(handler = TextSubmitCoroutineB(this, txt, this@CacheDialogView, context))
                }.lparams(matchParent, dip(60)) {
                    setEndMargin(dip(25))
                }
            }
        }

    }

    /**
     * Builds one tappable 50dp row per label, each given to TextSubmitCoroutineC with this view.
     */
    fun buildSameContactView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            items.forEach {
                val txt = it
                itemText = textView {
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    maxLines = 1
                    gravity = Gravity.CENTER_VERTICAL
                    text = txt
                    typeface = Typeface.SANS_SERIF
                    onClick(handler = TextSubmitCoroutineC(this, txt, this@CacheDialogView))
                }.lparams(wrapContent, dip(50)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginStart = dip(25)
                    } else {
                        leftMargin = dip(25)
                    }
                }
            }
        }

    }

    /**
     * A fixed delete heading comes first, followed by one tappable row for each delete option.
     */
    fun buildDeleteMessageView(context: Context) {
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // This heading has no click handler, so it never reaches the handlers.
            textView {
                text = context.getString(R.string.delete)
                textColor = context.resources.getColor(R.color.login_registration_disable_button_riple_color)
                gravity = Gravity.CENTER_VERTICAL
                maxLines = 1
                textSize = 16f
            }.lparams(matchParent, dip(60)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    marginStart = dip(25)
                } else {
                    leftMargin = dip(25)
                }

            }
            items.forEach {
                val txt = it
                itemText = textView {
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    maxLines = 1
                    gravity = Gravity.CENTER_VERTICAL
                    text = txt
                    typeface = Typeface.SANS_SERIF
                    // TextSubmitCoroutineA receives the row's text view, its label, this view and
                    // the context.
                    onClick(handler = TextSubmitCoroutineA(this, txt, this@CacheDialogView, context))
                }.lparams(wrapContent, dip(50)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        marginStart = dip(25)
                    } else {
                        leftMargin = dip(25)
                    }

                }
            }
        }

    }

    /**
     * Starts with every media type selected, matching the checked boxes, so the positive button
     * first shows the total of all three sizes.
     */
    fun buildCacheTypeView(context: Context) {
        selectedItems = ArrayList();
        selectedItems?.add(context.getResources().getString(R.string.photos))
        selectedItems?.add(context.getResources().getString(R.string.videos))
        selectedItems?.add(context.getResources().getString(R.string.files))
        contentLayout = context.linearLayout {
            orientation = LinearLayout.VERTICAL
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
            // index links each row to its entry in sizeTexts and is also passed to the check box
            // handler.
            for ((index, txt) in items.withIndex()) {
                relativeLayout {
                    checkBoxView = checkBox {
                        // Every row's box has the same id. That works because RelativeLayout
                        // resolves END_OF against siblings in the same parent, and each row has
                        // its own RelativeLayout.
                        id = R.id.dialog_check_box
                        setChecked(true)
                        // The handler gets the row's label and index, plus this view for access to
                        // selectedItems and the buttons.
                        onClick(handler = CacheSizeButtonCoroutine(txt, index, this@CacheDialogView))
                    }.lparams(wrapContent, dip(50)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            marginStart = dip(30)
                        } else {
                            leftMargin = dip(30)
                        }

                    }
                    itemText = textView {
                        textSize = 16f
                        textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                        maxLines = 1
                        gravity = Gravity.CENTER_VERTICAL
                        text = txt
                        typeface = Typeface.SANS_SERIF
                    }.lparams(wrapContent, dip(50)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            marginStart = dip(33)
                        } else {
                            leftMargin = dip(33)
                        }
                        // the label is placed after the check box, which therefore needs an id
                        val checkBoxId = checkBoxView.id
                        if (checkBoxId == View.NO_ID) {
                            throw AnkoException("Id is not set for $checkBoxView")
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.END_OF, checkBoxId)
                        } else {
                            addRule(RelativeLayout.RIGHT_OF, checkBoxId)
                        }

                    }
                    // Shows the formatted size at the end of the row. Like itemText, valueText
                    // keeps only the last row's view.
                    valueText = textView {
                        textSize = 14f
                        textColor = resources.getColor(R.color.additional_text_color_in_settings_page)
                        maxLines = 1
                        gravity = Gravity.CENTER_VERTICAL
                        // Relies on sizeTexts having an entry for every index of items, which
                        // holds when data is a ConversationSize.
                        text = sizeTexts!![index]
                        typeface = Typeface.SANS_SERIF
                    }.lparams(wrapContent, dip(50)) {
                        // setEndMargin comes from the screens package; the other rows in this file
                        // set their margins inline.
                        setEndMargin(dip(21))
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            addRule(RelativeLayout.ALIGN_PARENT_END)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                        }

                    }
                }
            }
        }

    }

    /**
     * Callback surface for the dialog's users. Every method has an empty default body, so an
     * implementer overrides only the ones it needs.
     */
    interface AlertDelegate {
        /**
         * Takes a position in the row list, which follows the order returned by getList.
         */
        fun onItemSelected(index: Int) {}

        /**
         * Receives a list of labels, matching the strings kept in selectedItems.
         */
        fun onItemsSelected(_strList: List<String>) {}

        fun onTextSelected(_itemStr: String) {}

    }
}
