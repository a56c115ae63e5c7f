/*
 * Drives a grid of video thumbnails for selection. Each cell shows the video's thumbnail, plus an
 * overlay color and a check icon when the gallery callback's selected list contains that entry.
 * getView builds or reuses a cell, loads the thumbnail, then applies the selection look.
 * updateItem lets the caller refresh one cell's selection look after a toggle. It touches only the
 * on-screen child of the grid passed at construction and falls back to a full refresh if that
 * fails.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zalrebex.zangi.screens.image.VideoThumbnailLoader;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference; indexOf in updateItem relies on VideoEntry equality to find the entry.
     */
    private ArrayList<VideoEntry> videos;
    private VideoThumbnailLoader albumsThumbnailsLoader;
    /**
     * Consulted on every bind; its selected videos decide each cell's overlay state.
     */
    private GalleryCallback screenManager;
    private GridView mTumbGrid;

    public VideoFilesThumbnailsAdapter(Context context, ArrayList<VideoEntry> videoEntries, GalleryCallback manager, GridView tumbGrid) {
        this.mTumbGrid = tumbGrid;
        this.screenManager = manager;
        this.mContext = context;
        this.videos = videoEntries;
        albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int index) {
        return videos.get(index);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VideoEntry fileEntity = videos.get(i);
        return getViewImageOutgoing(i, view, viewGroup, fileEntity);
    }

    private View getViewImageOutgoing(int index, View view, ViewGroup parent, VideoEntry file) {
        VideoThumbViewHolder videoThumbViewHolder;

        if (view == null) {
            videoThumbViewHolder = new VideoThumbViewHolder();
            // The builder fills the holder's fields, so they are ready before the tag is read back
            // on reuse.
            view = buildImageOutgoingView(file, videoThumbViewHolder, parent, index);
            view.setTag(videoThumbViewHolder);
        }else {
            videoThumbViewHolder = (VideoThumbViewHolder) view.getTag();
        }

        // Both steps run for new and recycled cells, so a recycled cell is rebound to this video's
        // thumbnail and selection state.
        fillImageOutgoingView(file, videoThumbViewHolder, index);
        updateImageOutgoingView(file, videoThumbViewHolder, index);

        return view;
    }

    private View buildImageOutgoingView(VideoEntry videoEntry, VideoThumbViewHolder holder, ViewGroup parent, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.video_file_thumb_item, parent, false);

        holder.thumbImage = (ImageView) view.findViewById(R.id.thumbImage);
        holder.videoThumbImage = (ImageView) view.findViewById(R.id.video_thumb_image);
        holder.selectedIcon = (ImageView) view.findViewById(R.id.selected_icon);

        holder.thumbImage.invalidate();
        holder.videoThumbImage.invalidate();

        view.setTag(holder);

        return view;
    }

    private void fillImageOutgoingView(VideoEntry file, VideoThumbViewHolder holder, int index) {
        albumsThumbnailsLoader.display(file, holder.thumbImage, R.drawable.def_imade_tumb);
    }

    private void updateImageOutgoingView(VideoEntry entry, VideoThumbViewHolder holder, int index) {
        // Selection is tested with contains, so it depends on VideoEntry equality. Selected cells
        // get one overlay color and a visible check icon; the others get the second color and the
        // icon is removed from layout.
        if (screenManager.getSelectedVideos().contains(entry)) {
            holder.videoThumbImage.setBackgroundColor(Color.parseColor("#88FFFFFF"));
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.videoThumbImage.setBackgroundColor(Color.parseColor("#001976D1"));
            holder.selectedIcon.setVisibility(View.GONE);
        }
        holder.thumbImage.invalidate();
        holder.videoThumbImage.invalidate();
    }

    static class VideoThumbViewHolder {
        ImageView thumbImage;
        ImageView videoThumbImage;
        ImageView selectedIcon;
    }

    public void updateItem(VideoEntry video) {
        if (video == null) {
            return;
        }
        int indexItem = videos.indexOf(video);
        if (indexItem >= 0) {
            try {
                // Grid children exist only for visible cells, so the adapter index is shifted by
                // the first visible position; for example, item 25 with first visible position 20
                // is child 5.
                int i = indexItem - mTumbGrid.getFirstVisiblePosition();
                View view = mTumbGrid.getChildAt(i);
                // A null child means the cell is off screen; it picks up the current state the
                // next time it is bound.
                if (view != null) {
                    VideoThumbViewHolder holder = (VideoThumbViewHolder) view.getTag();
                    updateImageOutgoingView(video, holder, indexItem);
                }
            } catch (Exception e) {
                notifyDataSetChanged();
            }
        }
    }

}
