/*
 * Tracks the selected messages together with a parallel list of their type ordinals, where one
 * ordinal is kept per selected message and duplicates are allowed. Adding or removing a message
 * updates both lists and reports the new count to the SelectionListener. Enablement is recomputed
 * only when a non-null ordinal is added or removed. Both lists are created lazily by their
 * getters.
 */
package com.zalrebex.zangi.screens

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.utils.DateTimeUtils

class MessageSelection(
    val selectable: kotlin.Boolean,
    private val isReadOnlyMode: kotlin.Boolean
) {
    private var messages: java.util.ArrayList<ZangiMessage>? = null
    private var typeOrdinals: java.util.ArrayList<kotlin.Int>? = null

    private var listener: SelectionListener? = null

    interface SelectionListener {
        fun onCountChanged(count: kotlin.Int)
        fun onEnabledChanged(enable: kotlin.Boolean)
    }

    fun setListener(l: SelectionListener?) {
        listener = l
    }

    fun getTypeOrdinals(): java.util.ArrayList<Int> {
        if (this.typeOrdinals == null) {
            this.typeOrdinals = java.util.ArrayList()
        }
        return this.typeOrdinals!!
    }

    fun getMessages(): java.util.ArrayList<ZangiMessage> {
        if (this.messages == null) {
            this.messages = java.util.ArrayList()
        }
        return this.messages!!
    }

    /**
     * Reports a count of 0 and disabled even when no listener change was pending.
     */
    fun clear2() {
        getMessages().clear()
        getTypeOrdinals().clear()
        listener?.onCountChanged(getMessages().size)
        listener?.onEnabledChanged(false)
    }

    /**
     * ArrayList.remove drops one equal ordinal, so a second selected message of the same type
     * keeps the selection enabled.
     */
    fun removeMessage(message: ZangiMessage) {
        getMessages().remove(message)
        removeType(message.msgTypeOrdinal)
        listener?.onCountChanged(getMessages().size)
    }

    fun addMessage(message: ZangiMessage) {
        getMessages().add(message)
        addType(message.msgTypeOrdinal)
        listener?.onCountChanged(getMessages().size)
    }

    // Enabled while any selected message has one of these type ordinals
    private fun updateListener() {
        // A selection holding only ordinals outside this set, such as 0 or 7, reports disabled.
        if (getTypeOrdinals().contains(3) ||
            getTypeOrdinals().contains(1) ||
            getTypeOrdinals().contains(2) ||
            getTypeOrdinals().contains(5) ||
            getTypeOrdinals().contains(6) ||
            getTypeOrdinals().contains(4)) {
            listener?.onEnabledChanged(true)
        } else {
            listener?.onEnabledChanged(false)
        }
    }

    fun containsIncoming(zangiMessageList: List<ZangiMessage>): kotlin.Boolean {
        return zangiMessageList.any { it.isIncoming }
    }

    private fun allRecent(list: List<ZangiMessage>): kotlin.Boolean {
        for (message in list) {
            val isRecent = isRecent(message)
            if (!isRecent) {
                return false
            }
        }
        return true
    }

    fun isRecent(zangiMessage: ZangiMessage): kotlin.Boolean {
        val time = zangiMessage.time
        // time is force-unwrapped, so a message without a time throws here.
        return DateTimeUtils.isWithin48Hours(time!!)
    }

    fun isRecentOutgoingOnly(): kotlin.Boolean {
        // An empty selection returns true unless the selection is read-only, because allRecent on
        // an empty list returns true.
        return !containsIncoming(getMessages()) && allRecent(getMessages()) && !isReadOnlyMode
    }

    fun addType(type: kotlin.Int?) {
        // A message with a null ordinal is still counted but leaves enablement unchanged.
        if (type == null) {
            return
        }

        getTypeOrdinals().add(type)
        updateListener()
    }

    fun removeType(type: kotlin.Int?) {
        if (type == null) {
            return
        }
        getTypeOrdinals().remove(type)
        updateListener()
    }

    fun isEmpty2(): kotlin.Boolean {
        // Checking the field first avoids creating the list just to answer.
        return this.messages == null || getMessages().isEmpty()
    }
}
