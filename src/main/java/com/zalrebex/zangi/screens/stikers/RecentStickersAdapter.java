/*
 * Supplies a RecyclerView with recent stickers, each row being a bare ImageView centered in its
 * parent. Market stickers are decoded from their image file by an inline ImageLoader subclass, and
 * the others load by file name through StickerImageLoader. The listener provides the Context for
 * views and loaders and receives the position of each tapped row.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.image.StickerImageLoader;

import java.io.File;
import java.util.ArrayList;

public class RecentStickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * The constructor replaces this empty list with the caller's list and uses it as given, so
	 * getItemCount follows that list.
	 */
	ArrayList<RecentStickersItem> items = new ArrayList<RecentStickersItem>();
	private OnStickerClickListener listener;
	StickerImageLoader stickerImageLoader;
	ImageLoader marketImageLoader;
	private Context context;

	public RecentStickersAdapter(OnStickerClickListener listener,
			ArrayList<RecentStickersItem> arrayList) {
		this.context = listener.getContext();
		this.listener = listener;
		items = arrayList;
		marketImageLoader = new ImageLoader(context, true) {

			@Override
			protected Bitmap processBitmap(Object data) {
				File file = (File) data;
				return BitmapFactory.decodeFile(file.getAbsolutePath());
			}
		};
		stickerImageLoader = new StickerImageLoader(context);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setLayoutParams(params);

		return new StickerViewHolder(imageView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		StickerViewHolder sHolder = (StickerViewHolder) holder;
		RecentStickersItem item = items.get(position);
		sHolder.fileName = item.getFileName();
		sHolder.imageView.setContentDescription(item.getFileName());

		bindStickerImage(item, sHolder.imageView);

		sHolder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reports the position captured when the row was bound.
				listener.onItemClick(position);
			}
		});
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Picks the loader by isMarketSticker: market items load from their image file, and all others
	 * load from their file name.
	 */
	private void bindStickerImage(RecentStickersItem item, ImageView imageView) {
		if (item.isMarketSticker()) {
			marketImageLoader.loadImage(item.getImageFile(), imageView, 0);
		} else {
			stickerImageLoader.loadImage(item.getFileName(), imageView, 0);
		}
	}

	/**
	 * The item view itself is the ImageView. fileName records which sticker was last bound to this
	 * holder.
	 */
	class StickerViewHolder extends RecyclerView.ViewHolder {
		String fileName;
		ImageView imageView;

		public StickerViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView) itemView;
		}
	}

	public interface OnStickerClickListener {
		void onItemClick(int position);

		Context getContext();
	}
}
