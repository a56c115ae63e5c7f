package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation

/** One row of the forward list: a section title, "create contact", yourself, a chat or a contact (with the numbers picked). */
class ForwardItem(
    val id: Long,
    var contact: ZangiContact?,
    var conversation: Conversation?,
    val type: ForwardItemType,
    val title: String?,
    var isChecked: Boolean
) {
    enum class ForwardItemType {
        CREATE_CONTACT_TYPE, TITLE_TYPE, PERSONAL_TYPE, FAVORITE_TYPE, CHAT_TYPE, CONTACT_TYPE;

        companion object {
            fun fromOrdinal(ordinal: Int): ForwardItemType? = values().getOrNull(ordinal)
        }
    }

    /** Numbers of the contact chosen to forward to. */
    val selectedNumbers: ArrayList<String> = ArrayList()

    val numbers: List<String> get() = selectedNumbers
}
