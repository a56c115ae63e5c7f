/*
 * Serializable holder for a contact's full number, number, type and a nullable Boolean flag, read
 * and written through explicit getters and setters. The four-argument constructor takes non-null
 * values, while the setters also accept null.
 */
package com.zalrebex.zangi.core.model.sms.links

import java.io.Serializable

class ContactMessageInfo: Serializable {

    private var fullNumber: String? = null
    private var number: String? = null
    private var type: String? = null
    private var zangi: Boolean? = null

    constructor(fullNumber: String, number: String, type: String, zangi: Boolean) {
        this.fullNumber = fullNumber
        this.number = number
        this.type = type
        this.zangi = zangi
    }

    /**
     * Leaves all four fields null until the setters fill them.
     */
    constructor() {}

    fun getFullNumber(): String? {
        return fullNumber
    }

    fun setFullNumber(fullNumber: String?) {
        this.fullNumber = fullNumber
    }

    fun getNumber(): String? {
        return number
    }

    fun setNumber(number: String?) {
        this.number = number
    }

    fun getType(): String? {
        return type
    }

    fun setType(type: String?) {
        this.type = type
    }

    fun getZangi(): Boolean? {
        return zangi
    }

    fun setZangi(zangi: Boolean?) {
        this.zangi = zangi
    }


}
