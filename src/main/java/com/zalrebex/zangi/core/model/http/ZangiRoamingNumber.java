/*
 * Describes one roaming number record. Equality and hashing use only zangiId, roamingNumber and
 * countryId. Records that differ only in id, countryName or active therefore count as the same
 * entry in sets and maps.
 */
package com.zalrebex.zangi.core.model.http;

public class ZangiRoamingNumber {
    /**
     * A Long wrapper that is null until set; equals and hashCode ignore it.
     */
    private Long id;
    private String zangiId;
    private String roamingNumber;
    private String countryName;
    private int countryId;
    private Boolean active;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getZangiId() {
        return zangiId;
    }

    public void setZangiId(String zangiId) {
        this.zangiId = zangiId;
    }

    public String getRoamingNumber() {
        return roamingNumber;
    }

    public void setRoamingNumber(String roamingNumber) {
        this.roamingNumber = roamingNumber;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }
    
    public Boolean getActive() {
        return active;
    }
    
    public void setActive(Boolean active) {
        this.active = active;
    }
    

    /**
     * Two records are equal when countryId matches and zangiId and roamingNumber are each either
     * both null or equal strings. Because the test uses instanceof, a subclass instance can also
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ZangiRoamingNumber)) return false;

        ZangiRoamingNumber that = (ZangiRoamingNumber) o;

        if (countryId != that.countryId) return false;
        if (roamingNumber != null ? !roamingNumber.equals(that.roamingNumber) : that.roamingNumber != null)
            return false;
        if (zangiId != null ? !zangiId.equals(that.zangiId) : that.zangiId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, so equal records hash alike. For example,
        // zangiId null, roamingNumber null and countryId 5 give 0, then 31*0+0 = 0, then 31*0+5 =
        // 5.
        int result = zangiId != null ? zangiId.hashCode() : 0;
        result = 31 * result + (roamingNumber != null ? roamingNumber.hashCode() : 0);
        result = 31 * result + countryId;
        return result;
    }
}
