/*
 * Inflates contact_info_view and hands itself to ContactInfoOpener as a ContactInfoView.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.zalrebex.zangi.screens.presenter.ContactInfoOpener
import com.zalrebex.zangi.screens.contacts.ContactInfoScreen
import com.simusamobi.voip.R

class ContactInfoView : AppCompatActivity(), com.zalrebex.zangi.screens.view.ContactInfoView {

    private val manager = supportFragmentManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.contact_info_view)
        ContactInfoOpener(this)
    }

    /**
     * Each call swaps in a new ContactInfoScreen in R.id.frameLayout; commit() throws if state is
     * already saved.
     */
    override fun openContactInfoFragment() {
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.frameLayout, ContactInfoScreen(), ContactInfoScreen::class.java.canonicalName)
        transaction.commit()
    }
}
