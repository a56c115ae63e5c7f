package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.util.PhoneNumbers

// Header values are read once, when this file's class is first loaded.
val accessPrefix = "su"

/**
 * Falls back to an empty string because an OkHttp header value cannot be null.
 */
val accessNumber = PhoneNumbers.getDisplayName() ?: ""

val accessToken = ZangiEngine.getInstance().getConfigurationService().getString("x_access_token", "")
