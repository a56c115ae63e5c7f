/*
 * A plain holder of an id, an ISO code, a title and a calling code. The other getters are aliases:
 * getRegionCode returns the ISO code, getName and toString return the title, and getPhoneCode and
 * getZipCode return the same value as getCode.
 */
package com.zalrebex.zangi.core.model.country;

/** A country: its ISO code ("AM"), name and calling code (374). */
public class Country {
    /**
     * Set only through setId; both constructors leave it at 0.
     */
    private int id;
    private String iso;
    private String title;
    private int code;

    public Country() {
    }

    public Country(String iso, String title, int code) {
        this.iso = iso;
        this.title = title;
        this.code = code;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getIso() { return iso; }

    public void setIso(String iso) { this.iso = iso; }

    /** The ISO code, as libphonenumber names regions. */
    public String getRegionCode() { return iso; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getName() { return title; }

    /** The calling code. */
    public int getCode() { return code; }

    public void setCode(int code) { this.code = code; }

    public int getPhoneCode() { return code; }

    public int getZipCode() { return code; }

    @Override
    public String toString() {
        return title;
    }
}
