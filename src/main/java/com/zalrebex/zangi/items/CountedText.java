package com.zalrebex.zangi.items;

/** A smiley: its text code and the drawable resource (the "count") that shows it. */
public class CountedText {
    private int count;
    private String text;

    public void setCount(int count) {
        this.count = count;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public int getDrawableId() {
        return count;
    }

    public int getResourceId() {
        return count;
    }
}
