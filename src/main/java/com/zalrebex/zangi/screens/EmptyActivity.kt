/*
 * Hosts one conversation screen in a bare FrameLayout and picks what to open in this order: a
 * conversation already held by ConversationManager, then a MsgNotification extra, then a jid
 * string extra. If none of these is present, it opens with no conversation. The companion keeps a
 * weak reference to the most recently created instance, so other code can reach it without keeping
 * it alive. Back presses pop fragments until one entry remains, then finish the activity.
 */
package com.zalrebex.zangi.screens

import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.util.Constants
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.simusamobi.voip.R
import java.lang.ref.WeakReference

class EmptyActivity : AppModeNotifierActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)
        sInstance = WeakReference(this)

        val root = FrameLayout(this)
        setContentView(root)
        // The id lets ConversationManager place its content into this container through
        // R.id.drawer_layout.
        root.id = R.id.drawer_layout

        if (ConversationManager.conversation != null) {
            ConversationManager.openConversation(ConversationManager.conversation, this, R.id.drawer_layout)
            // Cleared after use so a later launch does not reopen the same conversation.
            ConversationManager.conversation = null
        } else {
            // Extras are required on this path, so a launch with no extras throws.
            val bundle = intent.extras!!

            val uns = bundle.getParcelable<Parcelable>(Constants.unreadMsgAction) as? MsgNotification

            // A notification, when present, takes precedence over the jid passed in the extras
            var id: String? = bundle.getString("com.simusamobi.voip.c_jid", null)
            if (uns != null) {
                id = uns.title
            }

            if (id != null) {
                if (uns != null) {
                    ConversationManager.openConversationByJid(id, this, uns.enabled, uns.text, uns.imageUrl, R.id.drawer_layout)
                } else {
                    ConversationManager.openConversationByJid(id, this, false, null, null, R.id.drawer_layout)
                }
            } else {
                ConversationManager.openConversation(null, this, R.id.drawer_layout)
            }
        }
    }

    override fun onBackPressed() {
        val supportFragmentManager = supportFragmentManager
        // Finishing instead of popping the last entry keeps the container from being left empty.
        if (supportFragmentManager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            finish()
        }
    }


    companion object {
        private var sInstance: WeakReference<EmptyActivity>? = null

        var instance: WeakReference<EmptyActivity>?
            get() = sInstance
            set(instance) {
                EmptyActivity.sInstance = instance
            }
    }
}
