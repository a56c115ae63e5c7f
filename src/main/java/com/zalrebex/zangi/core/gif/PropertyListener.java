package com.zalrebex.zangi.core.gif;

/** Told when a stored property (e.g. a downloaded GIF's local path) becomes available; key is null on failure. */
public interface PropertyListener {
    void onPropertyChanged(String key, Object arg);
}
