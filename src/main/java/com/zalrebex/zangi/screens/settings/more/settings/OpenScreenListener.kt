/*
 * Shared click listener that, for any clicked view, asks the navigator whether
 * ReferralCodeFragment is visible.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View
import com.zalrebex.zangi.screens.BaseScreenFragment

internal object OpenScreenListener : View.OnClickListener {
    override fun onClick(v: View?) {
        BaseScreenFragment.getNavigator().isActivityVisible(ReferralCodeFragment::class.java)
    }
}
