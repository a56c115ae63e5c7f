/*
 * Places one Sticker inside a group with a position, size, rotation, scale and path, all held in
 * plain fields behind accessors.
 */
package com.zalrebex.zangi.core.model.sticker;

public class StickerPlacement {

    /**
     * Null until setSticker is called, so getSticker can return null.
     */
    private Sticker sticker;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Rotation and scale are plain ints; no unit or range is enforced here.
     */
    private int rotation;
    private int scale;
    /**
     * Null until setPath is called.
     */
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Sticker getSticker() {
        return sticker;
    }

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

    public void setSticker(Sticker sticker) {
        this.sticker = sticker;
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

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
