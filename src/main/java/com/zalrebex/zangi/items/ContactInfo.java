package com.zalrebex.zangi.items;

/** A language row of the language lists: its own name, its name in the app's language, and whether it is chosen. */
public class ContactInfo {
    private final String nickname;
    private final String displayName;
    private final boolean favorite;

    public ContactInfo(String nickname, String displayName, boolean favorite) {
        this.nickname = nickname;
        this.displayName = displayName;
        this.favorite = favorite;
    }

    public String getNickname() {
        return nickname;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
