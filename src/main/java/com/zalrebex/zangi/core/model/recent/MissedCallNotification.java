package com.zalrebex.zangi.core.model.recent;

/** The text of a missed-call notification: a title and the caller (name, number, alias number). */
public class MissedCallNotification {
    private String title;
    private String displayName;
    private String subtitle;
    private String number;
    private String aliasNumber;
    private String extra;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

    /** The notification's text: the caller's name, then the number when it differs from the name. */
    public String getText() {
        String shown = number != null && !number.isEmpty() ? number : subtitle;
        if (aliasNumber != null && !aliasNumber.isEmpty()) {
            shown = shown == null || shown.isEmpty() ? aliasNumber : shown + " (" + aliasNumber + ")";
        }
        if (displayName == null || displayName.isEmpty() || displayName.equals(shown)) {
            return shown != null ? shown : "";
        }
        return shown == null || shown.isEmpty() ? displayName : displayName + " " + shown;
    }
}
