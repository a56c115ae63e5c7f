/*
 * Backs a grid of photo and video thumbnails with a multi-select that the chat gallery uses to
 * pick media. Items arrive through setItems and are drawn by two holder types chosen from each
 * item's type, with thumbnails from separate photo and video loaders. Taps go through selectItem
 * or removeSelected, which keep selectedItems in step with photoCount and videoCount, enforce the
 * maximum selection size and refuse to mix photos with videos. A count moving between zero and one
 * drives the floating button through the FAB listener, and every tap reports the selection to the
 * host. Newly ticked items also get a bitmap cached under their file path.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.image.AlbumsThumbnailsLoader;
import com.zalrebex.zangi.screens.image.BitmapCache;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.image.VideoThumbnailLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.DimenUtils;
import com.zalrebex.zangi.utils.EmoticonHelper;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int viewTypePhoto = 0;
    private final int viewTypeVideo = 1;
    private Activity activity;
    private List<HasType> items = new ArrayList<>();
    /**
     * Items the user has ticked, in tap order. getSelectedItems hands out this same list, so
     * callers see later changes to it.
     */
    private List<HasType> selectedItems = new ArrayList<>();
    private AlbumsThumbnailsLoader photoLoader;
    private VideoThumbnailLoader videoLoader;
    private ChatGalleryFragment.GallerySelectionListener host;
    private ChatGalleryFragment.FabVisibilityListener fabListener;
    /**
     * Per-kind counts of selectedItems. At most one of them is non-zero at a time, because
     * selectItem rejects mixing kinds and clearSelection resets both.
     */
    private int videoCount = 0;
    private int photoCount = 0;

    public ChatGalleryAdapter(Activity activity, ChatGalleryFragment.GallerySelectionListener host, ChatGalleryFragment.FabVisibilityListener fabListener) {
        photoLoader = new AlbumsThumbnailsLoader(activity, ImageUtils.largeThumbSize);
        videoLoader = new VideoThumbnailLoader(activity);
        this.activity = activity;
        this.host = host;
        this.fabListener = fabListener;
    }

    private ChatGalleryFragment.GallerySelectionListener getHost() {
        return host;
    }

    /**
     * Stores the given list itself and redraws every row. selectedItems is not cleared, so entries
     * that contains() still matches keep their ticked look.
     */
    public void setItems(List<HasType> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<HasType> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Resets the counts and the selection together so they stay in step, tells the host about the
     * now-empty list, hides the floating button and redraws all rows to untick them. fabListener
     * must not be null here.
     */
    public void clearSelection() {
        videoCount = 0;
        photoCount = 0;
        selectedItems.clear();
        if (getHost() != null)
            getHost().onSelectionChanged(selectedItems);
        fabListener.setFabVisibility(View.GONE);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        HasType item = items.get(position);
        switch (item.getType()) {
            case PHOTO_ENTRY:
                return viewTypePhoto;
            case VIDEO_ENTRY:
                return viewTypeVideo;
            // Types other than photo and video get the photo layout, and later the photo loader.
            default:
                return viewTypePhoto;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case viewTypePhoto:
                viewHolder = new ItemViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.chat_gallery_adapter_item, parent, false));
                break;
            case viewTypeVideo:
                viewHolder = new VideoItemViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.chat_gallery_adapter_video_item, parent, false));
                break;

        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HasType item = items.get(position);
        // Both holder classes extend ItemViewHolder, so this cast holds for every row; the video
        // holder only adds the duration label.
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        switch (holder.getItemViewType()) {
            case viewTypePhoto:
                itemViewHolder.getImageView().buildDrawingCache(true);
                photoLoader.loadImage(item, itemViewHolder.getImageView(), R.drawable.def_imade_tumb);
                break;
            case viewTypeVideo:
                itemViewHolder.getImageView().buildDrawingCache(true);
                VideoEntry videoItem = (VideoEntry) item;
                videoLoader.loadImage(item, itemViewHolder.getImageView(), R.drawable.def_imade_tumb);
                ((VideoItemViewHolder) holder).durationText.setText(ImageUtils.formatDuration(videoItem.getDuration()));
                break;
        }
        // The ticked look is computed here and applied at the end of this method, because a
        // recycled holder may still show a previous item's state.
        boolean selected = selectedItems.contains(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isRemovable = false;
                // removeSelected returns true when the item was selected, so isRemovable ends
                // false and the row shows unticked. For an add, only ADDED_SUCCESSFUL ticks the
                // row; ADDED_UNSUCCESSFUL matches no case and leaves it unticked.
                if (selectedItems.contains(item)) {
                    isRemovable = !removeSelected(item);
                } else {
                    SelectionResult result = selectItem(item);
                    switch (result) {
                        case ADDED_SUCCESSFUL:
                            isRemovable = true;
                            break;
                        case VIDEO_WITH_PHOTO_LIMIT:
                            BaseScreenFragment.showCustomToastRes(ZangiApplication.getContext(), R.string.gallery_image_or_video_limit);
                            isRemovable = false;
                            break;
                        case VIDEO_WITH_VIDEO_LIMIT:
                            BaseScreenFragment.showCustomToastRes(ZangiApplication.getContext(), R.string.gallery_video_limit);
                            isRemovable = false;
                            break;
                        case MAX_COUNT_LIMIT:
                            // Fills the limit message with the same DimenUtils.getMaxSelectedCount
                            // value that selectItem checks against.
                            BaseScreenFragment.showCustomToast(ZangiApplication.getContext(), String.format(Locale.getDefault(), ZangiApplication.getContext().getString(R.string.gallery_selected_items_limit), DimenUtils.getMaxSelectedCount()));
                            isRemovable = false;
                            break;
                    }
                }
                // The host is told after every tap, including refused ones, and receives the live
                // selectedItems list.
                if (getHost() != null)
                    getHost().onSelectionChanged(selectedItems);

                if (isRemovable) {
                    itemViewHolder.getSelectedIcon().setImageResource(R.drawable.check_box_checked);
                    itemViewHolder.getSelectedMask().setVisibility(View.VISIBLE);
                    if (item instanceof VideoEntry) {
                        VideoEntry videoEntry = (VideoEntry) item;
                        // Looks for a loaded thumbnail under the item's string form. If one
                        // exists, a mutable copy is stored again under the file path; otherwise
                        // ThumbnailLoadTask builds one for the path in the background. Either way
                        // the bitmap ends up cached under the path.
                        Bitmap image = ImageLoader.getInstance().getBitmapFromCache(String.valueOf(item));
                        if (image != null) {
                            Bitmap bitmap = image.copy(image.getConfig(), true);
                            ImageLoader.getInstance().addBitmapToCache(videoEntry.path, bitmap);
                        } else {
                            new ChatGalleryAdapter.ThumbnailLoadTask(videoEntry.path, true).execute();
                        }
                    } else if (item instanceof PhotoEntry) {
                        PhotoEntry photoEntry = (PhotoEntry) item;
                        Bitmap image = ImageLoader.getInstance().getBitmapFromCache(String.valueOf(item));
                        if (image != null) {
                            Bitmap bitmap = image.copy(image.getConfig(), true);
                            ImageLoader.getInstance().addBitmapToCache(photoEntry.path, bitmap);
                        } else {
                            new ChatGalleryAdapter.ThumbnailLoadTask(photoEntry.path, false).execute();
                        }
                    }
                } else {
                    itemViewHolder.getSelectedIcon().setImageResource(R.drawable.check_box_gallery);
                    itemViewHolder.getSelectedMask().setVisibility(View.GONE);
                }
            }
        });
        // Uses the state read before the listener was set. The listener itself changes these views
        // directly on tap and does not notify the adapter.
        if (selected) {
            itemViewHolder.getSelectedIcon().setImageResource(R.drawable.check_box_checked);
            itemViewHolder.getSelectedMask().setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.getSelectedIcon().setImageResource(R.drawable.check_box_gallery);
            itemViewHolder.getSelectedMask().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A successful removal decrements the matching count, and the floating button is hidden when
     * that count reaches zero. Returns false, leaving the counts untouched, if the item was not
     * selected.
     */
    private boolean removeSelected(HasType item) {
        if (selectedItems.remove(item)) {
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    photoCount--;
                    if (photoCount == 0) {
                        fabListener.setFabVisibility(View.GONE);
                    }
                    break;
                case VIDEO_ENTRY:
                    videoCount--;
                    if (videoCount == 0) {
                        fabListener.setFabVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * The size limit is checked first, so a full selection reports MAX_COUNT_LIMIT even for a kind
     * that would also be refused. The mixing rule then answers VIDEO_WITH_PHOTO_LIMIT for either
     * kind and for any other type. Example: with a limit of 10 and 3 photos selected, a video is
     * refused with VIDEO_WITH_PHOTO_LIMIT, while a fourth photo is added and photoCount becomes 4.
     */
    private SelectionResult selectItem(HasType item) {
        final SelectionResult result;
        int limit = DimenUtils.getMaxSelectedCount();
        if (selectedItems.size() >= limit) {
            return SelectionResult.MAX_COUNT_LIMIT;
        }
        // Photos and videos cannot be selected together
        switch (item.getType()) {
            case PHOTO_ENTRY:
                if (videoCount != 0) {
                    result = SelectionResult.VIDEO_WITH_PHOTO_LIMIT;
                    return result;
                }
                break;
            case VIDEO_ENTRY:
                if (photoCount != 0) {
                    result = SelectionResult.VIDEO_WITH_PHOTO_LIMIT;
                    return result;
                }
                break;
            default:
                result = SelectionResult.VIDEO_WITH_PHOTO_LIMIT;
                return result;
        }

        // The button is shown only on the step from zero to one of a kind, so later additions do
        // not replay its zoom-in animation.
        if (selectedItems.add(item)) {
            switch (item.getType()) {
                case PHOTO_ENTRY:
                    if (photoCount == 0) {
                        fabListener.setFabVisibility(View.VISIBLE);
                    }
                    photoCount++;
                    break;
                case VIDEO_ENTRY:
                    if (videoCount == 0) {
                        fabListener.setFabVisibility(View.VISIBLE);
                    }
                    videoCount++;
                    break;
                default:
                    break;
            }
            return SelectionResult.ADDED_SUCCESSFUL;
        }
        return SelectionResult.ADDED_UNSUCCESSFUL;
    }

    private class VideoItemViewHolder extends ItemViewHolder {

        private TextView durationText;

        VideoItemViewHolder(View itemView) {
            super(itemView);
            durationText = (TextView) itemView.findViewById(R.id.video_duration_tv);
        }
    }

    /**
     * Holds the thumbnail, the overlay shown when the row is selected and the checkbox icon, each
     * looked up once when the row view is created.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private ImageView selectedMask;
        private ImageView selectedIcon;

        ItemViewHolder(View itemView) {
            super(itemView);
            setImageView((ImageView) itemView.findViewById(R.id.image_view));
            setSelectedMask((ImageView) itemView.findViewById(R.id.image_view_selected_mask));
            setSelectedIcon((ImageView) itemView.findViewById(R.id.selected_icon));
        }

        public ImageView getImageView() {
            return imageView;
        }

        public void setImageView(ImageView imageView) {
            this.imageView = imageView;
        }

        public ImageView getSelectedIcon() {
            return selectedIcon;
        }

        public ImageView getSelectedMask() {
            return selectedMask;
        }

        public void setSelectedIcon(ImageView selectedIcon) {
            this.selectedIcon = selectedIcon;
        }

        public void setSelectedMask(ImageView selectedMask) {
            this.selectedMask = selectedMask;
        }
    }

    /**
     * Outcome of selectItem, which the click handler maps to toasts and to the ticked state.
     */
    private enum SelectionResult {
        MAX_COUNT_LIMIT,
        VIDEO_WITH_PHOTO_LIMIT,
        VIDEO_WITH_VIDEO_LIMIT,
        ADDED_SUCCESSFUL,
        ADDED_UNSUCCESSFUL
    }
    /**
     * Fills the shared ImageLoader cache for one path off the main thread. It decodes a scaled
     * bitmap only when nothing is cached under that path yet, and it returns nothing and updates
     * no view.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Void, Void, Void> {

        private BitmapCache imageLoader = ImageLoader.getInstance();
        private String path;
        private Boolean isVideo;

        public ThumbnailLoadTask(String path_, Boolean isVideo_) {
            path = path_;
            isVideo = isVideo_;

        }

        @Override
        protected Void doInBackground(Void... params) {
            if (imageLoader.getBitmapFromCache(path) == null) {
                // isVideo is true for video entries and false for photo entries, as set in the
                // click handler.
                Bitmap image = EmoticonHelper.loadScaledBitmap(path, isVideo);
                imageLoader.addBitmapToCache(path, image);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void bitmap) {
            super.onPostExecute(bitmap);
        }
    }
}
