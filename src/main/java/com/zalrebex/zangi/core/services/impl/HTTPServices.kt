/*
 * Builds a Retrofit client for the price endpoints once, on first access to the object, and
 * exposes two asynchronous calls to it. An OkHttp interceptor adds the access number, token and
 * prefix headers to each outgoing request, and the Gson converter parses each JSON reply into a
 * RequestResponse.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.model.http.CountriesRateResponse
import com.zalrebex.zangi.core.model.http.CountryRateResponse
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import okhttp3.OkHttpClient
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object HTTPServices {
    private val httpClient = OkHttpClient.Builder()
    private val retrofit: Retrofit
    private val httpServicesApi: HTTPServicesApi

    init {
        // Sends the values captured once in AccessHeaders, the same for every request.
        httpClient.addInterceptor { chain ->
            val original = chain.request()
            val request = original.newBuilder()
                        .header("x-access-number", accessNumber)
                        .header("x-access-token", accessToken)
                        .header("x-access-prefix", accessPrefix)
                        .build()

            chain.proceed(request)
        }
        // The base URL is fixed at init from the PRICES entry; Retrofit rejects a base URL whose
        // path does not end in "/".
        retrofit = Retrofit.Builder()
                .baseUrl(ZangiWrapper.getUrlByType(ApiMethod.PRICES.ordinal))
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()
        httpServicesApi = retrofit.create(HTTPServicesApi::class.java)
    }

    /**
     * enqueue returns at once; Retrofit delivers the result to callback, on Android's main thread
     * by default.
     */
    fun requestCountriesPriceList(currency: String, callback: Callback<RequestResponse<CountriesRateResponse>>) {
        httpServicesApi.getCountriesPriceList(currency).enqueue(callback)
    }

    fun requestCountryPrice(currency: String, countryCode: String, callback: Callback<RequestResponse<CountryRateResponse>>) {
        httpServicesApi.getCountryPrice(currency, countryCode).enqueue(callback)
    }
}
