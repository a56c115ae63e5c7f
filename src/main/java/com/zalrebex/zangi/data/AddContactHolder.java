package com.zalrebex.zangi.data;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.items.ContactInfoItem;

/** What the AddContact screen opens with: the item to fill its fields and, when editing, the contact. */
public final class AddContactHolder {
    private static ContactInfoItem contactItem;
    private static ZangiContact contact;

    private AddContactHolder() {
    }

    public static void setContactItem(ContactInfoItem item) {
        contactItem = item;
    }

    public static void setContact(ZangiContact zangiContact) {
        contact = zangiContact;
    }

    /** Hands the item over once and clears it. */
    public static ContactInfoItem takeContactItem() {
        ContactInfoItem item = contactItem;
        contactItem = null;
        return item;
    }

    public static ZangiContact takeContact() {
        ZangiContact c = contact;
        contact = null;
        return c;
    }
}
