/*
 * Describes one sticker tab as three strings, url, name and value, each held and returned as set.
 */
package com.zalrebex.zangi.core.model.http;

public class StickersTabInfoItem {
    /**
     * Package-private, so code in this package can also read and write these fields without the
     * accessors.
     */
    String url;
    String name;
    String value;


    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
