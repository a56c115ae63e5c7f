package com.zalrebex.zangi.screens.view;

/** A screen that can show the contact-info fragment. */
public interface ContactInfoView {
    void openContactInfoFragment();
}
