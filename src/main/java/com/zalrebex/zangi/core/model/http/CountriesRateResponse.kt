/*
 * Response model for rates across countries, starting as empty lists and strings.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponse {
    var countries: ArrayList<CountriesRateResponseItem?> = ArrayList<CountriesRateResponseItem?>()
    var code: String = ""
    var rate: String = ""
    var top: ArrayList<String?> = ArrayList<String?>()
}
