/*
 * Reads the identity username from the shared engine's settings under one fixed key.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.ZangiEngine

class IdentityUtils {
    companion object IdentityCompanion {
        fun getIdentityUsername(): String {
            val settings = ZangiEngine.getInstance().settings
            return settings.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        }
    }
}
