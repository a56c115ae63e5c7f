/*
 * Defines what a gallery host provides to its screens. Screens navigate by passing a GalleryScreen
 * and a map keyed by GalleryExtraKey to show, and register GalleryUpdateListener instances to hear
 * of changes. The host keeps separate lists of selected photos and videos, and exposes the
 * destination, the selection limit and whether the target is a group.
 */
package com.zalrebex.zangi.screens.sms.gallery.b;

import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;

import java.util.HashMap;
import java.util.List;

public interface GalleryCallback {
    void show(GalleryScreen gs, HashMap<GalleryExtraKey, Object> data);
    void registerUpdateEvent(GalleryUpdateListener listener);
    void unregisterUpdateEvent(GalleryUpdateListener listener);
    void setBottomSelectionViewVisibility(boolean visibility);
    boolean addSelectedImage(PhotoEntry pe);
    void removeSelectedImage(PhotoEntry pe);
    List<PhotoEntry> getSelectedImages();
    void setActionBarTitle(int id);
    DestinationType getDestinationType();
    int getMaxSelectionCount();
    String getDestinationNumber();
    boolean isForGroup();
    boolean addSelectedVideo(VideoEntry ve);
    void removeSelectedVideo(VideoEntry ve);
    List<VideoEntry> getSelectedVideos();
}
