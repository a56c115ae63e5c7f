/*
 * Applies a mute choice to one conversation when a dialog item is clicked: the clicked index picks
 * an entry from the list, and its attachment either clears the conversation's mute settings or
 * stores that mute type, while any other value does nothing.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.mute.MuteSetting
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.items.AttachmentSelection
import java.util.ArrayList

internal class MuteChoiceListener(private val muteList: ArrayList<AttachmentSelection>, private val conversation: Conversation) : DialogInterface.OnClickListener {

    public override fun onClick(`object`: DialogInterface, i: Int) {
        // Index i must match muteList's order and size, or the lookup throws.
        val item = muteList[i]

        when (item.attachment) {
            MuteSetting.MuteType.NOT_MUTED -> ZangiEngine.getInstance().getMuteService().deleteConversationSettings(conversation)
            MuteSetting.MuteType.MUTED_15_MIN,
            MuteSetting.MuteType.MUTED_60_MIN,
            MuteSetting.MuteType.MUTED_8_HRS,
            MuteSetting.MuteType.MUTED_24_HRS,
            MuteSetting.MuteType.MUTED_FOREVER -> ZangiEngine.getInstance().getMuteService().setConversationSettings(conversation, item.attachment)
            else -> {
            }
        }
    }
}
