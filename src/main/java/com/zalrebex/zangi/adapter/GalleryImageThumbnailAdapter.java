/*
 * Fills a photo grid with thumbnails and marks the ones the screen currently has selected. getView
 * inflates a cell once, then on every bind loads the thumbnail through AlbumsThumbnailsLoader and
 * paints the selection overlay from the callback's selected set. updateItem repaints just the
 * overlay of one visible cell after a selection changes, so a tap does not need a full refresh. If
 * the direct lookup throws, it falls back to notifyDataSetChanged. The grid passed in must be the
 * one showing this adapter, because cells are found by child index.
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

import com.zalrebex.zangi.screens.image.AlbumsThumbnailsLoader;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class GalleryImageThumbnailAdapter extends BaseAdapter{
	
	ArrayList<PhotoEntry> photos;
	
	private GridView mTumbGrid;
	private AlbumsThumbnailsLoader albumsThumbnailsLoader;

	private Context mContext;
	private GalleryCallback screenManager;
	
	static class GalleryImageViewHolder {
		
		ImageView thumbImage;
		ImageView selectedBackground;
		ImageView selectedIcon;
		
	}
	
	public GalleryImageThumbnailAdapter(GalleryCallback smanager, Context context, ArrayList<PhotoEntry> photos, GridView listview) {
		mContext = context;
		mTumbGrid = listview;
		screenManager = smanager;
		this.photos = photos;
		albumsThumbnailsLoader = new AlbumsThumbnailsLoader(mContext);
	}

	@Override
	public int getCount() {
		// A null photo list yields zero cells.
		return photos == null ? 0 : photos.size();
	}

	@Override
	public PhotoEntry getItem(int arg0) {
		return photos.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getViewImageOutgoing(position, convertView, parent, photos.get(position));
	}
	
	private View getViewImageOutgoing(int position, View convertView, ViewGroup parent, PhotoEntry msg) {
		GalleryImageViewHolder holder = null;
		View v = convertView;
		if (v == null) {
			holder = new GalleryImageViewHolder();
			v = buildImageOutgoingView(msg, holder, parent, position);
			v.setTag(holder);  
		} else {
			holder = (GalleryImageViewHolder) v.getTag();
		}
		// Both the fill and the update run on every bind, since a recycled cell still shows the
		// previous photo and selection.
		fillImageOutgoingView(msg, holder, position);
		updateImageOutgoingView(msg, holder, position);
		return v;
	}
	
	private View buildImageOutgoingView(final PhotoEntry msg, GalleryImageViewHolder holder, ViewGroup parent, int position) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.batter_image_adapter, parent, false);
		holder.thumbImage = (ImageView)v.findViewById(R.id.thumbImage);  
		holder.selectedBackground = (ImageView)v.findViewById(R.id.selected_image);
		holder.selectedIcon = (ImageView)v.findViewById(R.id.selected_icon);
		
		holder.thumbImage.invalidate();
		holder.selectedBackground.invalidate();
		
		v.setTag(holder);
		return v;
	}

	private void fillImageOutgoingView(final PhotoEntry msg, GalleryImageViewHolder holder, int position) {
		albumsThumbnailsLoader.loadImage(msg, holder.thumbImage, R.drawable.def_imade_tumb);
	}
	
	private void updateImageOutgoingView(final PhotoEntry msg, GalleryImageViewHolder holder, int position) {
		// Selection is found with contains, so it depends on PhotoEntry equality. #88FFFFFF is a
		// half-transparent white overlay, while #001976D1 has zero alpha, so unselected cells show
		// no tint.
		if (screenManager.getSelectedImages().contains(msg)) {
			holder.selectedBackground.setBackgroundColor(Color.parseColor("#88FFFFFF"));
			holder.selectedIcon.setVisibility(View.VISIBLE);
		} else {
			holder.selectedBackground.setBackgroundColor(Color.parseColor("#001976D1"));
			holder.selectedIcon.setVisibility(View.GONE);
		}
		holder.thumbImage.invalidate();
		holder.selectedBackground.invalidate();
	}
	
	public void updateItem(PhotoEntry item) {
		if (item == null) {
			return;
		}
		int position = photos.indexOf(item);
		if (position >= 0) {
			try {
				// Grid children exist only for visible cells, so the child index is the adapter
				// position minus the first visible position. For position 12 with 10 first
				// visible, child 2 is repainted; an off-screen position finds no child and is
				// skipped.
				View view = mTumbGrid.getChildAt(position - mTumbGrid.getFirstVisiblePosition());
				if (view != null) {
					GalleryImageViewHolder holder = (GalleryImageViewHolder) view.getTag();
					updateImageOutgoingView(item, holder, position);
				}
			}
			catch (Exception e) {
				notifyDataSetChanged();
			}
		}
	}
}
