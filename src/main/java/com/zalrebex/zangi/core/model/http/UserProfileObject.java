/*
 * Carries a user's image reference and first and last name as plain strings, with getters and
 * setters and no checks.
 */
package com.zalrebex.zangi.core.model.http;

public class UserProfileObject {
    /**
     * The image is held only as text; nothing here loads or validates it, and it stays null until
     * set.
     */
    private String img;
    private String firstName;
    private String lastName;

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
