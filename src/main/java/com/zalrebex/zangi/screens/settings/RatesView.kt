/*
 * Callback through which RatesLoadTask delivers the fetched price result, or null, to the dialog.
 */
package com.zalrebex.zangi.screens.settings

import com.zalrebex.zangi.core.model.http.CallBackCallOutPriceName
import com.zalrebex.zangi.core.model.http.ServiceResult

interface RatesView {
    fun onRatesLoaded(result: ServiceResult<CallBackCallOutPriceName>?)
}
