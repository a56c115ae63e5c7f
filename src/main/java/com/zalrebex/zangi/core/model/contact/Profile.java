/*
 * Holds a user's profile: first name, last name and image value are the properties Jackson reads
 * and writes, while the number, the remote and local image paths, a state code and a contact ext
 * id are marked @JsonIgnore and left out of JSON. getDisplayName joins the two names for showing.
 */
package com.zalrebex.zangi.core.model.contact;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Profile {

    /**
     * These three fields form the JSON body of a profile.
     */
    private String firstName;
    private String lastName;
    private String img;

    @JsonIgnore
    private String number;


    @JsonIgnore
    private String smallImageAwsRemotePath = null;
    @JsonIgnore
    private String originalImageAwsRemotePath = null;
    @JsonIgnore
    private String smallFilePathInStorage = null;
    @JsonIgnore
    private String originalFilePathInStorage = null;
    @JsonIgnore
    private int state = 0;
    /**
     * Starts at 0L rather than null, though setContExtId accepts null.
     */
    @JsonIgnore
    private Long contExtId = 0L;

    public Profile() {

    }

    @JsonIgnore
    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    @JsonIgnore
    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    @JsonIgnore
    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    @JsonIgnore
    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }

    /**
     * Sets only the number; every other field keeps its default.
     */
    @JsonIgnore
    public Profile(String number) {
        this.number = number;
    }

    public Long getContExtId() {
        return this.contExtId;
    }

    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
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

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @JsonIgnore
    public int getState() {
        return state;
    }

    @JsonIgnore
    public void setState(int state) {
        this.state = state;
    }

    @JsonIgnore
    public String getNumber() {
        return number;
    }

    @JsonIgnore
    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Joins the non-empty name parts with one space, e.g. "Ann" and "Lee" give "Ann Lee", only
     * "Lee" gives "Lee", and with neither it returns "" rather than null.
     */
    @JsonIgnore
    public String getDisplayName() {
        String displayName = null;
        if (firstName != null && !TextUtils.isEmpty(firstName)) displayName = firstName;
        if (this.lastName != null && !TextUtils.isEmpty(lastName))
            displayName = displayName != null ? displayName + " " + lastName : lastName;
        return displayName != null ? displayName : "";
    }
}
