/*
 * Hosts MessageForwardFragment under a toolbar and adds a collapsible search field whose text is
 * passed to the fragment as a contact filter. onCreate builds the layout, toolbar and fragment
 * before the options menu is created, so the query listener can reach the fragment field. The
 * title comes from an int extra treated as a string resource. Back and the home arrow close the
 * activity unless the fragment back stack holds more than one entry.
 */
package com.zalrebex.zangi.screens.sms

import android.app.SearchManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.core.util.Logger
import com.simusamobi.voip.R

class ForwardMessageActivity : AppModeNotifierActivity() {
    /**
     * Set in onCreate and used by the search listener to filter contacts as the query text
     * changes.
     */
    private lateinit var fragment: MessageForwardFragment

    /**
     * The ordinal of SEARCH_MENU_ID, which is 0, serves as the search item's id.
     */
    private enum class ForwardMenuId {
        SEARCH_MENU_ID
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.d(TAG, "aaaaaaaaa oncreate")
        setContentView(R.layout.base_fragment_activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<View>(R.id.toolbar_shadow)?.visibility = View.GONE
        }

        // Created by class name with no arguments; this same instance later receives the search
        // queries.
        fragment = Fragment.instantiate(this, MessageForwardFragment::class.java.canonicalName) as MessageForwardFragment

        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setShowHideAnimationEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        // The extra must hold a string resource id; when it is missing the title falls back to
        // R.string.forward_title.
        supportActionBar!!.setTitle(intent.getIntExtra(Constants.forwardMessageTitleExtra, R.string.forward_title))

        // The fragment is not added to the back stack, so backStackEntryCount does not count it.
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_layout_general, fragment, TAG)
                .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, ForwardMenuId.SEARCH_MENU_ID.ordinal, 0, getString(R.string.search))
            ?.setIcon(R.drawable.search_button)
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        var searchMenuItem = menu?.getItem(ForwardMenuId.SEARCH_MENU_ID.ordinal)
        // A SearchView is built in code and set as the item's collapsible action view.
        searchMenuItem?.actionView = SearchView(this)

        var searchView = searchMenuItem?.actionView as SearchView?

        searchView?.setOnQueryTextFocusChangeListener(SearchFocusListener(searchMenuItem))

        val searchText = searchView?.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete?

        val linearLayout = searchView?.findViewById<View>(R.id.search_edit_frame) as LinearLayout?
        if (linearLayout != null) {
            // setMargins changes the frame's own params object, which is then also given to the
            // text field, so both lose their side margins.
            val params = linearLayout.layoutParams as LinearLayout.LayoutParams
            params.setMargins(0, params.topMargin, 0, params.bottomMargin)
            searchText?.layoutParams = params
        }

        // Side padding is removed as well, keeping the top and bottom padding.
        searchText?.setPadding(0, searchText.paddingTop, 0, searchText.paddingBottom)
        searchText?.setTextColor(ContextCompat.getColor(this, R.color.color_white))
        searchText?.setHintTextColor(ContextCompat.getColor(this, R.color.color_white_trans_9))
        searchText?.setHint(R.string.search)

        searchView?.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Every keystroke refilters the fragment; returning false leaves the SearchView's
                // default handling in place.
                fragment.filterContacts(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

        })

        // Ties the search view to this activity's searchable configuration only when the search
        // service is available.
        if (searchManager != null && searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        }

        // The close button is tinted white to match the white query text.
        var mSearchCloseButton = searchView?.findViewById<ImageView>(R.id.search_close_btn)
        mSearchCloseButton?.setColorFilter(ContextCompat.getColor(this, R.color.color_white))

        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        // With only the initial fragment shown the count is 0, so back finishes the activity.
        if (fragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }

    /**
     * Returns true for every item, so default handling never runs; the home arrow behaves like
     * back.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        when (id) {
            ForwardMenuId.SEARCH_MENU_ID.ordinal -> {

            }
            android.R.id.home -> onBackPressed()

            else -> {

            }
        }
        return true
    }


    private class SearchFocusListener(private val item: MenuItem?) : View.OnFocusChangeListener {

        /**
         * When the search field loses focus, the item's show-as-action flags are set again to the
         * values used when it was created.
         */
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (!hasFocus)
                item?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        }
    }

    companion object {
        /**
         * Used as both the log tag and the fragment tag.
         */
        private val TAG = ForwardMessageActivity::class.java.canonicalName
    }
}
