package com.zalrebex.zangi.screens.callbacks;

import com.zalrebex.zangi.core.model.ContactInfo;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;

/** What the contact-info loader tells the contact-info screen. */
public interface ContactInfoFragmentCallback {
    /** true: there is a contact, call or recent item to show. */
    void setLoading(boolean loading);

    /**
     * Hands the screen the loaded contact, call info and recent call in one call, with the animate
     * flag.
     */
    void showContactInfo(ZangiContact contact, ContactInfo callInfo, RecentCall recentContact, boolean animate);
}
