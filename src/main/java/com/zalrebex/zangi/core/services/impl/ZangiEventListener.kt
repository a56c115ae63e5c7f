/*
 * Callback set for message, status, update, registration, network and invite events; every
 * parameter except onInvite's status is nullable, so implementations must handle null arguments.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.events.ZangiInviteEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface ZangiEventListener {
    fun onMessageNotification(msgNotification: MsgNotification?, message: ZangiMessage?)
    fun onStatusChanged(statusDescription: String?)
    fun onUpdate(key: String?, value: String?)
    fun onRegistration(eventArgs: ZangiRegistrationEventArgs?)
    fun onNetworkChange(eventArgs: ZangiNetworkChangeEventArgs?)
    fun onInvite(eventArgs: ZangiInviteEventArgs?, status: Int)
}
