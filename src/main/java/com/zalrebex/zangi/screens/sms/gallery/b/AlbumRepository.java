/*
 * Supplies gallery data: all media as one list of HasType items, plus separate image album and
 * video album lists.
 */
package com.zalrebex.zangi.screens.sms.gallery.b;

import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;

import java.util.ArrayList;

public interface AlbumRepository {
    ArrayList<HasType> getAllMedia();
    ArrayList<AlbumEntry> getImageAlbums();
    ArrayList<VideoFilesFoldersFragment.AlbumEntry> getVideoAlbums();
}
