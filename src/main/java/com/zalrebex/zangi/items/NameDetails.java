package com.zalrebex.zangi.items;

/** Two lines of a contact row: the name (first) and the number (last). */
public class NameDetails {
    private final String firstName;
    private final String lastName;

    public NameDetails(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
