/*
 * Fixed set of tab kinds that TabProvider implementations such as TabState report.
 */
package com.zalrebex.zangi.screens.sms.emoji.model;

public enum TabType {
    EMOJI,
    GIF,
    RECENT,
    BUCKET,
    MARKET,
    SETTINGS,
    DELETE
}
