package com.zalrebex.zangi.core.gif;

/** EventBus event: the saved GIF list changed when value is true. */
public class Flag {
    private boolean value;

    public boolean getValue() { return value; }
    public void setValue(boolean value) { this.value = value; }
}
