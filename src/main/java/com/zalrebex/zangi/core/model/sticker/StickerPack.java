/*
 * A sticker pack: the inherited id and name, plus its stickers, its groups of placed stickers, a
 * sort order, a title, an optional expiry time, and flags for downloaded, purchased, favorite,
 * selected and visible. All state sits in fields with plain accessors, and the class makes no
 * checks.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.util.Collections;
import java.util.List;

public class StickerPack extends StickerBase {

    /**
     * Both lists start as the immutable empty list, so they are non-null but cannot be added to
     * until a mutable list is set.
     */
    private List<Sticker> stickers = Collections.emptyList();
    private List<StickerGroup> groups = Collections.emptyList();
    /**
     * Defaults to 0 when never set.
     */
    private int sortOrder;
    private String title;
    private boolean downloaded;
    private boolean purchased;
    private boolean favorite;
    /**
     * A boxed Long, so it is null when no expiry is set. Unboxing a null result into a long throws
     * NullPointerException.
     */
    private Long expireTime;
    /**
     * A new pack starts unselected and visible, and downloaded, purchased and favorite start
     * false.
     */
    private boolean selected = false;
    private boolean visible = true;

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Long expireTime) {
        this.expireTime = expireTime;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public List<StickerGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<StickerGroup> groups) {
        this.groups = groups;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
