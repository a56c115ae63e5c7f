/*
 * Holds one contact number and its checked flag as a mutable row of a multi-select list; getNumber
 * and getZangiNumber read the same field, so either gives the same value.
 */
package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

/** A contact number row of a multi-select list, checked or not. */
public class SelectableNumber {
    private ZangiNumber number;
    private boolean selected;

    public ZangiNumber getNumber() {
        return number;
    }

    public void setNumber(ZangiNumber number) {
        this.number = number;
    }

    public ZangiNumber getZangiNumber() {
        return number;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
