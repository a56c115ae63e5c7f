package com.zalrebex.zangi.core.util;

/** Build-time switches of the messaging core. */
public final class AppConfig {

    /** Image and video messages carry their small thumbnail inline, so the receiver shows it before the download. */
    public static final boolean sendBinaryThumbnails = true;

    private AppConfig() {
    }
}
