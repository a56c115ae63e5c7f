/*
 * Fills the thumbnail strip for the image-edit screen, in photo mode (mediaMode -1) or in video
 * mode. Tapping a thumbnail moves the activity's pager to that position and calls
 * setSelectedPosition, which moves the mask and remove button from the old holder to the new one.
 * A holder that is attached again rebuilds its highlight from selectedPosition in
 * onViewAttachedToWindow. Photo thumbnails go through ThumbnailBitmapLoader, while video
 * thumbnails are read from the media store during binding.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.sms.gallery.ThumbnailBitmapLoader;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumLabel;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.List;

public class ImageEditRecyclerAdapter extends RecyclerView.Adapter<ImageEditRecyclerAdapter.ThumbnailHolder> {

    private List<PhotoEntry> photoEntries;
    private List<VideoEntry> videoEntries;
    private ThumbnailBitmapLoader imageLoader;
    private ZangiImageEditActivity activity;
    /**
     * The position whose holder shows the mask and the remove button.
     */
    private int selectedPosition = 0;
    /**
     * Lets position 0 be highlighted on its first bind, and only once.
     */
    private boolean initialSelectionPending = true;
    // -1 when the adapter shows photos, otherwise it shows videos
    private int mediaMode;

    public ImageEditRecyclerAdapter(ZangiImageEditActivity activity, List<PhotoEntry> photoEntries) {
        this.activity = activity;
        this.photoEntries = photoEntries;
        // The loader is created with 100dp converted to pixels.
        this.imageLoader = new ThumbnailBitmapLoader(this.activity, DimenUtils.dpToPx(100));
        this.mediaMode = -1;
    }

    public ImageEditRecyclerAdapter(ZangiImageEditActivity activity, List<VideoEntry> videoEntries, int mediaMode) {
        this.activity = activity;
        this.videoEntries = videoEntries;
        this.imageLoader = new ThumbnailBitmapLoader(this.activity, DimenUtils.dpToPx(100));
        this.mediaMode = mediaMode;
    }

    public void setPhotoEntries(List<PhotoEntry> photoEntries) {
        this.photoEntries = photoEntries;
    }

    public void setVideoEntries(List<VideoEntry> videoEntries) {
        this.videoEntries = videoEntries;
    }

    /**
     * Hides the highlight at the old position, shows it at the new one, then stores the new
     * position. Holders that are not laid out are skipped here and pick up their state in
     * updateSelection when attached.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.setItemVisibility(this.selectedPosition, View.GONE);
        this.setItemVisibility(selectedPosition, View.VISIBLE);
        this.selectedPosition = selectedPosition;

    }

    public void setItemVisibility(int position, int visibility) {
        // Returns null for a position with no bound view, and in that case nothing changes.
        RecyclerView.ViewHolder holder = activity.getMyRecyclerView().findViewHolderForAdapterPosition(position);
        if (holder != null) {
            ((ThumbnailHolder) holder).maskView.setVisibility(visibility);
            ((ThumbnailHolder) holder).removeButton.setVisibility(visibility);
        }
    }

    @Override
    public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ThumbnailHolder holder, final int position) {
        bindHolder(holder, position);
    }

    /**
     * Compares layout positions: with selectedPosition 2, only the holder laid out at 2 shows its
     * mask and button. It also calls the base attach callback, because onViewAttachedToWindow
     * delegates here.
     */
    public void updateSelection(ThumbnailHolder holder) {
        if (holder.getLayoutPosition() != selectedPosition) {
            holder.maskView.setVisibility(View.GONE);
            holder.removeButton.setVisibility(View.GONE);
        } else {
            holder.maskView.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(final ThumbnailHolder holder) {
        updateSelection(holder);
    }

    @Override
    public int getItemCount() {
        return mediaMode == -1 ? photoEntries.size() : videoEntries.size();
    }

    public ThumbnailHolder createHolder(ViewGroup parent, int viewType) {
        View parentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_edit_recycler_item, parent, false);
        ThumbnailHolder holder = new ThumbnailHolder(parentView);
        return holder;
    }

    public void bindHolder(final ThumbnailHolder holder, final int position) {
        if (mediaMode == -1) {
            final PhotoEntry photoEntry = this.photoEntries.get(position);
            int mThumbSizeByRecyclerViewItem = ImageUtils.thumbSize;
            int mThumbSizeByRecyclerView = ImageUtils.thumbSize;
            // Both requested dimensions are ImageUtils.thumbSize, so the request is square.
            AlbumLabel albumLabel = new AlbumLabel(photoEntry.path, mThumbSizeByRecyclerViewItem, mThumbSizeByRecyclerView);
            this.imageLoader.loadImage(albumLabel, holder.thumbnailView, R.drawable.deletet_file);
            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored while the activity is in draw state. The position was
                    // captured when the holder was bound.
                    if (!activity.getIsInDrawState()) {
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                    }
                }
            });

            // Highlights the first item on its first bind. Once the flag is cleared, later rebinds
            // of position 0 no longer force the highlight after the selection has moved.
            if (initialSelectionPending && position == 0) {
                initialSelectionPending = false;
                holder.maskView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        } else {
            VideoEntry videoEntry = this.videoEntries.get(position);
            int mThumbSizeByRecyclerViewItem = ImageUtils.thumbSize;
            int mThumbSizeByRecyclerView = ImageUtils.thumbSize;
            Bitmap image;
            if (videoEntry != null) {
                // getThumbnail runs on the binding thread and blocks it while the media store
                // answers.
                image = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(), videoEntry.videoId, MediaStore.Video.Thumbnails.MINI_KIND, null);
            } else {
                image = ThumbnailUtils.createVideoThumbnail(videoEntry.path, MediaStore.Video.Thumbnails.MINI_KIND);
            }
            holder.thumbnailView.setImageBitmap(image);
            holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!activity.getIsInDrawState()) {
                        activity.getMyViewPager().setCurrentItem(position);
                        activity.getImageEditRecyclerAdapter().setSelectedPosition(position);
                    }
                }
            });

            // Applies the same one-time highlight of the first item as in photo mode.
            if (initialSelectionPending && position == 0) {
                initialSelectionPending = false;
                holder.maskView.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Holds the thumbnail, the selection mask and the remove button of one strip item.
     */
    public class ThumbnailHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnailView;
        private ImageView maskView;
        private ImageView removeButton;

        public ThumbnailHolder(View itemView) {
            super(itemView);
            this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail_imageView);
            this.maskView = (ImageView) itemView.findViewById(R.id.thumbnail_imageView_mask);
            this.removeButton = (ImageView) itemView.findViewById(R.id.remove_btn);
            // The listener is set once when the holder is created and stays the same across
            // rebinds.
            this.removeButton.setOnClickListener(activity.mClickListener);
        }
    }
}
