package com.zalrebex.zangi.core.enums;

/** The kinds of rows that contact, search and gallery lists show. */
public enum ContactType {
    ZANGI_CONTACT,
    ZANGI_NUMBER,
    ZANGI_MESSAGE,
    LIST_HEADER,
    TITLE_CHAT_CONTACTS,
    TITLE_OTHER_CONTACTS,
    TITLE_MESSAGES,
    ADD_NEW_ITEM,
    PHOTO_ENTRY,
    VIDEO_ENTRY,
    ALBUM_ENTRY
}
