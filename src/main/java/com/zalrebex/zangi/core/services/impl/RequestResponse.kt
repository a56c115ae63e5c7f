/*
 * Gson target for price replies: a nullable result plus an error flag that defaults to false.
 */
package com.zalrebex.zangi.core.services.impl

class RequestResponse<T> {
    var result: T? = null
    var error: Boolean = false
}
