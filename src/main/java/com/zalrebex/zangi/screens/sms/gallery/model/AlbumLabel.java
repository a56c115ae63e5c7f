/*
 * Immutable value holding an album label with its index and a total count, set once through the
 * constructor.
 */
package com.zalrebex.zangi.screens.sms.gallery.model;

public class AlbumLabel {
    private String label;
    private int total;
    private int index;

    /**
     * Arguments come as label, index, total, which is not the order the fields are declared in.
     */
    public AlbumLabel(String label, int index, int total) {
        this.label = label;
        this.total = total;
        this.index = index;
    }

    public String getLabel() {
        return label;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }
}
