/*
 * Plain holder for one contact address: the address string, its label and an int type, each read
 * and written through its own getter and setter with no checks.
 */
package com.zalrebex.zangi.core.model.address;

public class ContactAddress {

    private String address;

    private String label;

    private int type;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
