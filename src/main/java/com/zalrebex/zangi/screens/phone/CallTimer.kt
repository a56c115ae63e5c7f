/*
 * Shows a call's text in a TextView but swaps in a "waiting for network" string while the
 * connection is down. The two status methods update the shared flags isNetwork and
 * isNetworkProcessing, and the callText setter reads them. With waiting enabled, a disconnect does
 * not change the text at once: it schedules a check five seconds later against the signaling
 * service's connection state. Without waiting, the text switches immediately.
 */
package com.zalrebex.zangi.screens.phone

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.signal.SignalConnection
import com.simusamobi.voip.R

@SuppressLint("AppCompatCustomView")
class CallTimer(context: Context?, attrs: AttributeSet?) : TextView(context, attrs) {
    var callText: CharSequence = ""
        set(value) {
            field = value
            // The waiting string is shown only after the delayed check has confirmed the outage;
            // during the five-second grace period, new call text is still displayed.
            if (!isNetwork && !isNetworkProcessing) {
                setText(context.getString(R.string.waiting_network))
            } else {
                setText(callText)
            }
        }

    /**
     * Starts true, so the first disconnect report counts as a change.
     */
    private var isNetwork: Boolean = true
    /**
     * Set on a waiting-mode disconnect and cleared only when the delayed check puts up the waiting
     * string.
     */
    private var isNetworkProcessing: Boolean = false

    fun connectionStatusChanged(isConnected: Boolean, addWaitingNetwork: Boolean) {
        if (addWaitingNetwork) {
            if (isConnected) {
                if (!isNetwork) {
                    isNetwork = true
                    setText(callText)
                }
            } else {
                // Only the first disconnect schedules a check, and repeated false reports while
                // already down do nothing.
                if (isNetwork) {
                    isNetwork = false
                    isNetworkProcessing = true
                    postDelayed({
                        val signalConnection = ZangiEngine.getInstance().getSignalingService()
                        val state = signalConnection.getConnectionState()
                        // A null state leaves the text and flags untouched.
                        state?.let {
                            when (it) {
                                SignalConnection.ConnectionState.NONE,
                                SignalConnection.ConnectionState.TERMINATED,
                                SignalConnection.ConnectionState.CONNECTING,
                                SignalConnection.ConnectionState.TERMINATING -> {
                                    // A reconnect during the five seconds sets isNetwork back to
                                    // true and restores the text, so the waiting string must not
                                    // overwrite it.
                                    if (!isNetwork) {
                                        isNetworkProcessing = false
                                        setText(context.getString(R.string.waiting_network))
                                    }
                                }
                                // The signaling link may have recovered without a connected report
                                // reaching this view.
                                SignalConnection.ConnectionState.CONNECTED -> {
                                    isNetwork = true
                                    setText(callText)
                                }
                                else -> {
                                }
                            }
                        }
                    }, 5000)
                }
            }
        } else {
            connectionStatusChangedWOWaiting(isConnected)
        }
    }

    fun connectionStatusChangedWOWaiting(isConnected: Boolean) {
        if (isConnected) {
            if (!isNetwork) {
                isNetwork = true
                setText(callText)
            }
        } else {
            if (isNetwork) {
                isNetwork = false
                setText(context.getString(R.string.waiting_network))
            }
        }
    }

}
