/*
 * Shows a ContactInfoScreen fragment inside a FrameLayout built in code, keeps a weak static
 * reference to the current instance, and passes request-2445 results on to that fragment. The
 * fragment field is set during onCreate, so onActivityResult depends on onCreate having run first.
 */
package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.simusamobi.voip.R

import java.lang.ref.WeakReference

class ContactInfoActivity : AppModeNotifierActivity() {

    /**
     * Assigned only in openContactInfoFragment; reading it earlier throws because it is lateinit.
     */
    private lateinit var fragment: ContactInfoScreen

    companion object InstanceHolder {
        /**
         * Weak, so this holder does not keep a destroyed activity from being collected.
         */
        private var sInstance: WeakReference<ContactInfoActivity>? = null

        fun getInstance(): WeakReference<ContactInfoActivity>? {
            return sInstance
        }

        fun setInstance(s: WeakReference<ContactInfoActivity>?) {
            sInstance = s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        InstanceHolder.setInstance(WeakReference(this))
        // The container gets an id so the fragment transaction can target it.
        setContentView(FrameLayout(this).also { it.id = R.id.contact_info_activity_root_layout })

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets the content lay out behind the status bar.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        openContactInfoFragment()

        // Registers this activity with ConversationManager only while callActivityRef is non-null.
        ConversationManager.callActivityRef?.let {
            ConversationManager.contactInfoActivityRef = WeakReference(this)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun openContactInfoFragment(){
        val transaction = supportFragmentManager.beginTransaction()
        fragment = ContactInfoScreen()
        transaction.replace(R.id.contact_info_activity_root_layout, fragment, ContactInfoScreen::class.java.canonicalName)
        // Allowing state loss avoids an exception if state is already saved, but the change may
        // then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results for request 2445 reach the fragment; all others stop after
        // super.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                2445 -> {
                    fragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }
}
