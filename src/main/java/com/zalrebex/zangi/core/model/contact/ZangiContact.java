/*
 * Models one address-book contact with its list of ZangiNumber entries and derives from them and
 * its name fields the values a contact list needs: display names, a one-letter group, Zangi and
 * favorite flags and number lookups. Several getters cache what they compute into fields (zangi,
 * name, group), so results can depend on call order. A contact can be rebuilt from a Parcel in a
 * fixed field order or round-tripped through Jackson JSON, where members marked @JsonIgnore are
 * skipped.
 */
package com.zalrebex.zangi.core.model.contact;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZangiContact implements HasType, Serializable, Comparable<ZangiContact> {

    /**
     * Cached result of isZangi; once true it stays true until setZangi changes it.
     */
    private boolean zangi;

    private static final String TAG = "ZangiContact";

    /**
     * Rebuilds contacts from a Parcel through the Parcel constructor; newArray only allocates an
     * empty array of the given size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<ZangiContact>() {
        public ZangiContact createFromParcel(Parcel in) {
            return parseParcel(in);
        }

        public ZangiContact parseParcel(Parcel in) {
            return new ZangiContact(in);
        }

        public ZangiContact[] newArray(int size) {
            return newContactArray(size);
        }

        public ZangiContact[] newContactArray(int size) {
            return new ZangiContact[size];
        }
    };

    public ZangiContact() {
    }

    /**
     * Field initializers, including the empty numbers list and version 1, run before
     * readFromParcel, so readList appends into a fresh list.
     */
    public ZangiContact(Parcel in) {
        readFromParcel(in);
    }
    private Integer version = 1;
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Reads id, name, extId, status, version and then the numbers list in exactly this order; the
     * parcel must have been written with the same values in the same order, or every later field
     * is misread.
     */
    private void readFromParcel(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.extId = in.readLong();
        this.status = in.readInt();
        this.version = in.readInt();
        in.readList(this.numbers, null);
    }

    private Long id;
    private Long extId;
    private String name;
    private String firstName;
    private String lastName;
    private Integer status;
    private String displayNumber;
    @JsonIgnore
    private String group;
    @JsonIgnore
    private String middleName;
    @JsonIgnore
    private String suffix;
    @JsonIgnore
    private String prefix;
    @JsonIgnore
    public boolean isZangi() {
         if (zangi) return true;
        if (numbers==null){return false;}
        for(ZangiNumber number : numbers) {
            if (number.isZangi()) {
                zangi = true;
                return  true;
            }
        }
        return  false;
    }

    @JsonIgnore
    public boolean isMe() {
        String username = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        boolean containsUsername;

        try {
            containsUsername = getNumbers().get(0).getFullNumber().contains(username);
        } catch (Exception e) {
            try {
                containsUsername = getNumbers().get(0).getNumber().contains(username);
            } catch (Exception e1) {
                containsUsername = false;
            }
        }

        return containsUsername;
    }

    private Uri imageUri = null;

    @JsonIgnore
    private String ppUriSuffix = null;

    private boolean favorite = false;

    @JsonIgnore
    private boolean addGroup;

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    @JsonIgnore
    public boolean isAddGroup() {
        return addGroup;
    }

    @JsonIgnore
    public void setAddGroup(boolean addGroup) {
        this.addGroup = addGroup;
    }

    @JsonIgnore
    public boolean isFavorite() {
        if (numbers == null) {
            favorite = false;
            return favorite;
        }
        for (ZangiNumber number : numbers) {
            if (number.isFavorite()) {
                favorite = true;
            }
        }
        return favorite;
    }

    @JsonIgnore
    public boolean isAnyNotFavoriteNumber() {
        boolean isNot = false;
        for (ZangiNumber number : numbers) {
            if (!number.isFavorite()) {
                isNot = true;
                break;
            }
        }
        return isNot;
    }

    @JsonIgnore
    public boolean isNumberExist(String e164NumberStr) {
        if (e164NumberStr == null || numbers == null || numbers.size() == 0) {
            return false;
        }

        for (ZangiNumber num : numbers) {
            if (num != null) {
                e164NumberStr = e164NumberStr.replaceAll(" ", "").replaceAll("-", "");
                String n = num.getNumber().replaceAll(" ", "");
                String t = "e164NumberStr";
                if (num.getE164Number() != null) {
                    t = num.getE164Number().replaceAll(" ", "");
                }
                if (e164NumberStr.equals(n.replaceAll("-", "")) || e164NumberStr.equals(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String serialize() {
        // Writes the contact with Jackson, skipping properties whose accessors carry @JsonIgnore;
        // an IOException is logged and null is returned.
        ObjectMapper mapper = new ObjectMapper();
        String str = null;
        try {
            str = mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return str;
    }

    public static ZangiContact deserialize(String src) {
        // Inverse of serialize; input Jackson cannot parse is logged and yields null rather than
        // an exception.
        ObjectMapper mapper = new ObjectMapper();
        ZangiContact contact = null;
        try {
            contact = mapper.readValue(src, ZangiContact.class);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return contact;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @JsonIgnore
    public String getName() {
        if (name == null) {
            if (!TextUtils.isEmpty(this.firstName) && !TextUtils.isEmpty(this.lastName)) {
                return this.firstName + " " + this.lastName;
            } else if (!TextUtils.isEmpty(this.firstName)) {
                return this.firstName;
            } else if (!TextUtils.isEmpty(this.lastName)) {
                return this.lastName;
            }
        }
        if (name == null || name.length() == 0) {
            name = getDisplayNumber();
        }
        return name;
    }

    @JsonIgnore
    public String getDisplayName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        if (!TextUtils.isEmpty(this.firstName) && !TextUtils.isEmpty(this.lastName)) {
            return this.firstName + " " + this.lastName;
        } else if (!TextUtils.isEmpty(this.firstName)) {
            return this.firstName;
        } else if (!TextUtils.isEmpty(this.lastName)) {
            return this.lastName;
        }

        if (name == null || name.length() == 0) {
            name = getDisplayNumber() == null ? "" : getDisplayNumber();
        }
        return name;
    }

    @JsonIgnore
    public String getDisplayNameWithoutNumber() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        if (!TextUtils.isEmpty(this.firstName) && !TextUtils.isEmpty(this.lastName)) {
            return this.firstName + " " + this.lastName;
        } else if (!TextUtils.isEmpty(this.firstName)) {
            return this.firstName;
        } else if (!TextUtils.isEmpty(this.lastName)) {
            return this.lastName;
        }

        return "";
    }

    @JsonIgnore
    public String getGroup() {
        if (this.group == null) {
            group = "";
            String name = getName();
            if (name != null && name.length() > 0) {
                group = name.substring(0, 1).toUpperCase();
            }
        }
        return group;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
        getGroup();
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Long getExtId() {
        return extId;
    }

    public void setExtId(Long extId) {
        // Pushes the new id into every number first so they carry their contact's extId; a null id
        // or null list skips that step, and the field is set either way.
        if (numbers != null && extId != null) {
            for (ZangiNumber num : numbers) {
                num.setContactExtId(extId);
            }
        }
        this.extId = extId;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonIgnore
    private Long modifiedDate = 0L;
    
    /**
     * Public and mutable; setNumbers swaps the reference, and several methods here treat a null
     * list as no numbers.
     */
    public List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

    public List<ZangiNumber> getNumbers() {
        return numbers;
    }

    public void setNumbers(List<ZangiNumber> numbers) {
        this.numbers = numbers;
    }

    @JsonIgnore
    public Long getModifiedDate() {
        return modifiedDate;
    }

    @JsonIgnore
    public void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    @JsonIgnore
    public Uri getImageUri() {
        return imageUri;
    }

    @JsonIgnore
    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    @JsonIgnore
    public String getPpUriSuffix() {
        return ppUriSuffix;
    }

    @JsonIgnore
    public void setPpUriSuffix(String ppUriSuffix) {
        this.ppUriSuffix = ppUriSuffix;
    }

    @JsonIgnore
    public String getDisplayNumber() {
        return displayNumber;
    }

    @JsonIgnore
    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    @JsonIgnore
    public boolean isNumberSearch() {
        return numberSearch;
    }

    @JsonIgnore
    public void setNumberSearch(boolean numberSearch) {
        this.numberSearch = numberSearch;
    }

    private boolean numberSearch = false;

    public String getRealNumber(String e164, String keyword) {
        // Returns the raw number of the first entry whose E.164 form equals e164, e.g. "+15550100"
        // may map back to "555 0100"; with no match e164 itself comes back.
        String realNumber = e164;
        List<ZangiNumber> nums = getNumbers();
        for (ZangiNumber number : nums) {
            if (e164.equals(number.getE164Number())) {
                realNumber = number.getNumber();
                break;
            }
        }
        return realNumber;
    }

    private boolean dummy = false;
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiContact)) return false;

        ZangiContact that = (ZangiContact) o;

        if (extId != null ? !extId.equals(that.extId) : that.extId != null) return false;
        if (firstName != null ? !firstName.equals(that.firstName) : that.firstName != null)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (lastName != null ? !lastName.equals(that.lastName) : that.lastName != null)
            return false;
        if (modifiedDate != null ? !modifiedDate.equals(that.modifiedDate) : that.modifiedDate != null)
            return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (numbers != null ? !numbers.equals(that.numbers) : that.numbers != null) return false;
        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (extId != null ? extId.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (firstName != null ? firstName.hashCode() : 0);
        result = 31 * result + (lastName != null ? lastName.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (modifiedDate != null ? modifiedDate.hashCode() : 0);
        result = 31 * result + (numbers != null ? numbers.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(ZangiContact value) {
        int result = getName().compareToIgnoreCase(value.getName());
        if (result == 0) {
            result = Integer.compare(System.identityHashCode(this), System.identityHashCode(value));
            if (value.getNumbers() == null || value.getNumbers().isEmpty()) {
                if (numbers.isEmpty() && value.getNumbers().isEmpty()) {
                    return 0;
                } else {
                    return result;
                }
            }
            for (ZangiNumber number : value.getNumbers()) {
                if (isNumberExist(number.getE164Number()) || isNumberExist(number.getNumber())) {
                    result = 0;
                    break;
                }
            }
        }
        return result;
    }

    @JsonIgnore
    public boolean isDummy() {
        return dummy;
    }

    @JsonIgnore
    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    @JsonIgnore
    public void setGroup(String group) {
        this.group = group;
    }

    @JsonIgnore
    public String getMiddleName() {
        return middleName;
    }

    @JsonIgnore
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    @JsonIgnore
    public String getSuffix() {
        return suffix;
    }

    @JsonIgnore
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @JsonIgnore
    public String getPrefix() {
        return prefix;
    }

    @JsonIgnore
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @JsonIgnore
    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    @JsonIgnore
    public List<ZangiNumber> getOnlyZangiNumbersList() {
        List<ZangiNumber> onlyZangiList;
        if (numbers != null && !numbers.isEmpty()) {
            onlyZangiList = new ArrayList<ZangiNumber>(numbers.size());
            for (ZangiNumber num : numbers) {
                if (num.isZangi()) {
                    onlyZangiList.add(num);
                }
            }
        } else {
            onlyZangiList = null;
        }
        return onlyZangiList;
    }

    @Override
    @JsonIgnore
    public ContactType getType() {
        return  ContactType.ZANGI_CONTACT;
    }
}
