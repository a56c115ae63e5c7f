/*
 * Shows a folder's videos as a thumbnail grid and toggles each tapped video in the shared
 * selection held by the callback. While resumed it listens for gallery updates to refresh single
 * items, and pausing deselects all of this folder's videos and stops listening. Videos and
 * callback must be set before the view is created; the click handler indexes into the videos list.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoThumbnailsFragment extends BaseScreenFragment {

    private static final String TAG = VideoThumbnailsFragment.class.getCanonicalName();
    private GridView gridView;
    /**
     * Backs both the adapter and the click handler, which reads entries by grid position.
     */
    private ArrayList<VideoEntry> videos;
    private VideoFilesThumbnailsAdapter adapter;
    private GalleryCallback callback;

    /**
     * Called by the callback when a video entry changes and redraws just that thumbnail.
     */
    private GalleryUpdateListener updateListener = new GalleryUpdateListener() {
        @Override
        public void notifyChanged(Object object, boolean isRemove) {
            adapter.updateItem((VideoEntry) object);
        }
    };

    /**
     * Sets this screen's type and passes its tag to the base class when the fragment is
     * constructed.
     */
    public VideoThumbnailsFragment() {
        setCurrentScreen(ScreenType.VIDEO_THUMBNAIL_GALLERRY_FRAGMENT);
        setPendingNumber(TAG);
    }

    public void setVideos(ArrayList<VideoEntry> videos) {
        this.videos = videos;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_albums_layout, null);
        gridView = (GridView) view.findViewById(R.id.video_items_tumbnails_grid);
        // Built with the application context rather than the activity.
        adapter = new VideoFilesThumbnailsAdapter(ZangiApplication.getContext(), videos, getCallback(), gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A missing file shows the unsupported toast and leaves the selection unchanged.
                File file = new File(videos.get(position).path);
                if (getCallback() != null && file.exists()) {
                    // Marks that the latest selection tap was a video. Image taps reset this
                    // shared static flag.
                    ZangiFileGalleryActivity.imgAndVideoSelectedFlag = true;
                    VideoEntry videoEntry = (VideoEntry) adapter.getItem(position);
                    if (getCallback() != null) {
                        HashMap<GalleryExtraKey, Object> map = new HashMap<>();
                        map.put(GalleryExtraKey.VIDEO_ITEM, videos.get(position));
                        // A tap toggles: an unselected video is added and a selected one is
                        // removed.
                        if (!getCallback().getSelectedVideos().contains(videoEntry)) {
                            getCallback().addSelectedVideo(videoEntry);
                        } else {
                            getCallback().removeSelectedVideo(videoEntry);
                        }
                    }
                } else {
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        if (getCallback() != null) {
            getCallback().setActionBarTitle(R.string.gallery_activity_title);
        }
        return view;
    }

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }

    public GalleryCallback getCallback() {
        return callback;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getCallback() == null) {
            return;
        }
        getCallback().registerUpdateEvent(updateListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCallback() == null) {
            return;
        }
        // Every video of this folder is removed from the shared selection whenever the screen
        // pauses.
        for (int i = 0; i < videos.size(); i++) {
            VideoEntry videoEntry = videos.get(i);
            getCallback().removeSelectedVideo(videoEntry);
        }
        getCallback().unregisterUpdateEvent(updateListener);
    }
}
