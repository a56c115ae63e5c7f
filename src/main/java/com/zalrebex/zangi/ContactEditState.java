package com.zalrebex.zangi;

import com.zalrebex.zangi.core.model.contact.ZangiContact;

/** The contact AddContact last saved in edit mode, for the contact-info screen to show when it resumes. */
public final class ContactEditState {
    private static ZangiContact changedContact;
    private static boolean contactChanged;

    private ContactEditState() {
    }

    public static boolean isContactChanged() {
        return contactChanged;
    }

    public static void setContactChanged(boolean changed) {
        contactChanged = changed;
        if (!changed) {
            changedContact = null;
        }
    }

    public static ZangiContact getChangedContact() {
        return changedContact;
    }

    static void setChangedContact(ZangiContact contact) {
        changedContact = contact;
        contactChanged = contact != null;
    }
}
