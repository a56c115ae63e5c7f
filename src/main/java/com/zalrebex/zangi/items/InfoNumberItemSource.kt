/*
 * Immutable display data for one number: nullable text fields plus three flags.
 */
package com.zalrebex.zangi.items

data class InfoNumberItemSource (
        val number: String?,
        val type: String?,
        val status: String?,
        val isInternal: Boolean,
        val isFavorite: Boolean,
        val isHilight: Boolean)
