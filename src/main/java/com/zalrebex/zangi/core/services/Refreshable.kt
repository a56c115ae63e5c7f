/*
 * Declared as a functional interface, so a refresh handler can be passed as a Kotlin lambda.
 */
package com.zalrebex.zangi.core.services

fun interface Refreshable {
    fun refresh()
}
