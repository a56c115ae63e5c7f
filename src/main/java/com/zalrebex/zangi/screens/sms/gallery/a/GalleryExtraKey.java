/*
 * Names the keys of the extra-data map that GalleryCallback.show accepts.
 */
package com.zalrebex.zangi.screens.sms.gallery.a;

public enum GalleryExtraKey {
    IMAGE_PATH,
    PHOTOS,
    VIDEOS,
    VIDEO_ITEM
}
