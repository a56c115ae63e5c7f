/*
 * Builds a ContactInfo from either a contact or a recent call.
 */
package com.zalrebex.zangi.core.model

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentCall

fun fromContact(contact: ZangiContact?, recent: RecentCall?): ContactInfo {
    val contactInfo = ContactInfo()
    // The contact wins when both are given, and recent is then ignored; with both null the result
    // stays empty and extId keeps -1.
    if (contact != null) {
        contactInfo.zangi = (contact.isZangi)
        contactInfo.extId = (contact.extId)
        contactInfo.name = (contact.name)
        contactInfo.displayName = (contact.displayName)
        contactInfo.displayNumber = (contact.displayNumber)
        contactInfo.ppUriSuffix = (contact.ppUriSuffix)
        contactInfo.numbers = (contact.numbers)
    } else if (recent != null) {
        contactInfo.recentId = (recent.timestamp)
        contactInfo.displayNumber = (recent.phone)
        contactInfo.displayName = (recent.number)
    }
    return contactInfo
}
