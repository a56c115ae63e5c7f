/*
 * Hosts the gallery screens for picking images, videos, documents or media files, and reads the
 * destination type, number, group flag and any earlier selection from the launching intent. The
 * destination type chooses the first screen. Each screen is a fragment shown by show() through
 * showFragment(), which tags the fragment and names its back stack entry after the GalleryScreen
 * constant; asking for a screen that is already present pops the back stack instead. Images and
 * videos are kept in two lists, and each add or remove notifies the registered listeners, one of
 * which refreshes the count label and the Done button. The static imgAndVideoSelectedFlag decides
 * which list is counted and which is passed on when SEND_FILE hands the selection to the edit
 * activity or returns it as the result.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.image.BitmapCache;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.gallery.a.DestinationType;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryExtraKey;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.EmoticonHelper;
import com.zalrebex.zangi.utils.ProgressHelper;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ZangiFileGalleryActivity extends AppModeNotifierActivity implements GalleryCallback {
    public static final String TAG = "ZangiFileGalleryActivity";
    public static final String DESTINATION_NUMBER_KEY = "DESTINATION_NUMBER_KEY";
    public static final String DESTINATION_ENUM_KEY = "DESTINATION_ENUM_KEY";
    public static final String TAKEN_MEDIA_PATH = "TAKEN_MEDIA_PATH";
    public static final String IS_FOR_GROUP = "IS_FOR_GROUP";
    public static final String IMAGE_EDIT_ARRAY_LIST = "imageArrayList";
    public static final String Video_EDIT_ARRAY_LIST = "videoArrayList";
    public static final String HAVE_SELECTED_LIST = "HAVE_SELECTED_LIST";
    /**
     * Static, so it is shared by every instance and outlives a single launch; this class only
     * reads it. False means counts and Done use the image list; true means they use the video
     * list.
     */
    public static boolean imgAndVideoSelectedFlag = false;

    private TextView mCountTv;
    private TextView mDoneTv;
    private View mBottomSelectionView;

    private DestinationType mDestinationType;
    private String mDestinationNumber;
    /**
     * A SelectedImageList, so removal matches on path and works with a different PhotoEntry object
     * that has the same path.
     */
    private SelectedImageList mSelectedImages = new SelectedImageList();
    private List<VideoEntry> mSelectedVideos = new ArrayList<>();
    private boolean isFroGroup = false;
    /**
     * Notified after each add or remove; onCreate registers the listener that drives the count
     * label.
     */
    private List<GalleryUpdateListener> selectionChangeListeners = new ArrayList<>();
    /**
     * Stays false until the first fragment is shown, so the starting screen is not put on the back
     * stack and Back from it falls through to the activity.
     */
    private boolean mAddToStack = false;

    /**
     * Assigned in the constructor and cleared in onDestroy. Being weak, this static holder does
     * not keep a destroyed activity reachable.
     */
    private static WeakReference<AppCompatActivity> sInstance;

    public ZangiFileGalleryActivity() {
        sInstance = new WeakReference<AppCompatActivity>(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_gllery_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        Intent intent = getIntent();

        // Read from a serializable extra; the bundle values below are stored before this is
        // checked.
        DestinationType destinationType = null;
        if (intent != null) {
            destinationType = (DestinationType) intent.getSerializableExtra(DESTINATION_ENUM_KEY);

            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                setDestinationNumber(bundle.getString(DESTINATION_NUMBER_KEY));
                setForGroup(bundle.getBoolean(IS_FOR_GROUP, false));

                boolean isSelectedListAdded = bundle.getBoolean(HAVE_SELECTED_LIST, false);

                // An earlier selection is restored only when HAVE_SELECTED_LIST is true. Images
                // take precedence: the video list is read only when the image list extra is
                // absent.
                if (isSelectedListAdded) {
                    ArrayList<PhotoEntry> selectedImagesList = bundle.getParcelableArrayList(IMAGE_EDIT_ARRAY_LIST);
                    if (selectedImagesList != null) {
                        setSelectedImages(bundle.getParcelableArrayList(IMAGE_EDIT_ARRAY_LIST));
                    } else {
                        setSelectedVideos(bundle.getParcelableArrayList(Video_EDIT_ARRAY_LIST));
                    }
                }
            }
        }

        // With no destination type there is no screen to choose, so the activity closes before any
        // view lookup.
        if (destinationType == null) {
            finish();
            return;
        }

        setDestinationType(destinationType);

        mBottomSelectionView = findViewById(R.id.gallery_selection_view);
        View cancelBtn = findViewById(R.id.cancel_btn);
        mCountTv = (TextView) findViewById(R.id.count);
        mDoneTv = (TextView) findViewById(R.id.done_btn);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setShowHideAnimationEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The progress dialog is shown and dismissed around a synchronous show(SEND_FILE), which
        // forwards the selection and finishes this activity.
        mDoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProgressHelper.showProgress(ZangiFileGalleryActivity.this, "", getString(R.string.please_wait), true);
                show(GalleryScreen.SEND_FILE, null);
                ProgressHelper.dismissProgress();
            }
        });

        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Keeps the Done button and the "selected/max" label in step with whichever list the
        // static flag selects.
        registerUpdateEvent(new GalleryUpdateListener() {
            @Override
            public void notifyChanged(Object o, boolean isSelectionAdded) {
                int selectedImageCount = getSelectedImagesCount();
                int selectedVideoCount = getSelectedVideosCount();

                if (!imgAndVideoSelectedFlag) {
                    onSelectionChangeFunctional(selectedImageCount);
                } else {
                    onSelectionChangeFunctional(selectedVideoCount);
                }
            }
        });

        // Initial refresh, so a restored selection is reflected before any change event arrives.
        if (!imgAndVideoSelectedFlag) {
            onSelectionChangeFunctional(getSelectedImagesCount());
        } else {
            onSelectionChangeFunctional(getSelectedVideosCount());
        }
        // Passes true, but setBottomSelectionViewVisibility forces the bar hidden for the profile,
        // media-file and document modes.
        setBottomSelectionViewVisibility(true);
        GalleryScreen screen = null;
        switch (getDestinationType()) {
            case SELECT_IMAGE_AND_VIDEO:
                screen = GalleryScreen.IMAGE_AND_VIDEO_TABS;
                break;
            case SELECT_IMAGE:
                screen = GalleryScreen.IMAGE_FOLDERS;
                break;
            case SELECT_VIDEO:
                screen = GalleryScreen.VIDEO_FOLDERS;
                break;
            case SELECT_DOCUMENT:

                screen = GalleryScreen.FILES_DOCUMENTS;
                break;
            case SELECT_MEDIA_FILE:

                screen = GalleryScreen.FILES_MEDIA;
                break;
            case SELECT_IMAGE_FOR_PROFILE:
                screen = GalleryScreen.IMAGE_FOLDERS;
                break;
            // Image taken outside the gallery: its TAKEN_MEDIA_PATH becomes a selected entry,
            // subject to the selection limit, and SEND_FILE forwards it right away without showing
            // any gallery screen.
            case ADD_DESCRIPTION_TO_IMAGE:
                String imagePath = null;
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    imagePath = bundle.getString(TAKEN_MEDIA_PATH);
                }
                PhotoEntry photoEntry = new PhotoEntry();
                photoEntry.path = imagePath;
                addSelectedImage(photoEntry);
                screen = GalleryScreen.SEND_FILE;
                break;
            // The taken video is added and VIDEO_PREVIEW is shown with null extras, so the preview
            // uses the first selected video.
            case ADD_DESCRIPTION_TO_VIDEO:
                String imageVideo = null;
                Bundle bundle1 = getIntent().getExtras();
                if (bundle1 != null) {
                    imageVideo = bundle1.getString(TAKEN_MEDIA_PATH);
                }
                VideoEntry videoEntry = new VideoEntry(imageVideo);
                videoEntry.path = imageVideo;
                addSelectedVideo(videoEntry);
                screen = GalleryScreen.VIDEO_PREVIEW;
                break;
        }

        // The screen stays null for a destination type with no case above, and show() then
        // finishes the activity.
        show(screen, null);

        // This gallery is registered with ConversationManager only while a call activity reference
        // exists.
        if (ConversationManager.INSTANCE.getCallActivityRef() != null) {
            ConversationManager.INSTANCE.setFileGalleryRef(new WeakReference<ZangiFileGalleryActivity>(this));
        }
    }

    /**
     * The count comes from either list, depending on the caller. Done is enabled only when it is
     * above zero. For example, 3 selected with a maximum of 10 shows "3/10".
     */
    private void onSelectionChangeFunctional(int selectedImageCount) {
        if (selectedImageCount > 0) {
            mDoneTv.setEnabled(true);
        } else {
            mDoneTv.setEnabled(false);
        }

        int maxSelectionCount = getMaxSelectionCount();
        String countStr = String.format(Locale.getDefault(), "%d/%d", selectedImageCount, maxSelectionCount);
        mCountTv.setText(countStr);
    }

    @Override
    public DestinationType getDestinationType() {
        return mDestinationType;
    }

    public void setDestinationType(DestinationType destinationType) {
        mDestinationType = destinationType;
    }

    public void setDestinationNumber(String destinationNumber) {
        mDestinationNumber = destinationNumber;
    }

    @Override
    public boolean isForGroup() {
        return isFroGroup;
    }

    public void setForGroup(boolean forGroup) {
        isFroGroup = forGroup;
    }
    @Override
    public String getDestinationNumber() {
        return mDestinationNumber;
    }

    @Override
    public void setActionBarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    public void setActionBarTitle(CharSequence title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The image, video and image-description modes, and any type not listed, keep the value passed
     * in; only the profile, media-file and document modes force it to false.
     */
    @Override
    public void setBottomSelectionViewVisibility(boolean isVisible) {
        switch (getDestinationType()) {
            case SELECT_IMAGE_AND_VIDEO:

                break;
            case SELECT_IMAGE:

                break;
            case SELECT_VIDEO:

                break;
            case SELECT_IMAGE_FOR_PROFILE:
            case SELECT_MEDIA_FILE:
            case SELECT_DOCUMENT:
                isVisible = false;
                break;
            case ADD_DESCRIPTION_TO_IMAGE:
                break;
        }

        if (isVisible == true) {
            mBottomSelectionView.setVisibility(View.VISIBLE);
        } else {
            mBottomSelectionView.setVisibility(View.GONE);
        }
    }

    /**
     * A null screen finishes the activity. If a fragment tagged with the screen's name already
     * exists, the back stack is popped inclusively to the entry with that name and nothing new is
     * created. If no entry has that name, the pop goes from the first entry. For example, with
     * IMAGE_FOLDERS as the unstacked root and IMAGE_THUMBNAILS above it, asking for IMAGE_FOLDERS
     * pops entry 0 inclusively and returns to the folders.
     */
    @Override
    public void show(GalleryScreen screen, HashMap<GalleryExtraKey, Object> extraParams) {
        if (screen == null) {
            finish();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        Fragment tempFragment = fragmentManager.findFragmentByTag(screen.name());
        if (tempFragment != null) {
            String fragmentName = null;
            int backStackCount = fragmentManager.getBackStackEntryCount();
            for (int i = 0; i < backStackCount; i++) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
                if (screen.name().equals(entry.getName())) {
                    fragmentName = entry.getName();
                    break;
                }
            }
            if (fragmentName == null) {
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    if (fragmentManager.getBackStackEntryAt(0) != null) {
                        fragmentName = fragmentManager.getBackStackEntryAt(0).getName();
                    }
                }
            }

            fragmentManager.popBackStack(fragmentName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        // Each fragment case builds a new fragment and gives it this activity as its callback,
        // selection model or host before showing it.
        switch (screen) {
            case IMAGE_AND_VIDEO_TABS: {
                ImageAndVideoGalleryFragment imageAndVideoGalleryFragment = new ImageAndVideoGalleryFragment();
                imageAndVideoGalleryFragment.setCallback(this);
                showFragment(screen, imageAndVideoGalleryFragment);
                break;
            }
            case IMAGE_FOLDERS: {
                AlbumFoldersFragment albumFoldersFragment = new AlbumFoldersFragment();
                albumFoldersFragment.setCallback(this);
                showFragment(screen, albumFoldersFragment);
                setActionBarTitle(R.string.albums_title);
                break;
            }
            case VIDEO_FOLDERS: {
                VideoFilesFoldersFragment videoFolderFragment = new VideoFilesFoldersFragment();
                videoFolderFragment.setSelectionModel(this);
                showFragment(screen, videoFolderFragment);
                setActionBarTitle(R.string.albums_title);
                break;
            }
            case IMAGE_THUMBNAILS: {
                ImageThumbnailsFragment imageThumbnailsFragment = new ImageThumbnailsFragment();
                // IMAGE_THUMBNAILS and VIDEO_THUMBNAILS expect a non-null extraParams holding the
                // list under PHOTOS or VIDEOS.
                ArrayList<PhotoEntry> photos = (ArrayList) extraParams.get(GalleryExtraKey.PHOTOS);
                imageThumbnailsFragment.setPhotos(photos);
                imageThumbnailsFragment.setCallback(this);
                showFragment(screen, imageThumbnailsFragment);
                break;
            }
            case VIDEO_THUMBNAILS: {
                VideoThumbnailsFragment videoThumbnailsFragment = new VideoThumbnailsFragment();
                ArrayList<VideoEntry> videos = (ArrayList<VideoEntry>) extraParams.get(GalleryExtraKey.VIDEOS);
                videoThumbnailsFragment.setVideos(videos);
                videoThumbnailsFragment.setCallback(this);
                showFragment(screen, videoThumbnailsFragment);
                break;
            }
            case FILES_DOCUMENTS: {
                DocumentFilesFragment imageFileListFragment = new DocumentFilesFragment();
                imageFileListFragment.setCallback(this);
                showFragment(screen, imageFileListFragment);
                break;
            }
            case FILES_MEDIA: {
                AudioFileListFragment audioFileListFragment = new AudioFileListFragment();
                audioFileListFragment.setHost(this);
                showFragment(screen, audioFileListFragment);
                break;
            }
            // No fragment here: the selection is forwarded and this activity finishes.
            case SEND_FILE: {
                startZangiImageEditActivity();
                break;
            }

            // The thumbnail is looked up under the entry's string form, and a hit is stored again
            // under its path. On a miss, a ThumbnailLoadTask loads it by path in the background.
            // With null extras the first selected video is used, so the video list must not be
            // empty then.
            case VIDEO_PREVIEW: {
                VideoPreviewFragment fragment = new VideoPreviewFragment();
                if (extraParams != null) {
                    VideoEntry videoEntry = (VideoEntry) extraParams.get(GalleryExtraKey.VIDEO_ITEM);
                    Bitmap thumb = ImageLoader.getInstance().getBitmapFromCache(String.valueOf(videoEntry));
                    if (thumb != null) {
                        ImageLoader.getInstance().addBitmapToCache(videoEntry.path, thumb);
                    } else {
                        ThumbnailLoadTask task = new ThumbnailLoadTask(videoEntry.path, true);
                        task.execute();
                    }
                    fragment.setVideoEntry(videoEntry);
                } else {

                    fragment.setVideoEntry((VideoEntry) getSelectedVideos().get(0));

                    Bitmap thumb = ImageLoader.getInstance().getBitmapFromCache(String.valueOf((getSelectedVideos().get(0))));
                    if (thumb != null) {
                        ImageLoader.getInstance().addBitmapToCache(getSelectedVideos().get(0).path, thumb);
                    } else {
                        ThumbnailLoadTask task = new ThumbnailLoadTask(getSelectedVideos().get(0).path, true);
                        task.execute();
                    }
                }
                fragment.setHost(this);
                showFragment(screen, fragment);
                break;
            }
            // Needs IMAGE_PATH in extraParams. The path is returned both as an extra and as the
            // intent's data URI with RESULT_OK, and the activity then finishes.
            case SET_RESULT_FOR_PROFILE:

                String imagePath = (String) extraParams.get(GalleryExtraKey.IMAGE_PATH);
                Intent intent = new Intent();
                intent.putExtra("com.simusamobi.voip.PHOTO_URI", imagePath);
                intent.setData(Uri.parse(imagePath));
                setResult(RESULT_OK, intent);
                finish();
                break;

        }
    }

    /**
     * The bundle carries only one list, chosen by the static flag. When ZangiImageEditActivity
     * started this activity for a result, the bundle goes back as that result. Otherwise the
     * destination number and group flag are added and the next activity is started through the
     * screen service. This activity finishes in both cases.
     */
    private void startZangiImageEditActivity() {
        Bundle bundle = null;

        bundle = new Bundle();
        if (!imgAndVideoSelectedFlag) {
            bundle.putParcelableArrayList(IMAGE_EDIT_ARRAY_LIST, mSelectedImages);
        } else {
            bundle.putParcelableArrayList(Video_EDIT_ARRAY_LIST, (ArrayList<VideoEntry>) mSelectedVideos);
        }

        if (getCallingActivity() != null && getCallingActivity().getClassName().equals(ZangiImageEditActivity.class.getName())) {
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
        } else {

            bundle.putString(ZangiFileGalleryActivity.DESTINATION_NUMBER_KEY, getDestinationNumber());
            bundle.putBoolean(ZangiFileGalleryActivity.IS_FOR_GROUP, isForGroup());
            getScreenService().startActivity2(this, bundle);
        }
        finish();
    }

    /**
     * The tag and the back stack name are both the screen name, which show() relies on to find an
     * existing screen. commitAllowingStateLoss lets the commit go through after the state is
     * saved, at the cost that the transaction may be lost on restore.
     */
    private void showFragment(GalleryScreen screen, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_holder, fragment, screen.name());
        if (mAddToStack) {
            transaction.addToBackStack(screen.name());
        }
        mAddToStack = true;
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops inclusively from the first back stack entry, which leaves only the root fragment. At
     * least one back stack entry must exist, since entry 0 is read directly.
     */
    public void goBackFirstScreen() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);
        if (entry != null) {
            fragmentManager.popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public void back() {
        onBackPressed();
    }

    @Override
    public boolean addSelectedImage(PhotoEntry photoEntry) {
        boolean isItemAdded = false;

        if (canAddFile(getSelectedImages()) == true) {
            isItemAdded = mSelectedImages.add(photoEntry);
            for (GalleryUpdateListener selectionChangeListener : selectionChangeListeners) {
                selectionChangeListener.notifyChanged(photoEntry, true);
            }
        } else {
            int maxSelectionCount = getMaxSelectionCount();
            String countStr = String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), maxSelectionCount);
            BaseScreenFragment.showCustomToast(this, countStr);
        }
        return isItemAdded;
    }

    @Override
    public void removeSelectedImage(PhotoEntry photoEntry) {
        mSelectedImages.remove(photoEntry);
        for (GalleryUpdateListener selectionChangeListener : selectionChangeListeners) {
            selectionChangeListener.notifyChanged(photoEntry, false);
        }
    }

    @Override
    public boolean addSelectedVideo(VideoEntry videoEntry) {
        boolean isItemAdded = false;

        if (canAddFile(getSelectedVideos()) == true) {
            isItemAdded = mSelectedVideos.add(videoEntry);
            for (GalleryUpdateListener selectionChangeListener : selectionChangeListeners) {
                selectionChangeListener.notifyChanged(videoEntry, true);
            }
        } else {
            int maxSelectionCount = getMaxSelectionCount();
            String countStr = String.format(Locale.getDefault(), getString(R.string.gallery_selected_items_limit), maxSelectionCount);
            BaseScreenFragment.showCustomToast(this, countStr);
        }
        return isItemAdded;
    }

    @Override
    public void removeSelectedVideo(VideoEntry videoEntry) {
        mSelectedVideos.remove(videoEntry);
        for (GalleryUpdateListener selectionChangeListener : selectionChangeListeners) {
            selectionChangeListener.notifyChanged(videoEntry, false);
        }
    }

    /**
     * True only while the list size is strictly below the maximum, which is the same limit the
     * count label shows.
     */
    private boolean canAddFile(List files) {
        int maxSelectionCount = getMaxSelectionCount();
        if (files.size() < maxSelectionCount) {
            return true;
        }

        return false;
    }

    @Override
    public int getMaxSelectionCount() {
        return DimenUtils.getMaxSelectionCount();
    }

    /**
     * No duplicate check, so a listener registered twice is notified twice per change.
     */
    @Override
    public void registerUpdateEvent(GalleryUpdateListener updateListener) {
        selectionChangeListeners.add(updateListener);
    }

    @Override
    public void unregisterUpdateEvent(GalleryUpdateListener updateListener) {
        selectionChangeListeners.remove(updateListener);
    }

    @Override
    public List<PhotoEntry> getSelectedImages() {
        return mSelectedImages;
    }

    /**
     * Appends to the current list without applying the selection limit or notifying listeners.
     */
    public void setSelectedImages(List<PhotoEntry> toSetImagesList) {
        if (toSetImagesList != null) {
            for (PhotoEntry photoEntry : toSetImagesList) {
                mSelectedImages.add(photoEntry);
            }
        }
    }

    /**
     * Like setSelectedImages: appends, with no limit and no notification.
     */
    public void setSelectedVideos(List<VideoEntry> toSetImagesList) {
        if (toSetImagesList != null) {
            for (VideoEntry videoEntry : toSetImagesList) {
                mSelectedVideos.add(videoEntry);
            }
        }
    }

    @Override
    public List<VideoEntry> getSelectedVideos() {
        return mSelectedVideos;
    }

    public int getSelectedVideosCount() {
        return mSelectedVideos.size();
    }

    public int getSelectedImagesCount() {
        return mSelectedImages.size();
    }

    /**
     * Adds the image and video counts, unlike the label, which shows only one of them.
     */
    public int getAllSelectedItemsCount() {
        return getSelectedImagesCount() + getSelectedVideosCount();
    }

    /**
     * Clears in place and does not notify listeners.
     */
    public void clearSelectedImages() {
        mSelectedImages.clear();
    }

    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getSelectedVideos
     * keeps its old items. Listeners are not notified.
     */
    public void clearSelectedVideos() {
        mSelectedVideos = new ArrayList<>();
    }

    public void clearAllSelectedItems() {
        clearSelectedImages();
        clearSelectedVideos();
    }

    /**
     * The sound service is called with close_panel before the default handling, which pops a
     * stacked fragment or finishes the activity.
     */
    @Override
    public void onBackPressed() {
        NotificationEngine.getInstance().getSoundService().setRotation(R.raw.close_panel);
        NotificationEngine.getInstance().getSoundService().resetRotation();
        super.onBackPressed();
    }

    /**
     * The toolbar's up arrow is handled as Back, and the superclass result is still returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference makes finishInstance do nothing once this activity is
        // destroyed.
        super.onDestroy();
        sInstance = null;
    }

    /**
     * Finishes the activity held by the static weak reference, if it is still set and not
     * collected.
     */
    public static void finishInstance() {
        if (sInstance != null && sInstance.get() != null) {
            sInstance.get().finish();
        }
    }


    /**
     * ArrayList whose contains, through indexOf, and remove(Object) compare path strings. A null
     * argument matches a null element. A non-null argument must be a PhotoEntry, and paths
     * compared must be non-null. lastIndexOf and equals are not overridden.
     */
    public static class SelectedImageList extends ArrayList<PhotoEntry>{

        @Override

        // Entries are matched by their path, not by identity.
        public int indexOf(Object object) {
            if (object == null) {
                for (int i = 0; i < size(); i++) {
                    if (get(i) == null)
                        return i;
                }
            } else {
                for (int i = 0; i < size(); i++) {
                    if (((PhotoEntry) object).path.equals((this.get(i).path)))
                        return i;
                }
            }
            return -1;
        }

        @Override
        public boolean remove(Object object) {
            if (object == null) {
                for (int i = 0; i < size(); i++) {
                    if (get(i) == null) {
                        remove(i);
                        return true;
                    }
                }
            } else {
                for (int i = 0; i < size(); i++) {
                    if (((PhotoEntry) object).path.equals((this.get(i).path))) {
                        remove(i);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Static, so it holds no reference to the activity. The bitmap is decoded off the main thread
     * and stored in the shared ImageLoader cache under its path; the result value is always null.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {

        private BitmapCache cache = ImageLoader.getInstance();

        private String path;
        private Boolean isVideo;

        @Override
        protected Void doInBackground(Void... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Void s) {
            onLoadFinished(s);
        }

        public ThumbnailLoadTask(String path, Boolean isVideo) {
            this.path = path;
            this.isVideo = isVideo;
        }

        /**
         * Skips the decode when the path is already in the cache. The check and the store are
         * separate steps, so two tasks for the same path may both decode it.
         */
        protected Void loadThumbnail(Void... params) {
            if (cache.getBitmapFromCache(path) == null) {
                Bitmap bitmap = EmoticonHelper.loadScaledBitmap(path, isVideo);
                cache.addBitmapToCache(path, bitmap);
            }
            return null;
        }

        /**
         * Only calls the base onPostExecute. Nothing here notifies the preview that the thumbnail
         * is now cached.
         */
        protected void onLoadFinished(Void voit) {
            super.onPostExecute(voit);
        }
    }
}
