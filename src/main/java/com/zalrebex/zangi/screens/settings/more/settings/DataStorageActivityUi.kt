/*
 * Builds the data and storage settings screen in code with the Anko DSL for a DataStorageActivity
 * owner. createView hands off to createUi, which builds a vertical column of rows for the autosave
 * switch, the keep-media choice and cache usage. Beside that column, in the same root
 * RelativeLayout, it adds a container that hosts the cache usage fragment. While building, it
 * keeps references to the views the owner later updates or toggles and exposes them through
 * read-only properties. Row clicks call back into the owner through ui.owner, and the cache row
 * switches the screen from the rows to the fragment host by changing visibility.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.os.Build
import android.support.v7.widget.SwitchCompat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.simusamobi.voip.R
import com.simusamobi.voip.R.color
import com.simusamobi.voip.R.dimen
import com.simusamobi.voip.R.drawable
import com.simusamobi.voip.R.string
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.allCaps
import org.jetbrains.anko.appcompat.v7.switchCompat
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk15.coroutines.onCheckedChange
import org.jetbrains.anko.sdk15.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

/**
 * The Context is used only to read the RTL flag; every other resource lookup goes through the
 * views' own resources inside the DSL.
 */
class DataStorageActivityUi(private val context: Context) : AnkoComponent<DataStorageActivity> {
    /**
     * Column holding every settings row, null until createUi runs. The cache row click hides it,
     * and nothing in this class shows it again.
     */
    var rowsContainer: LinearLayout? = null
        private set
    /**
     * The row and switch references are assigned during createUi and are null before it; the
     * private ones are not reachable from outside this class.
     */
    private var autosaveRow: RelativeLayout? = null
    private var autosaveCheckBox: SwitchCompat? = null
    private var keepMediaRow: RelativeLayout? = null
    /**
     * Shows the current keep-media period and is exposed so the owner can rewrite it.
     */
    var keepMediaModeText: TextView? = null
        private set
    /**
     * Host for the cache usage fragment, found again by its id when the fragment is placed into
     * it.
     */
    var cacheFragmentContainer: RelativeLayout? = null
        private set
    private var cacheRow: RelativeLayout? = null
    /**
     * Exposed together with cacheProgress so the pair can be swapped once a size is known; this
     * class only sets their starting visibility.
     */
    var cacheSizeText: TextView? = null
        private set
    var cacheProgress: ProgressBar? = null
        private set

    /**
     * Anko entry point; it delegates so that callers that need the concrete RelativeLayout root
     * can call createUi directly.
     */
    override fun createView(ui: AnkoContext<DataStorageActivity>): View {
        return createUi(ui)
    }

