package com.zalrebex.zangi.core.enums;

/** The kinds of rows that contact, search and gallery lists show. */
public enum ContactType implements com.zalrebex.zangi.core.util.HasType {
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
    ALBUM_ENTRY,
    CONVERSATION;

    /** A title row stands for itself in the lists that mix titles and items. */
    @Override
    public ContactType getType() {
        return this;
    }

    /** The row's view type in ConversationListAdapter (the chats list and its search results). */
    public int getValue() {
        switch (this) {
            case TITLE_CHAT_CONTACTS:
                return 0;
            case CONVERSATION:
                return 1;
            case TITLE_OTHER_CONTACTS:
                return 2;
            case ZANGI_CONTACT:
            case ZANGI_NUMBER:
                return 4;
            case TITLE_MESSAGES:
                return 5;
            case ZANGI_MESSAGE:
                return 6;
            case LIST_HEADER:
                return 7;
            default:
                return 3;
        }
    }
}
