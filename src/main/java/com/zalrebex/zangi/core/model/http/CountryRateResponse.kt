/*
 * Response model for a single country's rate with its per-destination price list.
 */
package com.zalrebex.zangi.core.model.http

class CountryRateResponse {
    var rate: Double = 0.0
    var price: ArrayList<CountryPriceItems?> = ArrayList<CountryPriceItems?>()
    var code: String = ""
    var description: String = ""
    var countryCode: String = ""
}
