/*
 * Plain mutable record of four int fields and a title string, with paired getters and setters. The
 * sticker view fragment creates one per sticker placement and groups them into lists that it
 * passes to its adapter.
 */
package com.zalrebex.zangi.screens.stikers;

public class StickerItem {

    int height;
    int width;
    int count;
    int position;
    String title;


    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

}
