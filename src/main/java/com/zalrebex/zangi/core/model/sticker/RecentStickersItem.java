/*
 * Plain holder for one entry of a recently used stickers list: an image file, a file name, three
 * int counts, a market flag and a last-used time. Each field is set and read through its own
 * accessor with no checks.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.io.File;

public class RecentStickersItem {

    File imageFile;
    /**
     * Starts as an empty string rather than null, so a fresh item returns "" from getFileName
     * until it is set.
     */
    String fileName = "";
    int xCount, yCount, count;
    boolean isMarketSticker;
    boolean marketSticker;
    private long lastUsedTime;

    public void setImageFile(File imageFile) {
        this.imageFile = imageFile;
    }

    public void setIsMarketSticker(boolean isMarketSticker) {
        this.isMarketSticker = isMarketSticker;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setxCount(int xCount) {
        this.xCount = xCount;
    }

    public void setyCount(int yCount) {
        this.yCount = yCount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public File getImageFile() {
        return imageFile;
    }

    /**
     * Reads the isMarketSticker field, the one setIsMarketSticker writes.
     */
    public boolean isMarketSticker() {
        return isMarketSticker;
    }

    public String getFileName() {
        return fileName;
    }

    public int getxCount() {
        return xCount;
    }

    public int getyCount() {
        return yCount;
    }

    public int getCount() {
        return count;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }
}
