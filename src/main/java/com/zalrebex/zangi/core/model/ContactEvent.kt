/*
 * Kinds of user action a ContactInfo can carry in its action field.
 */
package com.zalrebex.zangi.core.model

enum class ContactEvent {
    BUBLE_CLICK,
    ADD_CONTACt
}
