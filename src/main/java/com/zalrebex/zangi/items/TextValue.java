package com.zalrebex.zangi.items;

/** One text of a list (a server address). */
public class TextValue {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
