/*
 * Lists video albums for a picker. Each row shows a cover thumbnail, the album name and how many
 * videos the album holds. The album list is the caller's own list, held by reference, so the
 * caller's changes show after notifyDataSetChanged. Thumbnails go through a VideoThumbnailLoader
 * created for this adapter.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.screens.image.VideoThumbnailLoader;
import com.zalrebex.zangi.screens.sms.gallery.VideoFilesFoldersFragment;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<VideoFilesFoldersFragment.AlbumEntry> albumsSorted = null;
    private VideoThumbnailLoader albumsThumbnailsLoader;

    public VideoFilesFoldersAdapter(Context context, ArrayList<VideoFilesFoldersFragment.AlbumEntry> list) {
        this.mContext = context;
        this.albumsSorted = list;
        albumsThumbnailsLoader = new VideoThumbnailLoader(mContext);
    }

    @Override
    public int getCount() {
        return albumsSorted.size();
    }

    @Override
    public VideoFilesFoldersFragment.AlbumEntry getItem(int i) {
        return albumsSorted.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, and hasStableIds reports them as stable. That holds only while the
        // order of the caller's list does not change.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        AlbumViewHolder holder;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.photo_picker_album_layout, viewGroup, false);
            holder = new AlbumViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.media_photo_image);
            holder.albumName = (TextView) view.findViewById(R.id.album_name);
            holder.albumCount = (TextView) view.findViewById(R.id.album_count);
            view.setTag(holder);
        } else {
            holder = (AlbumViewHolder) view.getTag();
        }

        VideoFilesFoldersFragment.AlbumEntry albumEntry = albumsSorted.get(i);
        // The cover is loaded only when both the cover and its path are non-null; otherwise no
        // thumbnail load is started for this row.
        if (albumEntry.cover != null && albumEntry.cover.path != null) {
            albumsThumbnailsLoader.display(albumEntry.cover, holder.image, R.drawable.def_imade_tumb);
        }
        holder.albumName.setText(albumEntry.name);
        // The count is the size of the album's video list, turned into text by string
        // concatenation; for example, 12 videos show "12".
        holder.albumCount.setText("" + albumEntry.videos.size());
        return view;
    }

    @Override
    public boolean isEmpty() {
        // Treats a null list as empty, as well as a list with no entries.
        return albumsSorted == null || albumsSorted.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Every row is selectable.
     */
    @Override
    public boolean isEnabled(int i) {
        return true;
    }

    /**
     * Caches the three views of a row; the holder is kept in the row's tag.
     */
    static class AlbumViewHolder {
        ImageView image;
        TextView albumName;
        TextView albumCount;
    }
}
