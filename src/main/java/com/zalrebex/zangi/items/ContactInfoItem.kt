/*
 * Contact details as one value: name parts, plain number strings, two ids and ZangiNumber entries;
 * every field defaults to null, and userName and numbers can be reassigned later.
 */
package com.zalrebex.zangi.items

import com.zalrebex.zangi.core.model.contact.ZangiNumber

data class ContactInfoItem(
        var userName: String? = null,
        val firstName: String? = null,
        val lastName: String? = null,
        var numbers : List<String>? = null,
        val extId: Long? = null,
        val id: Long? = null,
        val zNumbers: ArrayList<ZangiNumber>? = null)
