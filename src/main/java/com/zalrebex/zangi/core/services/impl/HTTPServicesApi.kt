/*
 * Declares the two Retrofit GET endpoints used by HTTPServices, both relative to its base URL.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface HTTPServicesApi {
    @GET("call-rates/{currency}")
    fun getCountriesPriceList(@Path("currency") currency: String): Call<RequestResponse<CountriesRateResponse>>

    /**
     * With currency "USD" and countryCode "AM" the request path is call-rates/USD/AM; Retrofit
     * URL-encodes each path value.
     */
    @GET("call-rates/{currency}/{countryCode}")
    fun getCountryPrice(@Path("currency") currency: String, @Path("countryCode") countryCode: String): Call<RequestResponse<CountryRateResponse>>
}
