package com.zalrebex.zangi.core.model.sms.info

import java.io.Serializable

/** Cached layout facts of a message (row of message_info): has links / smileys (-1 unknown), bubble widths. */
class ZangiMessageInfo : Serializable {
    var id: Long = -1
    var msgId: String? = null
    var hasLink: Int = -1
    var hasSmile: Int = -1
    var width: Float = -1f

    @get:JvmName("getlWidth")
    @set:JvmName("setlWidth")
    var lWidth: Float = -1f

    /** Forgets everything measured, for the given message. */
    fun reset(msgId: String?) {
        this.msgId = msgId
        hasLink = -1
        hasSmile = -1
        width = -1f
        lWidth = -1f
    }
}
