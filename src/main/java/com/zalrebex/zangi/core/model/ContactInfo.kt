/*
 * Mutable holder for contact or recent-call data, filled by fromContact.
 */
package com.zalrebex.zangi.core.model

import com.zalrebex.zangi.core.model.contact.ZangiNumber

class ContactInfo {
     var name: String? = null
     var alias: String? = null
     var phoneNumber: String? = null
     var numbers: List<ZangiNumber>? = null
     var displayName: String? = null
     var ppUriSuffix: String? = null
     var displayNumber: String? = null
     var zangi: Boolean? = null
     var photoUri: String? = null
     var recentId: Long? = null
     var action: ContactEvent? = null
     /**
      * Returns null when numbers is null or empty; otherwise a new list of only the isZangi
      * entries, which may itself be empty, e.g. two numbers with one Zangi number yield a
      * one-element list.
      */
     val zangiNumbers: List<ZangiNumber>?
         get() {
             if (numbers != null && !numbers!!.isEmpty()) {
                 var ns: MutableList<ZangiNumber> = ArrayList<ZangiNumber>(
                     numbers!!
                         .size
                 )
                 for (phone in numbers!!) {
                     if (phone.isZangi) {
                         ns.add(phone)
                     }
                 }
                 return ns
             }
             return null
         }
     /**
      * -1 means no external id was set, as when built from a recent call.
      */
     var extId: Long = -1

    // true as soon as one of the numbers is not a favorite
    fun hasFavorite(): Boolean {
        if (this.numbers != null) {
            for (i in numbers!!) {
                if (!i.isFavorite) return true
            }
        }
        return false
    }
}
