/*
 * Gathers the contact-info screen's data. The constructor turns the view's loading state on when
 * any input was given. loadContactInfo reads the contact again on a background executor and hands
 * the result back on the main handler. The contact field is replaced only on the main thread.
 */
package com.zalrebex.zangi.screens.presenters;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.model.ContactInfo;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.screens.callbacks.ContactInfoFragmentCallback;

/** Loads what the contact-info screen shows (the contact afresh from the contact service) and hands it over. */
public class ContactInfoLoader {
    private final ContactInfoFragmentCallback view;
    /**
     * Not final: each load replaces it with the contact that was shown.
     */
    private ZangiContact contact;
    private final ContactInfo callInfo;
    private final RecentCall recentContact;
    private final boolean hasCallPermission;

    public ContactInfoLoader(ContactInfoFragmentCallback view, ZangiContact contact, ContactInfo callInfo,
                             RecentCall recentContact, boolean hasCallPermission) {
        this.view = view;
        this.contact = contact;
        this.callInfo = callInfo;
        this.recentContact = recentContact;
        this.hasCallPermission = hasCallPermission;
        // With no contact, call info or recent call given, loading stays off; there is nothing to
        // fetch.
        view.setLoading(contact != null || callInfo != null || recentContact != null);
    }

    /** Reads the contact again (its name, numbers or avatar may have changed) and shows it. */
    public void loadContactInfo(final boolean animate) {
        ZangiApplication.getMainExecutorService().execute(() -> {
            ZangiContact fresh = null;
            try {
                // A contact with an ext id is looked up by that id; otherwise the recent call's
                // phone number is used.
                if (contact != null && contact.getExtId() != null) {
                    fresh = NotificationEngine.getInstance().getContactService().getContactById(contact.getExtId());
                } else if (recentContact != null && recentContact.getPhone() != null) {
                    fresh = NotificationEngine.getInstance().getContactService().getContactByNumber(recentContact.getPhone());
                }
            } catch (RuntimeException e) {
                // A lookup that throws is treated like one that found nothing.
                fresh = null;
            }
            // When nothing fresh is found, the contact already held is shown again, which may be
            // null.
            final ZangiContact shown = fresh != null ? fresh : contact;
            // Both the field and the view are touched on the main thread, so UI calls never run on
            // the executor's thread.
            ZangiApplication.getMainHandler().post(() -> {
                contact = shown;
                view.showContactInfo(shown, callInfo, recentContact, animate);
            });
        });
    }
}
