/*
 * Shows the device's photos and videos in a grid inside the chat screen and lets the user pick
 * several to send or edit. loadMedia fetches everything from MediaGalleryRepository on a worker
 * thread. On the UI thread it then chooses between the grid, an empty view and a permission prompt
 * before handing the list to ChatGalleryAdapter. The adapter reports selection changes to the host
 * and toggles the edit button through visibilityListener. Through ItemsSource the chat screen
 * reads the selection with onClose and getCount and clears it with onCreateContactRequested, which
 * also runs whenever the fragment is hidden.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.callbacks.ItemsSource;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class ChatGalleryFragment extends BaseScreenFragment implements ItemsSource {

    private final String tag = ChatGalleryFragment.class.getCanonicalName();
    private RecyclerView recyclerView;
    private ChatGalleryAdapter adapter;
    private View emptyView;
    private View permissionView;
    private Button permissionButton;
    private GallerySelectionListener host;
    private ImageView editButton;

    private boolean needsLayoutRefresh = false;

    /**
     * Reloads the media list when the caller reports that the menu animation has finished.
     */
    public void onMenuAnimationEnd() {
        this.loadMedia();
    }

    @Override
    public void onCreateContactRequested() {
        // Clearing also hides the edit button and sends the host the empty list.
        adapter.clearSelection();
    }

    @Override
    public List<HasType> onClose() {
        // Returns the adapter's live selection list, not a copy.
        return adapter.getSelectedItems();
    }

    @Override
    public int getCount() {
        return adapter.getSelectedItems().size();
    }

    public interface GallerySelectionListener {
        void onSelectionChanged(List<HasType> items);
        void setEditMode(boolean isEdit);
    }
    /**
     * Lets the adapter show or hide the edit button without holding the fragment's views; the
     * adapter passes View.VISIBLE or View.GONE.
     */
    public interface FabVisibilityListener {
        void setFabVisibility(int visibility);
    }

    private GallerySelectionListener getHost() {
        return host;
    }

    public void setHost(GallerySelectionListener host) {
        this.host = host;
    }

    public FabVisibilityListener visibilityListener = new FabVisibilityListener() {
        @Override
        public void setFabVisibility(int visibility) {
            // Zoom-in plays when the button is shown and zoom-out otherwise, started before the
            // visibility changes. editButton is assigned in onCreateView, so this must not run
            // before then.
            if (visibility == View.VISIBLE) {
                editButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_btn_zoom_plus));
            } else {
                editButton.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.floating_btn_zoom_minus));
            }
            editButton.setVisibility(visibility);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_gallery_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = view.findViewById(R.id.empty_view);
        permissionView = view.findViewById(R.id.permission_view);

        permissionButton = (Button) view.findViewById(R.id.permission_settings_button);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the check in loadMedia, this call passes true and a callback; when the
                // callback reports done, the media are reloaded.
                PermissionHelper.checkPermissions(getActivity(), 1007, true, (permissions, done) -> {
                    if (done) loadMedia();
                });
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getSpanCount());
        // getHost() is read at this point, so setHost must be called before the view is created
        // for the adapter to report selection changes.
        adapter = new ChatGalleryAdapter(getActivity(), getHost(), visibilityListener);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The load runs on a worker thread; recyclerView, emptyView and permissionView are already
        // assigned, so its UI-thread step can use them.
        loadMedia();
        ImageView gallery = (ImageView) view.findViewById(R.id.gallery_floating_btn);
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotificationEngine.getInstance().getSoundService().setRotation(R.raw.open_screen);
                NotificationEngine.getInstance().getSoundService().resetRotation();

                Bundle bundle = new Bundle();
                // The destination number and group flag come from the conversation currently open
                // in the conversation service and reach the gallery under fixed keys.
                bundle.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().getConversationService().getCurrentConversation().getDestinationNumber());
                bundle.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().getConversationService().getCurrentConversation().isGroup());

                BaseScreenFragment.getNavigator().openGalleryWithOptions(getActivity(), DestinationType.SELECT_IMAGE_AND_VIDEO, bundle);
            }
        });

        editButton = (ImageView) view.findViewById(R.id.edit_floating_btn);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode is set on the host before the selection is handed off.
                host.setEditMode(true);
                NotificationEngine.getInstance().getSoundService().setRotation(R.raw.open_screen);
                NotificationEngine.getInstance().getSoundService().resetRotation();
                Bundle bundle = new Bundle();
                bundle.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().getConversationService().getCurrentConversation().getDestinationNumber());
                bundle.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().getConversationService().getCurrentConversation().isGroup());
                List<HasType> selectedItemsList =  adapter.getSelectedItems();
                List<PhotoEntry> photoEntries = new ArrayList<>();
                List<VideoEntry> videoEntries = new ArrayList<>();
                // Splits the selection by kind; entries that are neither kind are dropped.
                for (HasType entry : selectedItemsList) {
                    if (entry instanceof PhotoEntry) {
                        photoEntries.add(((PhotoEntry)entry));
                    } else if (entry instanceof VideoEntry) {
                        videoEntries.add((VideoEntry)entry);
                    }
                }
                // Only a selection of a single kind is put in the bundle, under "imageArrayList"
                // or "videoArrayList"; the adapter never lets both lists be non-empty. The casts
                // hold because both lists were created as ArrayList.
                if (photoEntries.size() > 0 && videoEntries.size() == 0) {
                    bundle.putParcelableArrayList("imageArrayList", (ArrayList<? extends Parcelable>) photoEntries);
                } else if (photoEntries.size() == 0 && videoEntries.size() > 0){
                    bundle.putParcelableArrayList("videoArrayList", (ArrayList<? extends Parcelable>) videoEntries);
                }

                // The result comes back to the activity under Constants.videoRequestCode.
                BaseScreenFragment.getNavigator().startActivityForResult(getActivity(), Constants.videoRequestCode, bundle);
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The column count is the screen width divided by 120 dp in pixels, rounded down by integer
     * division. For example, a 1080-pixel-wide screen on which 120 dp is 360 pixels gives 3
     * columns.
     */
    private int getSpanCount() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels / DimenUtils.dpToPx(120);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isVisible()) {
            // Rebuilds the grid with a span count for the new width, and restores the old
            // manager's saved state into the new one so the scroll position survives.
            Parcelable recyclerViewParcelable = recyclerView.getLayoutManager().onSaveInstanceState();
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getSpanCount());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewParcelable);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding the fragment drops the selection. Showing it again rebuilds the grid only when
        // needsLayoutRefresh was set, and clears the flag first.
        if (hidden) {
            onCreateContactRequested();
        } else if (needsLayoutRefresh) {
            needsLayoutRefresh = false;
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getSpanCount());
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    public void loadMedia() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the UI step is skipped when the fragment is no longer
                // attached to an activity.
                final List<HasType> media = MediaGalleryRepository.getInstance().getAllMedia();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (media != null && !media.isEmpty()) {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                    permissionView.setVisibility(View.GONE);
                                } else {
                                    // For a null or empty result, this check on code 1007, passing
                                    // false and no callback, decides whether the empty list means
                                    // no media (empty view) or no permission (permission prompt).
                                    if (PermissionHelper.checkPermissions(getActivity(), 1007, false, null)) {
                                        recyclerView.setVisibility(View.GONE);
                                        permissionView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);
                                    } else {
                                        recyclerView.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.GONE);
                                        permissionView.setVisibility(View.VISIBLE);
                                    }
                                }
                                // The adapter gets the result in every case, so a later empty load
                                // clears the old rows; failures in this step are logged rather
                                // than thrown.
                                adapter.setItems(media);
                            } catch (Exception e) {
                                Logger.error(tag, "Exception = " + e.toString());
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
