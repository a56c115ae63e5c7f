/*
 * A rectangle, given by x, y, width and height, that holds a list of sticker placements.
 */
package com.zalrebex.zangi.core.model.sticker;

import java.util.Collections;
import java.util.List;

public class StickerGroup {
    private int x;
    private int y;
    private int width;
    private int height;

    /**
     * Starts as the shared immutable empty list, so getItems is non-null before setItems. Adding
     * to that list before a real one is set throws UnsupportedOperationException.
     */
    private List<StickerPlacement> items = Collections.emptyList();

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public List<StickerPlacement> getItems() {
        return items;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through
     * getItems.
     */
    public void setItems(List<StickerPlacement> items) {
        this.items = items;
    }
}
