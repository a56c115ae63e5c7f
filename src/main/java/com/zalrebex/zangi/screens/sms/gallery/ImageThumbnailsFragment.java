/*
 * Shows one album's photos as a thumbnail grid and turns taps into image selection, or into a
 * profile-image result when the destination asks for one. While resumed, it listens for gallery
 * updates so the adapter can redraw the changed entry. Pausing clears this album's photos from the
 * shared selection and stops listening. Photos and callback must be set before the view is
 * created; without photos the grid stays empty.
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

import com.zalrebex.zangi.adapter.GalleryImageThumbnailAdapter;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageThumbnailsFragment extends BaseScreenFragment {

    private static String TAG = ImageThumbnailsFragment.class.getCanonicalName();

    /**
     * Photos of the album being shown; onPause iterates over it to clear their selection.
     */
    private ArrayList<PhotoEntry> photos;

    private GalleryImageThumbnailAdapter adapter;
    private GalleryCallback callback;

    /**
     * Called by the callback for gallery changes and refreshes the single affected thumbnail in
     * the adapter.
     */
    private GalleryUpdateListener updateListener = new GalleryUpdateListener() {
        @Override
        public void notifyChanged(Object object, boolean isRemove) {
            adapter.updateItem((PhotoEntry) object);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Shared static flag: image taps set it false and video taps set it true.
            ZangiFileGalleryActivity.imgAndVideoSelectedFlag = false;

            PhotoEntry photoEntry = adapter.getItem(position);
            if (getCallback() != null) {
                // Profile mode returns the tapped photo's path at once. Every other destination
                // toggles it in the multi-selection.
                switch (getCallback().getDestinationType()) {
                    case SELECT_IMAGE_FOR_PROFILE:
                        HashMap<GalleryExtraKey, Object> map = new HashMap<>();
                        map.put(GalleryExtraKey.IMAGE_PATH, photoEntry.path);
                        getCallback().show(GalleryScreen.SET_RESULT_FOR_PROFILE, map);
                        break;
                    default:
                        File file = new File(photoEntry.path);
                        // Adds only a photo that is not yet selected and whose file still exists
                        // on disk.
                        if (!getCallback().getSelectedImages().contains(photoEntry) && file.exists()) {
                            getCallback().addSelectedImage(photoEntry);
                        } else {
                            Context context = getContext();
                            if (context != null) {
                                Toast.makeText(context, getString(R.string.not_supported_image), Toast.LENGTH_SHORT).show();
                            }
                            getCallback().removeSelectedImage(photoEntry);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Sets this screen's type and passes its tag to the base class when the fragment is
     * constructed.
     */
    public ImageThumbnailsFragment() {
        setCurrentScreen(ScreenType.THUMBNAIL_GALLERRY_FRAGMENT);
        setPendingNumber(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_albums_grid_layout, container, false);
        GridView gridView = (GridView) view.findViewById(R.id.items_tumbnails_grid);
        // The grid, its click handling and the action bar update are only set up when a photo list
        // was provided.
        if (getPhotos() != null) {
            adapter = new GalleryImageThumbnailAdapter(getCallback(), getActivity(), getPhotos(), gridView);
            gridView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            gridView.setOnItemClickListener(itemClickListener);
            if (getCallback() != null) {
                getCallback().setActionBarTitle(R.string.gallery_activity_title);
                getCallback().setBottomSelectionViewVisibility(true);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getCallback() == null) {
            return;
        }
        // Registering here and unregistering in onPause keeps updates flowing only while the
        // fragment is visible.
        getCallback().registerUpdateEvent(updateListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getCallback() == null) {
            return;
        }
        // Every photo of this album is removed from the shared selection when the screen leaves
        // the foreground.
        for (int i = 0; i < photos.size(); i++) {
            PhotoEntry photoEntry = photos.get(i);
            getCallback().removeSelectedImage(photoEntry);
        }
        getCallback().unregisterUpdateEvent(updateListener);
    }

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }

    public GalleryCallback getCallback() {
        return callback;
    }

    public void setPhotos(ArrayList<PhotoEntry> photos) {
        this.photos = photos;
    }

    public ArrayList<PhotoEntry> getPhotos() {
        return photos;
    }
}
