/*
 * Receives notice of a changed object together with a boolean add flag.
 */
package com.zalrebex.zangi.screens.sms.gallery.b;

public interface GalleryUpdateListener {
    void notifyChanged(Object object, boolean add);
}
