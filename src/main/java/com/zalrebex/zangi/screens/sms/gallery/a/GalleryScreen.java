/*
 * Lists the gallery screens and actions that GalleryCallback.show can be asked to open or perform.
 */
package com.zalrebex.zangi.screens.sms.gallery.a;

public enum GalleryScreen {
    IMAGE_AND_VIDEO_TABS,
    IMAGE_FOLDERS,
    IMAGE_THUMBNAILS,
    VIDEO_FOLDERS,
    VIDEO_THUMBNAILS,
    FILES_DOCUMENTS,
    FILES_MEDIA,
    VIDEO_PREVIEW,
    SEND_FILE,
    SET_RESULT_FOR_PROFILE,
    EDIT_IMAGE;


}
