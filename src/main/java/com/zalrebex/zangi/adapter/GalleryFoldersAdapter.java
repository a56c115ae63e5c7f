/*
 * Lists photo albums, each row showing a cover thumbnail, the album name and its photo count, in
 * the order of the list given to the constructor. Each row's views are cached in a holder kept as
 * the view tag. Covers load through one AlbumsThumbnailsLoader created per adapter, with a default
 * drawable as the placeholder.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangi.screens.image.AlbumsThumbnailsLoader;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class GalleryFoldersAdapter extends BaseAdapter{
	
	private ArrayList<AlbumEntry> albumsSorted= null;
	private AlbumsThumbnailsLoader albumsThumbnailsLoader;

	private Context mContext;

	static class GalleryFolderViewHolder {
		
		ImageView albumThumbnail;
		TextView albumName;
		TextView albumCount;
	}


	public GalleryFoldersAdapter(Context context,  ArrayList<AlbumEntry> objects) {
		mContext = context;
		this.albumsSorted = objects;
		albumsThumbnailsLoader = new AlbumsThumbnailsLoader(mContext);
	}

	@Override
	public int getCount() {
		return albumsSorted.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Albums are not exposed through this method; it always returns null.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		GalleryFolderViewHolder holder;
		if (convertView == null) {
			LayoutInflater vi1 = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = vi1.inflate(R.layout.photo_picker_album_layout, parent, false);
			holder = new GalleryFolderViewHolder();
			
			holder.albumThumbnail = (ImageView) vi.findViewById(R.id.media_photo_image);
			holder.albumName = (TextView) vi.findViewById(R.id.album_name);
			holder.albumCount = (TextView) vi.findViewById(R.id.album_count);

			vi.setTag(holder);
		} else {
			holder = (GalleryFolderViewHolder) vi.getTag();
		}
		AlbumEntry albumEntry = albumsSorted.get(position);
		// A load is started only when the album has a cover with a path; otherwise no thumbnail
		// request is made for this row.
		if (albumEntry.coverPhoto != null && albumEntry.coverPhoto.path != null) {
			albumsThumbnailsLoader.loadImage(albumEntry.coverPhoto, holder.albumThumbnail, R.drawable.def_imade_tumb);
		}
		holder.albumName.setText(albumEntry.bucketName);
		// Concatenating with an empty string turns the count into text, so setText gets a string
		// rather than an int, which it would treat as a resource id.
		holder.albumCount.setText("" + albumEntry.photos.size());
		return vi;
	}

	@Override
	public boolean isEmpty() {
		// A null album list counts as empty here.
		return albumsSorted == null ? true : albumsSorted.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
