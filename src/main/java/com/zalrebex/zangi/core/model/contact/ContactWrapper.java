/*
 * Wraps one row of a contact list: each setter stores a contact, favorite number, profile,
 * unmatched number or a header or sub-list marker, and records the matching view-type constant
 * that getItemViewType returns. Data rows take a one-character section name from their data and
 * most marker rows a single space, with setName turning a leading digit into "#".
 */
package com.zalrebex.zangi.core.model.contact;

public class ContactWrapper {

    public enum TYPE {
        FAVORITENUMBER, ZANGICONTACT;
    }

    /**
     * View-type codes; each value is distinct and 2 is unused here.
     */
    public static final int NO_FINDED_CONTACT = 5;
    private String name = "";
    public static final int CONTACT_TYPE = 0;
    public static final int FAVOR_TYPE = 1;
    public static final int HEADER_TYPE = 3;
    public static final int HEADER_ABC_TYPE = 4;
    public static final int HEADER_FAVORITE_TYPE = 6;
    public static final int SUB_LIST_INVITE_TYPE = 7;
    public static final int SUB_LIST_ADD_FAVORITE_TYPE = 8;
    public static final int HEADER_PERSONAL_TYPE = 9;
    public static final int PERSONAL_TYPE = 10;
    public static final int SUB_LIST_CREATE_GROUP_TYPE = 11;
    /**
     * The last setter called decides the type; earlier data fields are not cleared.
     */
    int viewType;
    private ZangiContact contact;
    private ZangiFavoriteNumber favorite;
    private Profile regProfile;
    private String notFindedName;
    private long extId;
    private boolean firstContact;

    private boolean firstInGroup;

    public boolean isFirstInGroup() {
        return firstInGroup;
    }

    public void setIsFirstInGroup(boolean firstInGroup) {
        this.firstInGroup = firstInGroup;
    }

    public ZangiContact getContactObj() {
        return contact;
    }

    /**
     * Section name is the first character of the contact's group, upper-cased, e.g. "m" gives "M";
     * getExtId is unboxed into a long, so a contact with a null extId throws here.
     */
    public void setContactObj(ZangiContact contact) {
        this.contact = contact;
        viewType = CONTACT_TYPE;
        String tmpName = contact.getGroup();
        if (tmpName != null && tmpName.length() >= 1) {
            setName(tmpName.substring(0, 1).toUpperCase());
        }
        this.extId = contact.getExtId();
    }

    public void setHeaderObj() {
        viewType = HEADER_TYPE;
        setName(" ");
    }

    public void setIsFirstContact(boolean isFirstConatct) {
        this.firstContact = isFirstConatct;
    }

    public boolean ismFirstContact() {
        return firstContact;
    }

    public void setABCObj() {
        viewType = HEADER_ABC_TYPE;
        setName(" ");
    }

    public void setFavoriteDivider() {
        viewType = HEADER_FAVORITE_TYPE;
        setName(" ");
    }

    /**
     * Unlike the other markers this leaves name unchanged, so it stays "" unless set earlier.
     */
    public void setRegProfileDivider() {
        viewType = HEADER_PERSONAL_TYPE;
    }

    public void setSubListInvite() {
        viewType = SUB_LIST_INVITE_TYPE;
        setName(" ");
    }

    public void setSubListCreateGroup() {
        viewType = SUB_LIST_CREATE_GROUP_TYPE;
        setName(" ");
    }

    public void setSubListFavorite() {
        viewType = SUB_LIST_ADD_FAVORITE_TYPE;
        setName(" ");
    }

    public String getNotFindedObj() {
        return notFindedName;
    }

    public void setNotFindedObj(String stringNumber) {
        this.notFindedName = stringNumber;
        viewType = NO_FINDED_CONTACT;
        setName(" ");
    }

    public ZangiFavoriteNumber getFavoriteObj() {
        return favorite;
    }

    public void setRegProfile(Profile mRegProfile) {
        viewType = PERSONAL_TYPE;
        this.regProfile = mRegProfile;
    }

    public Profile getRegProfile() {
        return regProfile;
    }

    /**
     * Like setContactObj, but the section letter comes from the favorite's contact name.
     */
    public void setFavoriteObj(ZangiFavoriteNumber ziFavoriteNumber) {
        this.favorite = ziFavoriteNumber;
        viewType = FAVOR_TYPE;
        String tmpName = ziFavoriteNumber.getContactName();
        if (tmpName != null && tmpName.length() >= 1) {
            setName(tmpName.substring(0, 1).toUpperCase());
        }
        this.extId = ziFavoriteNumber.getContactExtId();
    }

    public int getItemViewType() {
        return viewType;
    }

    public String getName() {
        return name;
    }

    /**
     * A leading letter keeps the name, a leading digit turns it into "#" (e.g. "7abc" gives "#"),
     * and anything else, including null, "" or " ", is stored as is.
     */
    public void setName(String name) {
        if (name != null && !name.isEmpty() && Character.isLetter(name.charAt(0))) {
            this.name = name;
        } else if (name != null && !name.isEmpty() && Character.isDigit(name.charAt(0))) {
            this.name = "#";
        } else {
            this.name = name;
        }
    }

    /**
     * Boxes the primitive field, so it is never null; rows that were given no data report 0.
     */
    public Long getExtId() {
        return extId;
    }
}
