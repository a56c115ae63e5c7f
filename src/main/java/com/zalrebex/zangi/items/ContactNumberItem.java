/*
 * A mutable holder that pairs a contact name with one number in two forms, as written and
 * normalized. Every field stays null until it is set, and nothing here keeps the two forms in
 * step.
 */
package com.zalrebex.zangi.items;

/** A contact's name with one of its numbers, as written and normalized. */
public class ContactNumberItem {
    private String name;
    private String number;
    private String normalizedNumber;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }
}
