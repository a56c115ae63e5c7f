package com.zalrebex.zangi.items;

/** A text row of an alert list with an on/off mark. */
public class TextFlag {
    private final String text;
    private final boolean enabled;

    public TextFlag(String text, boolean enabled) {
        this.text = text;
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
