/*
 * Immutable row data: a number, its type text, and whether it is internal.
 */
package com.zalrebex.zangi.items

data class AddContactNumbersAdapterItem (val number: String, val type: String, val isInternalNumber: Boolean)
