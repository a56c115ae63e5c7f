/*
 * Supplies the tab strip of the sticker panel from a list of TabState items. Fixed tabs get
 * bundled icons. Pack tabs load their icon through an ImageLoader that decodes from the sticker
 * directory, in colour when the pack is downloaded and not selected, and in grayscale otherwise,
 * requesting the file when it is absent. Holder views are built in code. The selected highlight
 * and the star are refreshed whenever a holder attaches to the window.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.sms.emoji.contract.TabProvider;
import com.zalrebex.zangi.screens.sms.emoji.model.TabState;
import com.zalrebex.zangi.screens.sms.emoji.model.TabType;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerPanelAdapter extends RecyclerView.Adapter<StickerPanelAdapter.TabViewHolder> {

	private Context context;
	private List<TabProvider> items;
	private View.OnClickListener clickListener;
	private ImageLoader imageLoader;

	/**
	 * Density folder name, appended after the pack's sort order in every sticker icon path.
	 */
	private String userFolder = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());

	OnPositionSelectedListener listener;

	@Override
	public void onBindViewHolder(StickerPanelAdapter.TabViewHolder holder, int position) {
		bindHolder(holder, position);
	}

	@Override
	public StickerPanelAdapter.TabViewHolder onCreateViewHolder(ViewGroup parent, int index) {
		return createHolder(parent, index);
	}

	@Override
	public void onViewAttachedToWindow(StickerPanelAdapter.TabViewHolder holder) {
		updateHolderState(holder);
	}

	public StickerPanelAdapter(Context context, View.OnClickListener clickListener) {
		this.context = context;
		this.items = new ArrayList<>();
		this.clickListener = clickListener;

		imageLoader = new ImageLoader(this.context, true) {
			@Override
			protected Bitmap processBitmap(Object data) {
				// Data handed to loadImage must be a StickerPack; the pack's sort order names its
				// folder. For example, the path is STICKERS_DIR + sortOrder + userFolder +
				// "/icon.png".
				StickerPack stickerPack = (StickerPack) data;
				long sortOrder = stickerPack.getSortOrder();
				Bitmap bit = null;
				// Not selected and downloaded: the default pack id uses a bundled drawable, and
				// other packs decode other/icon.png in colour.
				if (!stickerPack.isSelected() && stickerPack.isDownloaded()) {
					bit = sortOrder == Constants.DEFAULT_STICKER_PACK_ID
							? BitmapFactory.decodeResource(context.getResources(), R.drawable.def_sticker_indikator_image)
							: BitmapFactory
							.decodeFile(
									new File(ZangiServiceImpl.STICKERS_DIR + sortOrder + userFolder + "/other/icon.png")
									.getAbsolutePath());
				} else {
					File iconFile = new File(ZangiServiceImpl.STICKERS_DIR + sortOrder + userFolder + "/icon.png");
					// A missing icon triggers a download request, then existence is checked again.
					// If the file has not appeared yet, the result is null.
					if (!iconFile.exists()) {
						NotificationEngine.getInstance().getStickerService().downloadStickerFile(sortOrder + userFolder,
								"icon.png", "", null, true);
					}
					bit = iconFile.exists()
							? ImageUtils.toGrayscale(BitmapFactory.decodeFile(iconFile.getAbsolutePath()))
									: null;
				}
				return bit;
			}
		};

		// With the market enabled, its tab is added first and so sits at index 0.
		if (Constants.isStickerMarketEnabled)
			addItem(new TabState(TabType.MARKET));
	}

	public void addItem(TabProvider b) {
		items.add(b);
	}

	public void addItems(List<TabProvider> b) {
		for (TabProvider r : b) {
			items.add(r);
		}

	}

	/**
	 * Starts at 1 and is compared only in updateHolderState. Changing it does not rebind; the
	 * highlight changes when a holder next attaches.
	 */
	private int selectedPosition = 1;

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		if (listener != null)
			listener.onPositionSelected(position);
	}

	public StickerPanelAdapter.TabViewHolder createHolder(ViewGroup parent, int viewType) {
		RelativeLayout root = new RelativeLayout(context);
		// All tabs share one click listener, which has to tell the tabs apart from the clicked
		// view.
		root.setOnClickListener(clickListener);
		return new TabViewHolder(root);
	}

	public void bindHolder(StickerPanelAdapter.TabViewHolder holder, int position) {
		// Every item is cast to TabState, so any other TabProvider added through addItem or
		// addItems throws ClassCastException here.
		TabState state = (TabState) items.get(position);
		holder.setItem(state.getTabType());
		// Pack tabs are described by the pack name and other tabs by their enum name.
		holder.getIcon().setContentDescription(state.getTabType() == TabType.BUCKET ? state.getSticker().getName() : state.getTabType().name());
		switch (state.getTabType()) {
		case EMOJI:
			holder.setIconResource(R.drawable.ic_stickerpanel_emoji);
			break;
		case RECENT:
			holder.setIconResource(R.drawable.ic_stickerpanel_recent);
			break;
		case GIF:
			holder.setIconResource(R.drawable.gif_icon);
			break;
		case MARKET:
			holder.setIconResource(R.drawable.ic_stickerpanel_add);
			break;
		case SETTINGS:
            holder.setIconResource(R.drawable.ic_stickerpanel_settings);
			break;
		case BUCKET:
			StickerPack sticker = state.getSticker();
			imageLoader.loadImage(sticker, holder.getIcon(), R.drawable.white_radius_corner_background);
			// The star marks packs that are not visible.
			if (sticker.isVisible()) {
				holder.setStarVisibility(View.GONE);
			} else {
				holder.setStarVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	public void updateHolderState(StickerPanelAdapter.TabViewHolder holder) {
		// Runs on every attach, so the highlight and star follow selectedPosition as tabs scroll
		// back into view.
		TabState state = (TabState) items.get(holder.getAdapterPosition());
		StickerPack sticker = state.getSticker();
		if (selectedPosition == holder.getAdapterPosition()) {
			holder.setLayoutBackground(R.drawable.conversation_tab_selected_background);
		} else {
			holder.setLayoutBackground(R.drawable.conversation_tab_unselected_background);
		}
		if (sticker != null && state.getTabType() == TabType.BUCKET) {
			if (sticker.isVisible()) {
				holder.setStarVisibility(View.GONE);
			} else {
				holder.setStarVisibility(View.VISIBLE);
			}
		}
		super.onViewAttachedToWindow(holder);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public class TabViewHolder extends RecyclerView.ViewHolder {

		private ImageView icon;
		private ImageView starView;
		private RelativeLayout layout;
		private TextView newLabel;
		private TabType item;

		public TabViewHolder(RelativeLayout root) {
			super(root);

			// The 48dp root gets an 8dp margin on each side, and a 32dp icon is centred in it.
			int padding = DimenUtils.dpToPx(8);

			layout = root;
			layout.setClickable(true);

			RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(48), DimenUtils.dpToPx(48));
			rootParams.setMargins(padding, padding, padding, padding);
			layout.setLayoutParams(rootParams);

			icon = new ImageView(layout.getContext());
			icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(32), DimenUtils.dpToPx(32));
			iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			icon.setLayoutParams(iconParams);
			icon.setId(R.id.image_view_emoji_item);
			layout.addView(icon);

			starView = new ImageView(context);
			starView.setImageResource(R.drawable.sticker_star);
			starView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			starView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams starParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The star is pinned to the icon's right edge; from API 17 also to its end edge, for
			// right-to-left layouts.
			starParams.addRule(RelativeLayout.ALIGN_RIGHT, icon.getId());

			if(Build.VERSION.SDK_INT >= 17)
				starParams.addRule(RelativeLayout.ALIGN_END, icon.getId());
			starView.setLayoutParams(starParams);
			layout.addView(starView);

			// The small "new" badge starts hidden and is pinned to the bottom centre.
			newLabel = new TextView(context);
			newLabel.setText("new");
			newLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			newLabel.setTextColor(context.getResources().getColor(R.color.color_green));
			newLabel.setBackgroundResource(R.drawable.rectangle_drawable);
			newLabel.setIncludeFontPadding(false);
			newLabel.setPadding(DimenUtils.dpToPx(2), 0, DimenUtils.dpToPx(2), 0);
			newLabel.setVisibility(View.GONE);

			RelativeLayout.LayoutParams newLabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			newLabelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			newLabelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			newLabelParams.bottomMargin = DimenUtils.dpToPx(2);
			newLabel.setLayoutParams(newLabelParams);
			layout.addView(newLabel);

			// Fresh root params replace the earlier ones, so the 8dp margins set above are not
			// kept; the tab is centred horizontally instead.
			rootParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(48), DimenUtils.dpToPx(48));
			rootParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layout.setLayoutParams(rootParams);

		}

		public TabType getItem() {
			return item;
		}

		public void setItem(TabType emojiItem) {
			item = emojiItem;
		}

		public ImageView getIcon() {
			return icon;
		}

		public void setIconResource(int resId) {
			icon.setImageResource(resId);
		}

		public void setStarVisibility(int visibility) {
			starView.setVisibility(visibility);
		}

		public void setLayoutBackground(int resId) {
			layout.setBackgroundResource(resId);
		}

	}

	// Keeps only the leading fixed tabs and the visible pages
	public void trimItems() {
		// The sublist is copied into a new ArrayList so items is not a view of the old list. It
		// throws IndexOutOfBoundsException when fewer items exist than the sum.
		items = new ArrayList<>(items.subList(0, StickerPanelFragment.tabOffset + StickerPanelFragment.visiblePageCount));
	}

	/**
	 * Called from setSelectedPosition with the newly chosen index.
	 */
	interface OnPositionSelectedListener {
		void onPositionSelected(int position);
	}

}