    /**
     * Must run before any of the public view properties are read, because they are assigned only
     * here. Calling it again builds a new tree and points every property at the new views.
     */
    fun createUi(ui: AnkoContext<DataStorageActivity>): RelativeLayout {
        // Read from a boolean resource, not from the view's layout direction, and used to mirror
        // the absolute padding of the two info texts.
        val isRTL = context.resources.getBoolean(R.bool.is_rtl)
        val rootLayout = with(ui, {
            return@with relativeLayout {
                lparams(width = matchParent, height = wrapContent)

                // Vertical order here is the on-screen order of the rows and their explanatory
                // texts.
                rowsContainer = linearLayout {
                    orientation = LinearLayout.VERTICAL


                    relativeLayout {
                        id = R.id.autosave_container
                        // The same left, top and right dimensions are repeated on each row so that
                        // they line up. This row alone uses the row-bottom margin at the bottom.
                        setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_left_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_row_top_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_right_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_row_bottom_margin))
                        backgroundResource = drawable.list_item_or_button_click_riple_hover

                        textView {
                            text = resources.getString(string.autosave_to_gallery)
                            textColor = resources.getColor(color.color_black_text_color)
                            textSize = 16f
                            // Relative padding puts the 50dp gap on the end side, which is the
                            // switch's side in either direction, so that a long label does not run
                            // under the switch. Otherwise it falls back to right padding.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                setPaddingRelative(0, 0, ViewUtils.dpToPx(50), 0)
                            } else {
                                setPadding(0, 0, ViewUtils.dpToPx(50), 0)
                            }
                        }

                        autosaveCheckBox = switchCompat {
                            id = R.id.autosave_check_box
                            // Initial state comes from the stored preference and defaults to on
                            // when nothing was saved. The key must match, character for character,
                            // wherever this setting is written.
                            isChecked = ZangiEngine.getInstance().preferencesService.getBoolean("AUSTOSAVE_SETTINGS", true)
                            // isChecked is set before the listener is attached, so loading the
                            // stored value does not trigger AutoSaveToggleCoroutine.
                            onCheckedChange(handler = AutoSaveToggleCoroutine())
                        }.lparams {
                            // End alignment follows layout direction on newer platforms; older
                            // ones only support right alignment.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            addRule(RelativeLayout.CENTER_VERTICAL)
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }.apply {
                        // The cast only changes the static type so the reference can be stored;
                        // apply returns the same view to the DSL.
                        autosaveRow = this as RelativeLayout?
                    }

                    relativeLayout {
                        id = R.id.keep_media_container
                        setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_left_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_row_top_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_right_margin_for_text),
                                resources.getDimensionPixelOffset(dimen.settings_pages_row_top_margin))
                        backgroundResource = drawable.list_item_or_button_click_riple_hover
                        // The row does not show the choice itself; the owner activity opens it.
                        onClick {
                            ui.owner.keepMediaDialog()
                        }

                        textView {
                            id = R.id.keep_media
                            text = resources.getString(string.keep_media)
                            textColor = resources.getColor(color.primary_text_color_in_settings_page)
                            textSize = 16.0f
                            allCaps = true
                        }.lparams {
                            // Aligning to both edges of the mode text gives the label the same
                            // vertical span. RelativeLayout resolves the id at layout time, so it
                            // can refer to the sibling declared after it.
                            addRule(RelativeLayout.ALIGN_BOTTOM, R.id.keep_media_current_mode)
                            addRule(RelativeLayout.ALIGN_TOP, R.id.keep_media_current_mode)
                        }

                        textView {
                            id = R.id.keep_media_current_mode
                            val preferences = ZangiEngine.getInstance().preferencesService
                            // The period is stored in seconds, and a missing value counts as
                            // FOREVER.
                            val liveDuration = preferences.getLong("LIVE_DURATION_SETTINGS", LiveDuration.LiveDurationPeriod.FOREVER.seconds)

                            // Exact match against each period's seconds: for example, a value
                            // equal to ONE_WEEK.seconds shows the one-week string. A value
                            // matching none of the four periods leaves the text unset.
                            if (liveDuration == LiveDuration.LiveDurationPeriod.THREE_DAY.seconds) {
                                text = resources.getString(string.three_days)
                            } else if (liveDuration == LiveDuration.LiveDurationPeriod.ONE_WEEK.seconds) {
                                text = resources.getString(string.one_week)
                            } else if (liveDuration == LiveDuration.LiveDurationPeriod.ONE_MONTH.seconds) {
                                text = resources.getString(string.one_month)
                            } else if (liveDuration == LiveDuration.LiveDurationPeriod.FOREVER.seconds) {
                                text = resources.getString(string.forever)
                            }

                            textColor = resources.getColor(color.app_main_color)
                            textSize = 16.0f
                        }.lparams {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                            // Text inside the view is pushed to the end edge, next to the parent's
                            // end.
                            gravity = Gravity.END
                        }.apply {
                            keepMediaModeText = this as TextView?
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }.apply {
                        keepMediaRow = this as RelativeLayout?
                    }

                    textView {
                        // setWidth fixes the width in pixels to that dimension.
                        setWidth(resources.getDimensionPixelOffset(dimen.padding))

                        // setPadding takes absolute left, top, right and bottom values. The RTL
                        // branch swaps the left and right values, and its top and bottom values
                        // are also swapped compared with the other branch.
                        if (isRTL) {
                            setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_long_text_right_margin_style_6),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_row_bottom_margin),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(dimen.alert_dialog_style_6_text_top_margin))
                        } else {
                            setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_left_margin),
                                    resources.getDimensionPixelOffset(dimen.alert_dialog_style_6_text_top_margin),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_long_text_right_margin_style_6),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_row_bottom_margin))
                        }
                        // The page background colour sets this text apart from the clickable rows
                        // above and below it.
                        backgroundColor = resources.getColor(color.settings_page_bg_color)
                        text = resources.getString(string.data_delete_from_storage_info)
                        textSize = 14f
                    }

                    ///////CACHE///////

                    relativeLayout {
                        id = R.id.cache_container
                        setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_left_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_row_top_margin),
                                resources.getDimensionPixelOffset(dimen.settings_pages_right_margin_for_text),
                                resources.getDimensionPixelOffset(dimen.settings_pages_row_top_margin))
                        backgroundResource = drawable.list_item_or_button_click_riple_hover
                        onClick {
                            // Shows the fragment host and hides the rows, then asks the owner to
                            // put its cacheFragment into that host by id. The !! throws a
                            // NullPointerException if the owner's cacheFragment is still null when
                            // the row is tapped.
                            cacheFragmentContainer!!.visibility = View.VISIBLE
                            rowsContainer!!.visibility = View.GONE
                            ui.owner.replaceFragment(R.id.container_cache_usage_fragment, ui.owner.cacheFragment!!)
                        }

                        textView {
                            id = R.id.cache
                            text = resources.getString(string.cache_usage)
                            textColor = resources.getColor(color.color_black_text_color)
                            textSize = 16.0f
                            allCaps = true
                        }

                        // The size label and the progress bar below share the same end-aligned
                        // slot, matched to the top and bottom of the cache label.
                        textView {
                            id = R.id.cache_size
                            textColor = resources.getColor(color.app_main_color)
                            textSize = 16.0f
                            // Starts hidden so that only the spinner occupies the shared slot at
                            // first.
                            visibility = View.GONE
                        }.lparams {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                            addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cache)
                            addRule(RelativeLayout.ALIGN_TOP, R.id.cache)

                            gravity = Gravity.END
                        }.apply {
                            cacheSizeText = this as TextView?
                        }

                        progressBar {
                            id = R.id.cache_progress
                            // Visible from the start, so the row shows progress rather than a size
                            // until cacheSizeText and cacheProgress are swapped through their
                            // exposed references.
                            visibility = View.VISIBLE
                        }.lparams {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                            addRule(RelativeLayout.ALIGN_BOTTOM, R.id.cache)
                            addRule(RelativeLayout.ALIGN_TOP, R.id.cache)
                            gravity = Gravity.END
                        }.apply {
                            cacheProgress = this as ProgressBar?
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                    }.apply {
                        cacheRow = this as RelativeLayout?
                    }

                    // Explanation under the cache row, using the same mirrored padding as the
                    // keep-media note and a secondary text colour.
                    textView {
                        if (isRTL) {
                            setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_long_text_right_margin_style_6),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_row_bottom_margin),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_left_margin), resources.getDimensionPixelOffset(dimen.alert_dialog_style_6_text_top_margin))
                        } else {
                            setPadding(resources.getDimensionPixelOffset(dimen.settings_pages_left_margin),
                                    resources.getDimensionPixelOffset(dimen.alert_dialog_style_6_text_top_margin),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_long_text_right_margin_style_6),
                                    resources.getDimensionPixelOffset(dimen.settings_pages_row_bottom_margin))
                        }
                        backgroundColor = resources.getColor(color.settings_page_bg_color)
                        text = resources.getString(string.detailed_information_about_cache)
                        textColor = resources.getColor(color.additional_text_color_in_settings_page)
                    }
                }.lparams {
                    // Fills the root so the rows use the whole screen while the fragment host
                    // holds no views.
                    width = matchParent
                    height = matchParent
                }

                // Added after the rows, so the RelativeLayout draws it above them where they
                // overlap. Both fill the parent, and it starts visible, but it holds nothing until
                // a fragment is placed in it.
                cacheFragmentContainer = relativeLayout {
                    id = R.id.container_cache_usage_fragment
                    visibility = View.VISIBLE
                }.lparams {
                    width = matchParent
                    height = matchParent
                }
            }
        })

        // The root is returned only after every property above has been assigned by the DSL
        // blocks.
        return rootLayout
    }
}
