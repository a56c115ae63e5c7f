/*
 * One destination's price and code inside a CountryRateResponse's price list.
 */
package com.zalrebex.zangi.core.model.http

class CountryPriceItems {
    var price: Double = 0.0
    var code: String = ""
    var destination: String = ""
}
