/*
 * Handler bound to the given looper, adding no behavior of its own.
 */
package com.zalrebex.zangi.screens.sms

import android.os.Handler
import android.os.Looper

class ScreenHandler internal constructor(looper: Looper?) : Handler(looper)
