/*
 * Groups one stickers response into three lists: banner ids, tab descriptors and sticker entries.
 * Each list has a plain setter and getter.
 */
package com.zalrebex.zangi.core.model.http;

import java.util.List;

public class StickersServiceResultItem {
    /**
     * The lists are package-private and stored by reference, so each getter returns the very list
     * its setter received, or null if none was set.
     */
    List<Integer> banners;
    List<StickersTabInfoItem> tabInfo;
    List<StickerListItem> stickers;
    private boolean loaded=false;

    public void setBanners(List<Integer> banners) {
        this.banners = banners;
    }

    public void setTabInfo(List<StickersTabInfoItem> tabInfo) {
        this.tabInfo = tabInfo;
    }

    public void setStickers(List<StickerListItem> stickers) {
        this.stickers = stickers;
    }


    public List<Integer> getBanners() {
        return banners;
    }

    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public List<StickerListItem> getStickers() {
        return stickers;
    }
}
