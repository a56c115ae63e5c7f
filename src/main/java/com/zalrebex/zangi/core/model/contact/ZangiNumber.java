/*
 * One phone number of a contact, with its label, favorite and zangi flags, profile and ids,
 * carried through Parcel, Java serialization and Jackson JSON. Only number, e164Number, label,
 * zangi and favorite cross a Parcel. Jackson skips the @JsonIgnore members and exposes e164Number
 * as "fullNumber" through getFullNumber and setFullNumber. equals and compareTo count two numbers
 * as matching when the other one's string contains this one's.
 */
package com.zalrebex.zangi.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.enums.ContactType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class ZangiNumber implements Parcelable, HasType, Serializable, Comparable<ZangiNumber> {
	
	private String number;

    private String e164Number;

    private String label;

    private boolean favorite;

    private boolean zangi;

    private long contactExtId;

    @JsonIgnore
    private transient long lastActivity;

    /**
     * The -1 default holds for constructed objects. Java deserialization does not run this
     * initializer, so a deserialized number has status 0.
     */
    @JsonIgnore
    private transient int status = -1;

    private Profile profile;

    private long id;

    /**
     * name is hidden from JSON but not transient, so Java serialization keeps it while JSON and
     * Parcel drop it.
     */
    @JsonIgnore
    private String name;

    public ZangiNumber() {
    }

    public ZangiNumber(Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Only five fields are restored. id, contactExtId, profile, name and lastActivity stay at
     * their defaults, and status stays at -1.
     */
    private void readFromParcel(Parcel in) {
        number = in.readString();
        e164Number = in.readString();
        label = in.readString();
        // same order as written in writeToParcel
        zangi = in.readInt() != 0;
        favorite = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(e164Number);
        dest.writeString(label);

        // Each flag goes out as 1 or 0, and readFromParcel treats any nonzero value as true.
        dest.writeByte((byte) (zangi ? 1 : 0));
        dest.writeByte((byte) (favorite ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator CREATOR = new Creator() {
        public Object createFromParcel(Parcel parcel) {
            return parseParcel(parcel);
        }

        public Object[] newArray(int size) {
            return createArray(size);
        }

        public ZangiNumber parseParcel(Parcel in) {
            return new ZangiNumber(in);
        }

        public ZangiNumber[] createArray(int size) {
            return new ZangiNumber[size];
        }
    };

    /**
     * Derives e164Number lazily from number with PhoneNumbers and the current zip code, then
     * caches it in the field, so later calls to getE164Number see it. Because Jackson calls this
     * getter, serializing can fill the field. Returns null when both values are null.
     */
    public String getFullNumber() {
        if(e164Number == null && number != null) {
            e164Number = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(),
                    false) ;
        }

        return e164Number;
    }

    public String getNumber() {
        return number;
    }

    @JsonIgnore
    public String getE164Number() {
        return e164Number;
    }

    /**
     * A leading "+" causes every "+" to be removed, since replace acts on all of them: "+1+2"
     * becomes "12". Values without a leading "+" are stored unchanged.
     */
    public void setFullNumber(String fullNumber) {
        if(fullNumber != null && fullNumber.startsWith("+")) {
            fullNumber = fullNumber.replace("+", "");
        }

        this.e164Number = fullNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isZangi() {
        return zangi;
    }

    public void setZangi(boolean zangi) {
        this.zangi = zangi;
    }

    @JsonIgnore
    public long getContactExtId() {
        return contactExtId;
    }

    @JsonIgnore
    public void setContactExtId(long contactExtId) {
        this.contactExtId = contactExtId;
    }

    @JsonIgnore
    public long getId() {
        return id;
    }

    @JsonIgnore
    public void setId(long id) {
        this.id = id;
    }

    public Profile getProfile() {
        return profile;
    }

    @Override
    @JsonIgnore
    public ContactType getType() {
        return ContactType.ZANGI_NUMBER;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }
    
    /**
     * Linear scan comparing each item's number exactly. Each item must have a non-null number,
     * because equals is called on it.
     */
    public static boolean hasNumber(List<ZangiNumber> numbers, String number) {
    	if(numbers == null || number == null) {
    		return false;
    	}
    	
    	Iterator<ZangiNumber> iterator = numbers.iterator();
    	while(iterator.hasNext()) {
    		ZangiNumber item = iterator.next();
    		if(item.getNumber().equals(number)) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Never negative: returns 0 when the other's e164Number contains this one's, or else when the
     * other's number contains this one's, and 1 otherwise. For example, this "10" against another
     * "37410" gives 0, but swapping them gives 1.
     */
    @Override
    public int compareTo(ZangiNumber another) {
        if(another.e164Number != null && this.e164Number != null && another.e164Number.contains(this.e164Number)) {
            return 0;
        } else if(another.number != null && this.number != null && another.number.contains(this.number)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Uses the same containment test as compareTo. If the e164 check fails it falls back to
     * number, so "10".equals("37410") is true and the reverse is false.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ZangiNumber)) {
            return false;
        }

        ZangiNumber num = (ZangiNumber) o;

        if(num.e164Number != null && this.e164Number != null && num.e164Number.contains(this.e164Number)) {
            return true;
        } else return num.number != null && this.number != null && num.number.contains(this.number);
    }

    @Override
    public int hashCode() {
        // equals matches on contained numbers, so no field-based hash can stay consistent with it
        return 0;
    }

    @JsonIgnore
    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public long getLastActivity() {
        return lastActivity;
    }

    @JsonIgnore
    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }

    @JsonIgnore
    public int getStatus() {
        return status;
    }

    @JsonIgnore
    public void setStatus(int status) {
        this.status = status;
    }
}
