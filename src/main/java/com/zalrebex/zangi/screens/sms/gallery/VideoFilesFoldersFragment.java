/*
 * Lists video albums in a grid and, on a tap, asks the shared gallery selection to open the
 * thumbnail screen for that album's videos. Albums are read from MediaGalleryRepository on a new
 * background thread, and the adapter is attached on the UI thread afterwards. The selection model
 * is supplied from outside through setSelectionModel, so the click handler and lifecycle methods
 * check it for null. While resumed, selection changes toggle an info bar depending on whether only
 * videos or only images are selected. AlbumEntry is the parcelable album record carrying its cover
 * and video list.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.b.AlbumRepository;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoFilesFoldersFragment extends BaseScreenFragment {
    private final static String TAG = VideoFilesFoldersFragment.class.getCanonicalName();

    private VideoFilesFoldersAdapter albumAdapter;
    private ArrayList<AlbumEntry> albums = new ArrayList<>();
    private GridView videoGrid;
    private RelativeLayout selectionInfoContainer;
    private GalleryCallback selectionModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_files_folders_fragment, null);
        videoGrid = (GridView) view.findViewById(R.id.video_grid);
        selectionInfoContainer = (RelativeLayout) view.findViewById(R.id.selection_info_text_container);

        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The grid has no adapter until loading ends, so taps arrive only after albums are
                // shown; without a selection model a tap does nothing, otherwise the album's video
                // list is passed under the VIDEOS key.
                if(onClose() != null) {
                    ArrayList<VideoEntry> videos = albumAdapter.getItem(i).videos;
                    HashMap<GalleryExtraKey, Object> extra = new HashMap<>();
                    extra.put(GalleryExtraKey.VIDEOS, videos);
                    onClose().show(GalleryScreen.VIDEO_THUMBNAILS, extra);
                }
            }
        });
        onCreateContactRequested();
        return view;
    }

    public void onCreateContactRequested() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumRepository repository = MediaGalleryRepository.getInstance();
                // Runs off the UI thread; the albums field is replaced by the loaded list.
                albums = repository.getVideoAlbums();

                final Activity activity = getActivity();
                // If the fragment was detached while loading, there is no activity to post to, so
                // the result is dropped.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created and stored here, so albumAdapter stays null until
                        // this runs.
                        videoGrid.setAdapter(albumAdapter = new VideoFilesFoldersAdapter(activity, albums));
                    }
                });
            }
        }).start();
    }

    public void setSelectionModel(GalleryCallback selectionModel) {
        this.selectionModel = selectionModel;
    }

    public GalleryCallback onClose() {
        return selectionModel;
    }


    /**
     * Rechecks the info bar on every change, whatever item changed.
     */
    private GalleryUpdateListener selectionListener = new GalleryUpdateListener() {
        @Override
        public void notifyChanged(Object o, boolean selected) {
                getCount2();
        }
    };

    private void getCount2() {
        // Only videos selected hides the info bar and only images shows it; when both lists are
        // empty or both have items, the visibility is left as it was. Example: 2 videos and 0
        // images gives GONE.
        if(!onClose().getSelectedVideos().isEmpty() && onClose().getSelectedImages().isEmpty()) {
            selectionInfoContainer.setVisibility(View.GONE);
        } else if (onClose().getSelectedVideos().isEmpty() && !onClose().getSelectedImages().isEmpty()) {
            selectionInfoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a selection model there is nothing to read or listen to, so syncing and
        // registering are skipped.
        if (onClose() == null) {
            return;
        }
        // The bar is synced before listening so it reflects selections made while this screen was
        // paused.
        getCount2();
        onClose().registerUpdateEvent(selectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (onClose() == null) {
            return;
        }
        onClose().unregisterUpdateEvent(selectionListener);
    }

    /**
     * Album record holding a bucket id, a display name, a cover video and the videos in it, which
     * start empty and are filled through addVideo.
     */
    public static class AlbumEntry implements Parcelable {
        public int bucketId;
        public String name;
        public VideoEntry cover;
        public ArrayList<VideoEntry> videos = new ArrayList<>();

        public AlbumEntry(int bucketId, String name, VideoEntry cover) {
            this.bucketId = bucketId;
            this.name = name;
            this.cover = cover;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them: int, string, cover
         * parcelable, then the typed video list.
         */
        protected AlbumEntry(Parcel in) {
            bucketId = in.readInt();
            name = in.readString();
            cover = in.readParcelable(VideoEntry.class.getClassLoader());
            videos = in.createTypedArrayList(VideoEntry.CREATOR);
        }

        public void addVideo(VideoEntry entry) {
            videos.add(entry);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(bucketId);
            dest.writeString(name);
            dest.writeParcelable(cover, flags);
            dest.writeTypedList(videos);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Required by Parcelable so the platform can rebuild AlbumEntry objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<AlbumEntry> CREATOR = new Parcelable.Creator<AlbumEntry>() {
            @Override
            public AlbumEntry createFromParcel(Parcel in) {
                return new AlbumEntry(in);
            }

            @Override
            public AlbumEntry[] newArray(int size) {
                return new AlbumEntry[size];
            }
        };
    }
}
