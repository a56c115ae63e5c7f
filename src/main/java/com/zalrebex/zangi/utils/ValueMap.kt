/*
 * Wraps the given map and answers key lookups from it, giving null for absent keys.
 */
package com.zalrebex.zangi.utils

open class ValueMap<T, V>: Any {
    private val values: Map<T, V>

    constructor(valueMap: Map<T, V>) {
        this.values = valueMap
    }

    fun lookup(key: T): V? {
        return values[key]
    }

}
