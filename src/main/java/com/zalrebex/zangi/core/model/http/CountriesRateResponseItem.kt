/*
 * One country's landline and mobile rates plus its phone and country codes.
 */
package com.zalrebex.zangi.core.model.http

class CountriesRateResponseItem {
    var lendline: Double = 0.0
    var mobile: Double = 0.0
    var description: String = ""
    var phoneCode: String = ""
    var countryCode: String = ""
}
