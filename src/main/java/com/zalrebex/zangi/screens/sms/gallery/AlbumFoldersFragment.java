/*
 * Shows the device's image albums as a grid and opens one album's photos when a cell is tapped.
 * Each resume reloads the album list on a worker thread, swaps it into the shared albums field,
 * then builds a fresh adapter on the UI thread. Taps read the album at the tapped position and
 * pass its photo list to the host callback. The callback must be set before the view is created,
 * or clicks, selection info and bottom bar changes do nothing.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.adapter.GalleryFoldersAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.b.AlbumRepository;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumFoldersFragment extends BaseScreenFragment {

    private static final String TAG = AlbumFoldersFragment.class.getCanonicalName();

    private GridView gridView;

    /**
     * Replaced wholesale by each background load, so taps always index into the list the current
     * adapter was built from.
     */
    private ArrayList<AlbumEntry> albums = new ArrayList<>();
    private GalleryFoldersAdapter adapter;
    private GalleryCallback callback;

    private RelativeLayout selectionInfoLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_folders_fragment_layout, null);

        selectionInfoLayout = (RelativeLayout) view.findViewById(R.id.selection_info);

        gridView = (GridView) view.findViewById(R.id.media_grid);

        // Tapping album N sends that album's photos under the PHOTOS key and asks the callback to
        // switch to the image thumbnails screen.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (getCallback() != null) {
                    ArrayList<PhotoEntry> photos = albums.get(position).photos;
                    HashMap<GalleryExtraKey, Object> extarMap = new HashMap<>();
                    extarMap.put(GalleryExtraKey.PHOTOS, photos);
                    getCallback().show(GalleryScreen.IMAGE_THUMBNAILS, extarMap);
                }
            }
        });

        // Folder browsing keeps the bottom selection bar shown so the user can see what is already
        // picked.
        if (getCallback() != null) {
            getCallback().setBottomSelectionViewVisibility(true);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        onCreateContactRequested();
        updateSelectionInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Runs the repository query off the main thread, then posts the adapter swap back to it,
     * because views may only be touched on the UI thread.
     */
    public void onCreateContactRequested() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumRepository repository = MediaGalleryRepository.getInstance();
                albums = repository.getImageAlbums();

                // The fragment may have been detached while the query ran, and then there is no
                // activity to post the UI update to.
                if (getActivity() == null) {
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setAdapter(adapter = new GalleryFoldersAdapter(getActivity(), albums));
                    }
                });
            }
        }).start();
    }

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }

    public GalleryCallback getCallback() {
        return callback;
    }

    /**
     * Only changes visibility for the two one-sided cases: images only hides the info, videos only
     * shows it. When both lists are empty or both are non-empty, the current visibility is kept.
     */
    private void updateSelectionInfo() {
        if (getCallback() == null) {
            return;
        }
        if (!getCallback().getSelectedImages().isEmpty() && getCallback().getSelectedVideos().isEmpty()) {
            selectionInfoLayout.setVisibility(View.GONE);
        } else if (getCallback().getSelectedImages().isEmpty() && !getCallback().getSelectedVideos().isEmpty()) {
            selectionInfoLayout.setVisibility(View.VISIBLE);
        }
    }
}
