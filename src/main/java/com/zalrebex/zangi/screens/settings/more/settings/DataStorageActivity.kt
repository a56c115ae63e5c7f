/*
 * This is the data and storage settings screen. It shows the total conversation cache size, lets
 * the user choose how long media is kept, and hosts CacheUsageFragment for the per-conversation
 * breakdown. onCreate starts a background thread that computes the sizes and posts them back to
 * the UI thread. There, the caches setter refreshes the size label and pushes the list into the
 * fragment. Back and Up both pop the fragment back stack, show the settings rows again and
 * recompute the total.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.ComponentCallbacks
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v7.app.AlertDialog
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.PhoneNumbers
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.AlertDialogHelper
import com.simusamobi.voip.R
import org.jetbrains.anko.setContentView
import kotlin.concurrent.thread

class DataStorageActivity : AppModeNotifierActivity() {
    private var ui : DataStorageActivityUi? = null
    /**
     * Setting a non-null list updates the size label once the UI exists and forwards the list to
     * the fragment. Setting null only stores it and changes nothing else.
     */
    var caches : List<ConversationSize>? = null
        set(value) {
            field = value
            if (field == null) return

            if (ui != null) {
                ui!!.cacheSizeText!!.text = PhoneNumbers.formatFileSize(ConversationSize.getTotalSize(field!!))
            }
            cacheFragment?.updateCaches(field)
        }

    private var currentFragment: Fragment? = null
    /**
     * Created in onCreate before the loading thread starts, so the loaded list can reach it
     * whether or not its view has been created yet.
     */
    var cacheFragment : CacheUsageFragment? = null

    override fun onResume() {
        super.onResume()
        setTitle(getString(R.string.data_storage))
    }

    override fun registerComponentCallbacks(callback: ComponentCallbacks?) {
        val toast: Toast = Toast.makeText(this, "Callback", Toast.LENGTH_SHORT)
        toast.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ui = DataStorageActivityUi(this)
        ui!!.setContentView(this)

        cacheFragment = CacheUsageFragment()

        // Sizes are computed off the main thread. Every view change is posted back with
        // runOnUiThread, because Android views may only be touched on the UI thread.
        thread {
            val caches: List<ConversationSize> = ConversationSize.getList()
            val size: Long = ConversationSize.getTotalSize(caches)
            runOnUiThread {
                // Assigning the property runs its setter, which updates the label and the
                // fragment. The lines below also swap the progress indicator for the size text.
                this@DataStorageActivity.caches = caches
                ui!!.cacheProgress!!.visibility = View.GONE
                ui!!.cacheSizeText!!.visibility = View.VISIBLE
                ui!!.cacheSizeText!!.text = PhoneNumbers.formatFileSize(size)
                if (cacheFragment != null) cacheFragment!!.updateCaches(this@DataStorageActivity.caches)
            }
        }

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Uses the fragment's class name as the back-stack name. If an entry with that name exists,
     * popBackStackImmediate with flags 0 pops everything above it, leaving it on top, and returns
     * true, so no new transaction is made. Otherwise the fragment replaces the container content
     * and is added under that name. For example, opening CacheUsageFragment twice returns to the
     * first instance instead of stacking a second one.
     */
    fun replaceFragment(containerId: Int, fragment: Fragment) {
        currentFragment = fragment
        val backStateName: String = fragment.javaClass.getName()
        val manager: FragmentManager = supportFragmentManager
        val fragmentPopped: Boolean = manager.popBackStackImmediate(backStateName, 0)

        if (!fragmentPopped) {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.replace(containerId, fragment)
            ft.addToBackStack(backStateName)
            ft.commit()
        }
    }

    /**
     * With a fragment on the back stack, Back pops it, hides the fragment container and shows the
     * rows again. It also recomputes the total from ConversationSize.getList(), so the label
     * reflects the sizes at that moment. With an empty back stack, the activity handles Back
     * normally.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            ui!!.cacheFragmentContainer!!.visibility = View.GONE
            ui!!.rowsContainer!!.visibility = View.VISIBLE
            setTotalCacheSize()
            setTitle(R.string.data_storage)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Up follows the same steps as onBackPressed. It returns true for every item, so the menu
     * event is always reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStack()
                    ui!!.cacheFragmentContainer!!.visibility = View.GONE
                    ui!!.rowsContainer!!.visibility = View.VISIBLE
                    setTotalCacheSize()
                    setTitle(R.string.data_storage)
                } else {
                    super.onBackPressed()
                }
            }
        }
        return true
    }

    /**
     * Calls getList on the calling thread, which is the UI thread on both the Back and Up paths.
     */
    private fun setTotalCacheSize() {
        ui!!.cacheSizeText!!.text = PhoneNumbers.formatFileSize(ConversationSize.getTotalSize(ConversationSize.getList()))
    }

    /**
     * Single-choice dialog over four retention periods, stored in seconds under
     * LIVE_DURATION_SETTINGS. When nothing is stored, the value defaults to FOREVER.
     */
    fun keepMediaDialog() {
        val builder: AlertDialog.Builder = AlertDialogHelper.createBuilder(this)
        builder.setTitle(resources.getString(R.string.keep_media))
        builder.setCancelable(true)

        val choseItems: Array<CharSequence?> = arrayOfNulls(4)
        choseItems[0] = resources.getString(R.string.three_days)
        choseItems[1] = resources.getString(R.string.one_week)
        choseItems[2] = resources.getString(R.string.one_month)
        choseItems[3] = resources.getString(R.string.forever)

        // Index 0 (three days) is the fallback. Any stored value other than the week, month or
        // forever periods leaves the first option checked.
        var checkedItem = 0
        val checkedTime: Long? = ZangiEngine.getInstance().preferencesService.getLong(
                "LIVE_DURATION_SETTINGS",
                LiveDuration.LiveDurationPeriod.FOREVER.seconds)

        when {
            checkedTime == LiveDuration.LiveDurationPeriod.ONE_WEEK.seconds -> checkedItem = 1
            checkedTime == LiveDuration.LiveDurationPeriod.ONE_MONTH.seconds -> checkedItem = 2
            checkedTime == LiveDuration.LiveDurationPeriod.FOREVER.seconds -> checkedItem = 3
        }

        // The which argument matches the array index above. Choosing an option saves its period,
        // updates the row label and closes the dialog immediately, with no confirm step.
        builder.setSingleChoiceItems(choseItems, checkedItem,  {
            dialogInterface: DialogInterface, which:Int ->

            when (which) {
                0 -> {
                    ZangiEngine.getInstance().preferencesService.putLong("LIVE_DURATION_SETTINGS",
                        LiveDuration.LiveDurationPeriod.THREE_DAY.seconds)
                    ui!!.keepMediaModeText!!.text = resources.getString(R.string.three_days)
                }
                1 -> {
                    ZangiEngine.getInstance().preferencesService.putLong("LIVE_DURATION_SETTINGS",
                        LiveDuration.LiveDurationPeriod.ONE_WEEK.seconds)
                    ui!!.keepMediaModeText!!.text = resources.getString(R.string.one_week)
                }
                2 -> {
                    ZangiEngine.getInstance().preferencesService.putLong("LIVE_DURATION_SETTINGS",
                        LiveDuration.LiveDurationPeriod.ONE_MONTH.seconds)
                    ui!!.keepMediaModeText!!.text = resources.getString(R.string.one_month)
                }
                3 -> {
                    ZangiEngine.getInstance().preferencesService.putLong("LIVE_DURATION_SETTINGS",
                        LiveDuration.LiveDurationPeriod.FOREVER.seconds)
                    ui!!.keepMediaModeText!!.text = resources.getString(R.string.forever)
                }
            }
            dialogInterface.dismiss()
        })

        val alert: AlertDialog = builder.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // The width is applied after show() and fixed to Constants.ALERT_DIALOG_WIDTH, while the
        // height wraps the content.
        val window: Window = alert.window!!
        window.setLayout(Constants.ALERT_DIALOG_WIDTH, WindowManager.LayoutParams.WRAP_CONTENT)
    }
}
