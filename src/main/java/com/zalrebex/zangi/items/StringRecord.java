/*
 * Mutable holder of seven string columns with plain getters and setters. Each field stays null
 * until it is set, and nothing here checks or converts a value, so each list that fills it decides
 * which column carries which datum.
 */
package com.zalrebex.zangi.items;

/** A row of string columns read from a cursor (the audio file list keeps name in phone, path in address, size in url). */
public class StringRecord {
    private String title;
    private String subtitle;
    private String note;
    private String address;
    private String phone;
    private String email;
    private String url;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
