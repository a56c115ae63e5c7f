/*
 * Map.Entry whose key and value are set after construction; reading either before its setter runs
 * throws NullPointerException.
 */
package com.zalrebex.zangi.core.util

internal class MapEntry<K, V> : Map.Entry<K, V> {

    private var rawKey: K? = null
    private var rawValue: V? = null

    override val key: K
        get() = rawKey!!

    override val value: V
        get() = rawValue!!

    fun setRawValue(v: V) {
        this.rawValue = v
    }

    fun setRawKey(k: K) {
        this.rawKey = k
    }
}
