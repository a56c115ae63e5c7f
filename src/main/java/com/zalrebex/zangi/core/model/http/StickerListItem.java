/*
 * Holds one sticker package entry as a plain bean whose getters and setters read or write each
 * field directly, with no checks or derived values. Every field is a String, an int or a Boolean,
 * so Java serialization can write an instance out whole.
 */
package com.zalrebex.zangi.core.model.http;

import java.io.Serializable;

public class StickerListItem implements Serializable {

    /**
     * A primitive int, so it reads 0 until setStickerPackageId is called.
     */
    private int stickerPackageId;
    private String author;
    /**
     * Kept as text: nothing here parses it or applies currency rules, and getPrice returns exactly
     * the string that was set.
     */
    private String price;
    private String stickerCategory;
    private String desc;
    private String name;
    /**
     * count and position are primitive ints, so an item that never had them set reads 0 for both.
     */
    private int count;
    private String url;
    private int position;
    /**
     * purchased, featured and free are Boolean wrappers, so each is null until set. Code that
     * unboxes them, as in if (item.getFree()), throws a NullPointerException on null, so test for
     * null first.
     */
    private Boolean purchased;
    private Boolean featured;
    /**
     * Product id string, stored and returned as set. Like country, it stays null until its setter
     * runs.
     */
    private String prodId;
    private Boolean free;
    private String country;


    public String getProdId() {
        return prodId;
    }

    public Boolean getFree() {
        return free;
    }

    public void setFree(Boolean free) {
        this.free = free;
    }

    public String getCountry() {
        return country;
    }

    public void setProdId(String prodId) {
        this.prodId = prodId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setStickerPackageId(int stickerPackageId) {
        this.stickerPackageId = stickerPackageId;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setStickerCategory(String stickerCategory) {
        this.stickerCategory = stickerCategory;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getAuthor() {
        return author;
    }

    public String getPrice() {
        return price;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public String getDesc() {
        return desc;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getUrl() {
        return url;
    }

    public int getPosition() {
        return position;
    }

    public Boolean getPurchased() {
        return purchased;
    }

    public void setPurchased(Boolean purchased) {
        this.purchased = purchased;
    }

    public Boolean getFeatured() {
        return featured;
    }

    public void setFeatured(Boolean featured) {
        this.featured = featured;
    }
}
