/*
 * Builds an alert dialog in code that shows a phone number, its country with a flag, and
 * per-minute call-out and call-back prices. The init block builds the view tree, wires the two
 * rows to calls, then calls loadRates, which runs a RatesLoadTask on the application's task
 * executor. The task fetches prices from ZangiHttpService off the main thread and returns them
 * through RatesView.onRatesLoaded, which hides the loading overlay and fills the texts. The
 * call-back row goes through callOut, which checks the block list and hands progress display to
 * the owning BaseScreenFragment. A pending load is cancelled when the dialog leaves the window.
 */
package com.zalrebex.zangi.screens.settings

import android.app.Activity
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.calls.CallHelper
import com.zalrebex.zangi.core.model.country.CountryCodeResolver
import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.ZangiHttpService
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.DimenUtils
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension
import com.simusamobi.voip.R

import java.io.IOException
import java.util.Locale

/**
 * Implements RatesView so the nested RatesLoadTask can report back through that interface alone,
 * and passes theme straight to AlertDialog.
 */
class CallOutRatesDialog(private val activity: Activity,
                         private val baseScreen: BaseScreenFragment,
                         private val number: String,
                         theme: Int) : AlertDialog(activity, theme), RatesView {

    /**
     * Root RelativeLayout holding every row; it is also passed to baseScreen while a call-back is
     * in progress.
     */
    private var rootView: View? = null
    private var numberText: TextView? = null
    private var flagImage: ImageView? = null
    private var countryNameAndCode: TextView? = null
    private var callOutPriceText: TextView? = null
    private var callBackPriceText: TextView? = null
    private var rateProgressLayout: RelativeLayout? = null
    private var ratesProgressBar: ProgressBar? = null
    private var loadingOverlay: FrameLayout? = null

    /**
     * nextId increments before returning, so the first id handed out is 2; ids only need to be
     * distinct among siblings in this dialog.
     */
    private var idCounter = 1

    /**
     * Holds only the most recent load, which onDetachedFromWindow cancels.
     */
    private var loadTask: RatesLoadTask? = null

    init {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setTitle(activity.getString(R.string.rates_title))
        setMessage(activity.getString(R.string.reates_contacts_page))
        // The listener does nothing, but AlertDialog buttons dismiss the dialog after the click
        // anyway.
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel).uppercase(), DialogInterface.OnClickListener { dialog, which -> })

        rootView = RelativeLayout(activity)

        (rootView as RelativeLayout).layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)

        // Dimension resource in pixels, truncated to Int and reused as the side margins of the
        // header and the left margin of both row icons.
        val padding = activity.resources.getDimension(R.dimen.alert_dialog_padding).toInt()

        // Header block: the number on top and a flag plus country line placed below it through a
        // BELOW rule.
        var layout = RelativeLayout(activity)
        layout.id = nextId()
        var layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(padding, 0, padding, 0)
        layout.layoutParams = layoutParams
        // 90 is in dp and converted with ViewUtils.toPx before use as a minimum height.
        layout.minimumHeight = ViewUtils.toPx(90)
        layout.gravity = Gravity.CENTER

        numberText = TextView(activity)
        numberText!!.id = nextId()
        numberText!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        numberText!!.setTextColor(activity.resources.getColor(R.color.color_black))
        numberText!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30f)
        layout.addView(numberText)

        val uniteCodeLayout = LinearLayout(activity)
        uniteCodeLayout.id = nextId()
        layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        // RelativeLayout BELOW rules resolve by id, which is why numberText got an id from nextId
        // first.
        layoutParams.addRule(RelativeLayout.BELOW, numberText!!.id)
        uniteCodeLayout.layoutParams = layoutParams
        uniteCodeLayout.gravity = Gravity.CENTER_VERTICAL

        flagImage = ImageView(activity)
        uniteCodeLayout.addView(flagImage)

        flagImage!!.layoutParams = LinearLayout.LayoutParams(ViewUtils.toPx(18), ViewUtils.toPx(18))


        countryNameAndCode = TextView(activity)
        uniteCodeLayout.addView(countryNameAndCode)
        // addView gives the child default LinearLayout.LayoutParams, so this cast and the margin
        // change only work after the addView above.
        var countryNameAndCodeLayoutParams = countryNameAndCode!!.layoutParams as LinearLayout.LayoutParams
        countryNameAndCodeLayoutParams.setMargins(ViewUtils.toPx(16), 0, 0, 0)
        countryNameAndCode!!.setTextColor(activity.resources.getColor(R.color.color_black_sub_text_color))
        countryNameAndCode!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        layout.addView(uniteCodeLayout)
        (rootView as RelativeLayout).addView(layout)

        // Call-out row, stacked under the header through the BELOW rule on layout.id.
        val callOutLayout = LinearLayout(activity)
        callOutLayout.id = nextId()
        (rootView as RelativeLayout).addView(callOutLayout)

        layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.BELOW, layout.id)
        callOutLayout.layoutParams = layoutParams
        // Ripple background gives the row click feedback, since the whole row is the click target.
        callOutLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        callOutLayout.gravity = Gravity.CENTER_VERTICAL
        callOutLayout.minimumHeight = activity.resources.getDimension(R.dimen.list_item_hight).toInt()
        callOutLayout.orientation = LinearLayout.HORIZONTAL

        val callOutIcon = ImageView(activity)
        callOutLayout.addView(callOutIcon)
        val imageLayoutParams = LinearLayout.LayoutParams(ViewUtils.toPx(45), ViewUtils.toPx(45))
        imageLayoutParams.setMargins(padding, 0, activity.resources.getDimension(R.dimen.padding).toInt(), 0)
        callOutIcon.layoutParams = imageLayoutParams

        callOutIcon.scaleType = ImageView.ScaleType.CENTER
        callOutIcon.setImageResource(R.drawable.ic_zangiout)

        val linearLayout = LinearLayout(activity)
        callOutLayout.addView(linearLayout)
        linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearLayout.orientation = LinearLayout.VERTICAL

        callOutPriceText = TextView(activity)
        linearLayout.addView(callOutPriceText)
        val callOutPriceTextLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callOutPriceTextLayoutParams.gravity = Gravity.CENTER
        callOutPriceText!!.layoutParams = callOutPriceTextLayoutParams
        callOutPriceText!!.gravity = Gravity.CENTER
        callOutPriceText!!.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
        callOutPriceText!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        val callOutLabel = TextView(activity)
        linearLayout.addView(callOutLabel)
        callOutLabel.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        callOutLabel.setTextColor(activity.resources.getColor(R.color.def_text_color))
        callOutLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        callOutLabel.text = activity.resources.getString(R.string.call_out)

        // Call-back row, stacked under the call-out row; if the call-out row is GONE,
        // RelativeLayout resolves the rule against the missing view's position.
        val callBackLayout = LinearLayout(activity)
        callBackLayout.id = nextId()
        (rootView as RelativeLayout).addView(callBackLayout)

        layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.BELOW, callOutLayout.id)
        callBackLayout.layoutParams = layoutParams
        callBackLayout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        callBackLayout.gravity = Gravity.CENTER_VERTICAL
        callBackLayout.minimumHeight = activity.resources.getDimension(R.dimen.list_item_hight).toInt()
        callBackLayout.orientation = LinearLayout.HORIZONTAL

        val callBackIcon = ImageView(activity)
        callBackLayout.addView(callBackIcon)
        val callBackImageLayoutParams = LinearLayout.LayoutParams(ViewUtils.toPx(45), ViewUtils.toPx(45))
        callBackImageLayoutParams.setMargins(padding, 0, activity.resources.getDimension(R.dimen.padding).toInt(), 0)
        callBackIcon.layoutParams = callBackImageLayoutParams
        callBackIcon.scaleType = ImageView.ScaleType.CENTER
        callBackIcon.setImageResource(R.drawable.ic_callback)

        val callBackLinearLayout = LinearLayout(activity)
        callBackLayout.addView(callBackLinearLayout)
        callBackLinearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callBackLinearLayout.orientation = LinearLayout.VERTICAL

        callBackPriceText = TextView(activity)
        callBackLinearLayout.addView(callBackPriceText!!)
        val callBackPriceTextLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        callBackPriceTextLayoutParams.gravity = Gravity.CENTER
        callBackPriceText!!.layoutParams = callBackPriceTextLayoutParams
        callBackPriceText!!.gravity = Gravity.CENTER
        callBackPriceText!!.setTextColor(activity.resources.getColor(R.color.color_black_text_color))
        callBackPriceText!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)

        val callBackLabel = TextView(activity)
        callBackLinearLayout.addView(callBackLabel)
        callBackLabel.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        callBackLabel.setTextColor(activity.resources.getColor(R.color.def_text_color))
        callBackLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        callBackLabel.text = activity.resources.getString(R.string.call_back)

        // Holds the horizontal call-back progress bar; hidden until callOut hands it to
        // baseScreen.startCallBackProgress, and hidden again by hideProgress.
        rateProgressLayout = RelativeLayout(activity)
        (rootView as RelativeLayout).addView(rateProgressLayout)

        layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.addRule(RelativeLayout.BELOW, callBackLayout.id)
        rateProgressLayout!!.layoutParams = layoutParams

        rateProgressLayout!!.visibility = View.GONE

        // Horizontal style with max 100, so progress set by the fragment reads as a percentage; it
        // is reset to 0 below.
        ratesProgressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        rateProgressLayout!!.addView(ratesProgressBar)

        val ratesProgressBarLayoutParams = RelativeLayout.LayoutParams(ViewUtils.toPx(200), ViewUtils.toPx(7))
        ratesProgressBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        ratesProgressBar!!.layoutParams = ratesProgressBarLayoutParams
        ratesProgressBar!!.max = 100

        // Centered spinner shown while rates load: loadRates makes it visible and onRatesLoaded
        // hides it on both success and failure.
        loadingOverlay = FrameLayout(activity)
        (rootView as RelativeLayout).addView(loadingOverlay)

        val masterLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        masterLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        loadingOverlay!!.layoutParams = masterLayoutParams
        loadingOverlay!!.visibility = View.GONE

        val progressBar = ProgressBar(activity)
        loadingOverlay!!.addView(progressBar)

        val progressBarLayoutParams = FrameLayout.LayoutParams(ViewUtils.toPx(50), ViewUtils.toPx(50))
        progressBarLayoutParams.gravity = Gravity.CENTER
        progressBar.layoutParams = progressBarLayoutParams

        // Set only once the whole tree is built, so the dialog shows the finished layout.
        setView(rootView)

        ratesProgressBar!!.progress = 0

        numberText!!.text = number

        // Constants flags decide which rows exist for the user; a hidden row gets no click
        // listener.
        if (Constants.callBackEnabled) {
            callBackLayout.visibility = View.VISIBLE
            // This row goes through callOut, which does the block check and the call-back request.
            callBackLayout.setOnClickListener {
                callOut(number)
            }
        } else {
            callBackLayout.visibility = View.GONE
        }

        if (Constants.callOutEnabled) {
            callOutLayout.visibility = View.VISIBLE
            callOutLayout.setOnClickListener {
                CallHelper.callContact(activity, number)
            }
        } else {
            callOutLayout.visibility = View.GONE
        }

        // The number is passed to the server without its leading plus, converted with the zip code
        // from PhoneNumbers.
        loadRates(PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), false))
    }

    // Sequential view ids, needed for the RelativeLayout BELOW rules
    private fun nextId(): Int {
        // Increments before returning, so successive calls give 2, 3, 4 and so on.
        idCounter++
        return idCounter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The width comes from Constants.ALERT_DIALOG_WIDTH; it is set after super.onCreate, once
        // the dialog window is set up.
        window.setLayout(Constants.ALERT_DIALOG_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT)

    }

    override fun onDetachedFromWindow() {
        // cancel(false) does not interrupt a request already running, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so onRatesLoaded is not called on a detached
        // dialog.
        if (loadTask != null && !loadTask!!.isCancelled) {
            loadTask!!.cancel(false)
        }
        super.onDetachedFromWindow()
    }

    override fun onRatesLoaded(result: ServiceResult<CallBackCallOutPriceName>?) {

        // Hidden before the checks so that neither the failure path nor the success path leaves
        // the spinner running.
        loadingOverlay!!.visibility = View.GONE
        // A null result (fetchRates returns null when an IOException is thrown) or a missing body
        // shows a toast and leaves the flag, country and price texts empty.
        if (result == null || result.body == null || activity.resources == null) {
            BaseScreenFragment.showCustomToastRes(activity, R.string.not_connected_server_error)
            return
        }

        // The flag is looked up from the server's country name, not from the dialed number.
        val flag = CountryCodeResolver.getInstance().resolveCountry(result.body!!.countryName)

        flagImage!!.setImageBitmap(DimenUtils.createFlagBitmap(flag))

        // An empty phone code leaves the country line blank, although the flag is still set.
        if (result!!.body!!.phoneCode.isNotEmpty()) {

            val textToShow: String

            // In RTL layouts the order is reversed: the formatted code, then "+", three spaces and
            // the name. In LTR layouts it is the name, three spaces, "+" and the formatted code.
            textToShow = if (countryNameAndCode!!.context.resources.getBoolean(R.bool.is_rtl)) {
                DimenUtils.formatPhoneCode(result!!.body!!.phoneCode) + "+" + "   " + result!!.body!!.countryName
            } else {
                result!!.body!!.countryName + "   +" + DimenUtils.formatPhoneCode(result!!.body!!.phoneCode)
            }
            countryNameAndCode!!.text = textToShow
        }

        val locale = Locale.getDefault()

        // The price is rounded to 3 places, then printed with %.3f, which always shows three
        // decimals in the default locale: 0.05 shows as "0.050", or as "0,050" in a comma-decimal
        // locale.
        val callOutPrice = String.format(locale, "%.3f", DimenUtils.roundTo(result.body!!.outCall.price, 3))

        val callBackPrice = String.format(locale, "%.3f", DimenUtils.roundTo(result.body!!.callBack.price, 3))

        // Each price line is built as price, a space, the currency code and the value_minute
        // string appended with no separator.
        callOutPriceText!!.text = callOutPrice + " " + result.body!!.currencyCode + activity.resources.getString(R.string.value_minute)
        callBackPriceText!!.text = callBackPrice + " " + result.body!!.currencyCode + activity.resources.getString(R.string.value_minute)
    }

    /**
     * A number found by the block service opens the block dialog instead of placing a call.
     * Otherwise the fragment shows the progress bar in rootView and makes the call-back request.
     */
    fun callOut(numberToCall: String?) {
        val engine = NotificationEngine.getInstance()
        val contact = engine!!.blockNumberService.getBlockedNumber(numberToCall)
        if (contact == null) {
            baseScreen!!.startCallBackProgress(rateProgressLayout, rootView, ratesProgressBar)
            // A false return from makeCallBack means no call-back was started, so the progress row
            // is hidden again.
            if (!baseScreen.makeCallBack(numberToCall, rateProgressLayout, rootView)) {
                hideProgress()
            }
        } else {
            CallHelper.showBlockContactDialog(activity, numberToCall, null)
        }
    }

    private fun hideProgress() {
        rateProgressLayout!!.visibility = View.GONE
    }

    /**
     * Shows the overlay and replaces loadTask before executing it, so onDetachedFromWindow always
     * cancels the newest task. The single argument becomes numberToCharge[0] in fetchRates.
     */
    private fun loadRates(numberToCharge: String) {
        loadingOverlay!!.visibility = View.VISIBLE
        loadTask = RatesLoadTask(this)
        loadTask!!.executeOnExecutor(ZangiApplication.getMainTaskExecutor(), numberToCharge)


    }

    /**
     * A nested class rather than an inner one, so it reaches the dialog only through the RatesView
     * it is given.
     */
    class RatesLoadTask(private val viewUpdate: RatesView) : AsyncTask<String, Void, ServiceResult<CallBackCallOutPriceName>?>() {

        override fun doInBackground(vararg numberToCharge: String): ServiceResult<CallBackCallOutPriceName>? {
            return fetchRates(*numberToCharge)
        }

        /**
         * Runs on the main thread after doInBackground, which makes it the place where views may
         * be touched.
         */
        override fun onPostExecute(result: ServiceResult<CallBackCallOutPriceName>?) {
            deliverResult(result)

        }

        /**
         * Only the first argument is used. An IOException is logged and turns into a null result;
         * other exceptions are not caught here.
         */
        protected fun fetchRates(vararg numberToCharge: String): ServiceResult<CallBackCallOutPriceName>? {
            var result: ServiceResult<CallBackCallOutPriceName>? = null
            try {
                result = ZangiHttpService.getInstance().getCallPrice(numberToCharge[0], false)
            } catch (e: IOException) {
                ThrowableExtension.printStackTrace(e)
            }
            return result
        }

        /**
         * AsyncTask's own onPostExecute is called first, then the view receives the result, which
         * may be null.
         */
        protected fun deliverResult(result: ServiceResult<CallBackCallOutPriceName>?) {
            super.onPostExecute(result)
            viewUpdate.onRatesLoaded(result)
        }

    }

}
