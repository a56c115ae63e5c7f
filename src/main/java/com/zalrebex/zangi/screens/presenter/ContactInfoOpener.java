package com.zalrebex.zangi.screens.presenter;

import com.zalrebex.zangi.screens.view.ContactInfoView;

/** Opens the contact-info fragment in the view it is made with. */
public class ContactInfoOpener {
    public ContactInfoOpener(ContactInfoView view) {
        view.openContactInfoFragment();
    }
}
