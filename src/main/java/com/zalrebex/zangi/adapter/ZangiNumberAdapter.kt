/*
 * Shows a list of phone numbers as rows built in code, each with a checkbox, the number in E.164
 * form, its label and a badge for numbers flagged as Zangi. checkedMap starts with every number
 * mapped to true. Unticking a row removes its number and ticking it adds it back, so the map holds
 * only the ticked numbers. onCreateViewHolder builds each row through createItemLayout, which tags
 * the views with the fixed ids in NumberViewHolder, and bindItem finds them again by those ids and
 * fills them for one position. A row whose number does not format keeps its checkbox and label
 * hidden.
 */
package com.zalrebex.zangi.adapter

import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.services.impl.ServiceHub
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.utils.CountryCodes
import com.simusamobi.voip.R
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ZangiNumberAdapter(numbers: ArrayList<ZangiNumber>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Null when the constructor receives null; the setter is private, so the list is only set at
     * construction.
     */
    var numbers: ArrayList<ZangiNumber>? = ArrayList()
        private set
    /**
     * Holds only numbers whose checkbox is ticked, each mapped to true; numbers that compare equal
     * share one entry, so they tick and untick together.
     */
    val checkedMap: HashMap<ZangiNumber, Boolean> = HashMap()
    /**
     * These four fields point at the views of the most recently built row only, since
     * createItemLayout reassigns them for every row; bindItem looks views up in each holder
     * instead.
     */
    private var checkBox: CheckBox? = null
    private var numberText: TextView? = null
    private var labelText: TextView? = null
    private var zangiLabel: TextView? = null

    init {
        this.numbers = numbers

        // With a null list the loop runs over an empty one, so checkedMap stays empty and
        // getItemCount returns 0.
        val list: java.util.ArrayList<ZangiNumber> = this.numbers ?: ArrayList<ZangiNumber>()
        for (item in list) {
            checkedMap.put(item, true)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder comes from createHolder, so the cast to NumberViewHolder holds.
        bindItem(holder as NumberViewHolder, position)
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(group, viewType)
    }

    /**
     * Looks views up by id inside the given holder, so each row's own views are filled. Example: a
     * number that formats to a non-null line shows its checkbox and label, and the badge too when
     * isZangi is true.
     */
    fun bindItem(holder: NumberViewHolder, position: Int) {
        val checkBox: CheckBox? = holder.itemView.findViewById(NumberViewHolder.checkboxId)
        val numberText: TextView? = holder.itemView.findViewById(NumberViewHolder.contactNumberId)
        val labelText: TextView? = holder.itemView.findViewById(NumberViewHolder.contactNumberTypeId)
        val zangiLabel: TextView? = holder.itemView.findViewById(NumberViewHolder.iconId)
        val number = numbers?.get(position)
        // The calling code is derived from the number itself, and toE164 then formats the number
        // with it; when it returns null, the row keeps checkbox, label and badge hidden.
        val countryCode = CountryCodes.getInstance().getCountryCallingCode(number?.getNumber())
        val line = PhoneNumbers.toE164(number?.getNumber(), countryCode)
        numberText?.setText(line)
        // Views are hidden on each bind because holders are reused; the branch below shows them
        // again only when they apply.
        checkBox?.setVisibility(View.GONE)
        zangiLabel?.setVisibility(View.GONE)

        // Stores the formatted line as the full number only when none is set, so an existing full
        // number is kept.
        if (numbers?.get(position)?.getFullNumber() == null) {
            numbers?.get(position)?.setFullNumber(line)
        }
        if (line != null) {
            if (number != null && number.isZangi()) {
                zangiLabel?.setVisibility(View.VISIBLE)
            }
            labelText?.setText(number?.getLabel())
            checkBox?.setVisibility(View.VISIBLE)
        }

        // Setting a new listener replaces the one from the row's previous binding, so the captured
        // position is the one from this bind. Example: unticking row 2 removes numbers[2] from
        // checkedMap, and ticking it again puts it back as true.
        checkBox?.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                checkedMap.put(numbers!![position], isChecked)
            } else {
                (checkedMap as MutableMap<ZangiNumber?, Boolean>).remove(numbers?.get(position))
            }
        }
    }

    override fun getItemCount(): Int {
        return numbers?.size ?: 0
    }

    /**
     * Parent and view type are not used; every row gets the same layout.
     */
    fun createHolder(parent: ViewGroup, viewType: Int): NumberViewHolder {
        val layout = createItemLayout()
        return NumberViewHolder(layout)
    }

    /**
     * Builds the row tree: the container holds the checkbox on the left and, to its right, a
     * vertical column with the number above a line holding the label and the badge. All views use
     * the application context from ServiceHub. Paddings and the badge margin are raw pixels; only
     * the column's 30 dp margin is converted.
     */
    private fun createItemLayout(): RelativeLayout {
        val relativeLayout = RelativeLayout(ServiceHub.appContext)
        relativeLayout.setId(NumberViewHolder.containerId)
        relativeLayout.setLayoutParams(RelativeLayout.LayoutParams(matchParent, wrapContent))
        val padding = 5
        relativeLayout.setPadding(padding, padding, padding, padding)

        checkBox = CheckBox(ServiceHub.appContext)
        checkBox!!.setId(NumberViewHolder.checkboxId)
        val checkboxLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        checkboxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        checkboxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        checkBox!!.setLayoutParams(checkboxLayoutParams)
        // New rows start ticked, matching init, where every number begins in checkedMap.
        checkBox!!.setChecked(true)
        checkBox!!.setClickable(true)
        checkBox!!.setFocusable(false)
        checkBox!!.setFocusableInTouchMode(false)
        // tintCheckBox reads the checkBox field, so it must run after the field is assigned above.
        tintCheckBox()
        relativeLayout.addView(checkBox)

        val labelLayout = LinearLayout(ServiceHub.appContext)
        val labelLayoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        labelLayoutParams.addRule(RelativeLayout.RIGHT_OF, checkBox!!.getId())
        labelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        labelLayoutParams.leftMargin = ViewUtils.dpToPixels(30)
        labelLayout.setLayoutParams(labelLayoutParams)
        labelLayout.setOrientation(LinearLayout.VERTICAL)

        numberText = TextView(ServiceHub.appContext)
        numberText!!.setId(NumberViewHolder.contactNumberId)
        val numberLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        numberText!!.setLayoutParams(numberLayoutParams)
        numberText!!.textColor = ServiceHub.appContext!!.getResources().getColor(R.color.primary_text_color_in_settings_page)
        numberText!!.setTextSize(20f)
        numberText!!.setPadding(padding, padding, padding, padding)
        labelLayout.addView(numberText)

        val contactTypeLayout = RelativeLayout(ServiceHub.appContext)
        contactTypeLayout.setLayoutParams(RelativeLayout.LayoutParams(wrapContent, wrapContent))

        labelText = TextView(ServiceHub.appContext)
        labelText!!.setId(NumberViewHolder.contactNumberTypeId)
        val numberTypeLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        labelText!!.setLayoutParams(numberTypeLayoutParams)
        labelText!!.textColor = ServiceHub.appContext!!.getResources().getColor(R.color.primary_text_color_in_settings_page)
        labelText!!.setTextSize(16f)
        labelText!!.setPadding(padding, padding, padding, padding)
        contactTypeLayout.addView(labelText)

        zangiLabel = TextView(ServiceHub.appContext)
        zangiLabel!!.setId(NumberViewHolder.iconId)
        val zangiLabelLayoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        zangiLabelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        // Resolves against labelText, a sibling in contactTypeLayout, so the badge sits right of
        // the label.
        zangiLabelLayoutParams.addRule(RelativeLayout.RIGHT_OF, NumberViewHolder.contactNumberTypeId)
        zangiLabelLayoutParams.leftMargin = 20
        zangiLabel!!.setLayoutParams(zangiLabelLayoutParams)
        zangiLabel!!.setPadding(15, padding, padding, padding)
        zangiLabel!!.backgroundDrawable = ServiceHub.appContext!!.getResources().getDrawable(R.drawable.app_lable_border_bg)
        zangiLabel!!.setText(ServiceHub.appContext!!.getResources().getString(R.string.titel_zangi_lowCase))
        zangiLabel!!.textColor = ServiceHub.appContext!!.getResources().getColor(R.color.app_lable_text_color)
        zangiLabel!!.setTextSize(14f)
        zangiLabel!!.setVisibility(View.GONE)
        // The literal set here replaces the string resource set a few lines above, so the badge
        // shows this literal.
        zangiLabel!!.setText("zangi")
        contactTypeLayout.addView(zangiLabel)

        labelLayout.addView(contactTypeLayout)
        relativeLayout.addView(labelLayout)

        return relativeLayout
    }

    fun tintCheckBox() {
        // ColorStateList picks the first state set that matches; the empty set matches every
        // state, so it must stay last. Both entries use the main color, so the box has the same
        // tint whether ticked or not.
        val states = arrayOf(
                intArrayOf(android.R.attr.state_checked),
                intArrayOf()
        )

        val colors = intArrayOf(
                ContextCompat.getColor(ServiceHub.appContext!!, R.color.app_main_color), // Checked color
                ContextCompat.getColor(ServiceHub.appContext!!, R.color.app_main_color) // Unchecked color
        )

        CompoundButtonCompat.setButtonTintList(checkBox!!, ColorStateList(states, colors))
    }

    /**
     * Keeps references to a row's views found by fixed ids; containerId is the id of itemView
     * itself, and findViewById also matches the view it is called on.
     */
    class NumberViewHolder : RecyclerView.ViewHolder {

        companion object {
            val checkboxId: Int
                get() = CHECKBOX_ID

            val contactNumberId: Int
                get() = CONTACT_NUMBER_ID

            val contactNumberTypeId: Int
                get() = CONTACT_NUMBER_TYPE_ID

            val iconId: Int
                get() = ICON_ID

            val containerId: Int
                get() = CONTAINER_ID

            /**
             * These ids need only be distinct within one row, since every lookup runs inside a
             * row's itemView; createItemLayout sets them and bindItem relies on them.
             */
            private val CHECKBOX_ID = 1
            private val CONTACT_NUMBER_ID = 2
            private val CONTACT_NUMBER_TYPE_ID = 3
            private val ICON_ID = 4
            private val CONTAINER_ID = 5
        }

        private var checkBox: CheckBox

        private var contactNumberView: TextView
        private var contactNumberTypeView: TextView
        private var iconView: TextView
        private var containerLayout: RelativeLayout

        constructor(itemView: View) : super(itemView) {
            checkBox = itemView.findViewById(checkboxId)
            iconView = itemView.findViewById(iconId)
            contactNumberTypeView = itemView.findViewById(contactNumberTypeId)
            contactNumberView = itemView.findViewById(contactNumberId)
            containerLayout = itemView.findViewById(containerId)
        }
    }
}
