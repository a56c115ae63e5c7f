/*
 * Refreshable stub; refresh is empty, so callers see no effect.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.services.Refreshable

class ServiceCallbackStub internal constructor() : Refreshable {
    override fun refresh() {
    }
}
