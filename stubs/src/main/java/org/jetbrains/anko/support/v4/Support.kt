// Stand-in for Anko's support-v4 helpers (org.jetbrains.anko.support.v4, not served by any registry here).
package org.jetbrains.anko.support.v4

import android.support.v4.app.Fragment

fun Fragment.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
