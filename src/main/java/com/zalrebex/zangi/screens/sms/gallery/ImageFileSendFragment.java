/*
 * Shows the gallery images picked so far as swipeable pages, each with a caption field, above a
 * thumbnail grid that holds an add-more tile while the selection is below its limit, and sends
 * them as image messages from the options menu. The host activity supplies the shared selection as
 * a GalleryCallback in onAttach, and both adapters are filled from it. selectionListener is
 * registered only between onResume and onPause and mirrors added or removed photos into the grid
 * before rebuilding the pager. Tapping a thumbnail moves the pager, the add-more tile reopens the
 * media tabs, and sending queues the messages on a background executor, then closes the activity
 * at once.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.MessagingService;
import com.zalrebex.zangi.core.util.HasType;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.screens.image.AlbumsThumbnailsLoader;
import com.zalrebex.zangi.screens.sms.gallery.a.GalleryScreen;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryUpdateListener;
import com.zalrebex.zangi.screens.sms.gallery.model.AlbumLabel;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageFileSendFragment extends Fragment {
	private ViewPager viewPager;
	private GridView gridView;
	private SelectedImagesAdapter pagerAdapter;
	private ThumbnailGridAdapter thumbnailAdapter;
	/**
	 * Applies selection changes reported by the host: add appends the photo to the grid, otherwise
	 * it is removed, and the pager is told to refresh in both cases; because getItemPosition
	 * returns POSITION_NONE, every page is then rebuilt from the current list.
	 */
	private GalleryUpdateListener selectionListener = new GalleryUpdateListener() {
		@Override
		public void notifyChanged(Object object, boolean add) {
			if (add) {
				thumbnailAdapter.addItem((PhotoEntry) object);
			} else {
				thumbnailAdapter.removeItem((PhotoEntry) object);
			}
			pagerAdapter.notifyDataSetChanged();
		}
	};
	/**
	 * Shared selection state from the host activity; it is null until onAttach runs, so every call
	 * through getSelectionModel depends on the fragment being attached.
	 */
	private GalleryCallback selectionModel;

	public ImageFileSendFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException when the host activity does not implement GalleryCallback.
		selectionModel = (GalleryCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.image_file_send_fragment, container, false);
        // Makes onCreateOptionsMenu run so the send item appears; the host's bottom selection view
        // is hidden while this screen is shown.
        setHasOptionsMenu(true);
        getSelectionModel().setBottomSelectionViewVisibility(false);
		viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
		gridView = (GridView) rootView.findViewById(R.id.grid_view);

		List<PhotoEntry> selectedImages = getSelectionModel().getSelectedImages();
		// The pager adapter keeps the list object returned by getSelectedImages, while the grid
		// gets its own copy, so adding or removing the add-more tile never touches that returned
		// list.
		pagerAdapter = new SelectedImagesAdapter((ArrayList<PhotoEntry>)selectedImages, getActivity());

		thumbnailAdapter = new ThumbnailGridAdapter(getActivity());
		thumbnailAdapter.setItems(new ArrayList<>(selectedImages));

		viewPager.setAdapter(pagerAdapter);
		// Keeps two pages on each side of the current one alive, so their image and caption views
		// are not rebuilt on every swipe.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setOnPageChangeListener(pageChangeListener);

		gridView.setAdapter(thumbnailAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// For photo items the grid position is used directly as the pager index.
				HasType item = thumbnailAdapter.getItem(position);
				switch (item.getType()) {
					case PHOTO_ENTRY:
						// The page-change listener is detached while the pager is moved in code
						// and attached again afterwards, so only the grid's own highlight update
						// runs for this jump.
						viewPager.setOnPageChangeListener(null);
						viewPager.setCurrentItem(position);
						thumbnailAdapter.setSelectedItemPosition(position);
						viewPager.setOnPageChangeListener(pageChangeListener);
						break;
					case ADD_NEW_ITEM:
						// The add-more tile asks the host to show the image and video tabs again,
						// with no extra arguments.
						getSelectionModel().show(GalleryScreen.IMAGE_AND_VIDEO_TABS, null);
						break;
				}
			}
		});

		return rootView;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.gallery_send_file_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The destination number is passed as the task's only argument, the work runs on the
        // application's executor, and the activity is finished right after the task is queued,
        // without waiting for it.
        if (item.getItemId() == R.id.send_item) {
            new AsyncTask<String, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(String... destinationNumbers) {
                    // One image message per selected photo, built from its path, the caption typed
                    // on its page and the host's group flag, is handed to the messaging service;
                    // an empty selection sends nothing.
                    List<PhotoEntry> photoEntryList = getSelectionModel().getSelectedImages();
                    for (PhotoEntry item : photoEntryList) {
                        ZangiMessage zangiMessage = MessagingService.createImageMessage(destinationNumbers[0], item.path, item.getCaption(), getSelectionModel().isForGroup());
                        NotificationEngine.getInstance().getMessagingService().sendMediaMessage(zangiMessage);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                }
            }.executeOnExecutor(ZangiApplication.getMainExecutorService(),getSelectionModel().getDestinationNumber());

            getActivity().finish();
        }
        // Every item, send included, still falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    public GalleryCallback getSelectionModel(){
		return selectionModel;
	}

	/**
	 * Pager adapter with one page per selected photo, each holding a remove button, a caption
	 * editor and the image.
	 */
	private class SelectedImagesAdapter extends PagerAdapter {
		private ArrayList<PhotoEntry> entries;
		private ThumbnailBitmapLoader imageLoader;
		/**
		 * Labels keyed by file path, shared by all pages of this adapter.
		 */
		private Map<String, AlbumLabel> entryCache;
		private Context context;

		public SelectedImagesAdapter(ArrayList<PhotoEntry> entries, Context context) {
			this.entryCache = new HashMap<>();
			this.entries = entries;
			this.context = context;
			this.imageLoader = new ThumbnailBitmapLoader(context, false);
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity check is
			// enough.
			return object == view;
		}

		public PhotoEntry getEntry(int position) {
			return entries.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(context).inflate(R.layout.gallery_selected_image_layout, container, false);
			ImageView closeButton = (ImageView) view.findViewById(R.id.close_button);
			ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
			EditText descriptionEditText = (EditText) view.findViewById(R.id.description_edit_text);

			final PhotoEntry entry = getEntry(position);
			// Removal is requested from the host's selection rather than made on this adapter's
			// list directly.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getSelectionModel().removeSelectedImage(entry);
				}
			});

			descriptionEditText.setText(entry.getCaption());
			// Every edit is written straight into the entry's caption, which the send task later
			// reads with getCaption; the other two callbacks are left empty.
			descriptionEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					entry.setCaption(editable.toString());
				}
			});

			// The first page for a path creates and caches its label; pages rebuilt later for the
			// same path reuse it.
			AlbumLabel labelfile = entryCache.get(entry.path);
			if (labelfile == null) {
				int iconSize = ImageUtils.maxFileSizeUnused;
				int iconRadius = ImageUtils.maxFileSizeUnused;
				labelfile = new AlbumLabel(entry.path, iconRadius, iconSize);
				entryCache.put(entry.path, labelfile);
			}
			// The same deletet_file drawable that the grid shows for entries without a path is
			// passed to the loader here.
			imageLoader.loadImage(labelfile, imageView, R.drawable.deletet_file);

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The cast assumes the root of gallery_selected_image_layout is a RelativeLayout, the
			// view that instantiateItem returned.
			container.removeView((RelativeLayout) object);
		}

		// Pages are always rebuilt when the data set changes
		@Override
		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * Grid adapter over the photo entries plus an add-more tile that exists only while the item
	 * count is below the host's maximum selection count; the cell at current_position is
	 * highlighted with a mask view.
	 */
	public class ThumbnailGridAdapter extends BaseAdapter {
		final String TAG = ThumbnailGridAdapter.class.getCanonicalName();
		private Context mContext;
		private ArrayList<HasType> items;
		/**
		 * Index of the highlighted thumbnail; it starts at 0, so the first cell is masked until
		 * another is chosen.
		 */
		int current_position;
		AlbumsThumbnailsLoader mImageLoader;
		/**
		 * One shared tile instance, so remove and contains match it by identity.
		 */
		private HasType mAddNewPhoto =  new HasType() {
			@Override
			public ContactType getType() {
				return ContactType.ADD_NEW_ITEM;
			}
		};

		public ThumbnailGridAdapter(Context context) {
			mContext = context;
			mImageLoader = new AlbumsThumbnailsLoader(mContext);
		}

		/**
		 * Null becomes an empty list, and a list passed in is kept and changed in place. Example:
		 * with a maximum of 10 and 3 photos the tile is appended, giving 4 items; with 10 photos
		 * no tile is added.
		 */
		public void setItems(ArrayList<HasType> items) {
			if (items == null) {
				this.items = new ArrayList<>();
			} else {
				this.items = items;
			}

			if (this.items.size() < getSelectionModel().getMaxSelectionCount()) {
				this.items.add(mAddNewPhoto);
			}
		}

		/**
		 * The size check counts the tile: with a maximum of 3 and items [p1, p2, tile] the size
		 * equals 3, so the tile is dropped before p3 is added, leaving [p1, p2, p3].
		 */
		public void addItem(PhotoEntry entry) {
			int size = getSelectionModel().getMaxSelectionCount();
			if (items.size() == size) {
				items.remove(mAddNewPhoto);
			}
			items.add(entry);
			notifyDataSetChanged();
		}

		public void removeItem(PhotoEntry entry) {
			items.remove(entry);
			// Brings the tile back once there is room: removing p2 from [p1, p2, p3] with a
			// maximum of 3 leaves 2 items, so the tile is appended; the contains check prevents a
			// second tile.
			if (!items.contains(mAddNewPhoto) && items.size() < getSelectionModel().getMaxSelectionCount()) {
				items.add(mAddNewPhoto);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getViewTypeCount() {
			// Two layouts, photo and add-more, so the grid hands a recycled view back only for an
			// item of the same kind.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Returned values must lie between 0 and getViewTypeCount minus 1; anything other than
			// a photo uses the add-more layout.
			HasType item = getItem(position);
			switch (item.getType()) {
				case PHOTO_ENTRY:
					return TYPE_PHOTO;
				case ADD_NEW_ITEM:
				default:
					return TYPE_ADD_NEW;
			}
		}

		private final int TYPE_ADD_NEW = 0;
		private final int TYPE_PHOTO = 1;

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public HasType getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, so ids shift when items are added or removed.
			return i;
		}

		public void setSelectedItemPosition(int position) {
			// Only the previously and the newly highlighted cells are rebound instead of the whole
			// grid; picking the already highlighted position does nothing.
			if (current_position != position) {
				int prev_position = current_position;
				current_position = position;
				updateItem(prev_position);
				updateItem(current_position);
			}
		}

		public void updateItem(int position) {
			HasType item = getItem(position);
			if (item == null) {
				return;
			}
			switch (item.getType()) {
				case PHOTO_ENTRY:
					final PhotoEntry entry = (PhotoEntry) item;
					if (entry.path != null && entry.path.equals(entry.path)) {
						try {
							// Adapter positions become child indices relative to the first visible
							// cell; a cell scrolled out of view gives null and is skipped, and
							// getView applies the right mask when it is shown again.
							View v = gridView.getChildAt(position - gridView.getFirstVisiblePosition());
							if (v != null) {
								updateViewItem(entry, (ThumbnailMaskHolder) v.getTag(), position);
							}
						} catch (Exception ex) {
							// If rebinding the single cell fails, the whole grid is refreshed
							// instead.
							notifyDataSetChanged();
						}
					}
					break;
				default:

					break;
			}
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ThumbnailHolder holder;
			HasType item = getItem(i);
			switch (item.getType()) {
				case PHOTO_ENTRY:
					if (view == null) {
						view = LayoutInflater.from(mContext).inflate(R.layout.tumbnail_grid_item, viewGroup, false);
						holder = new ThumbnailMaskHolder();
						holder.thumbnail = (ImageView) view.findViewById(R.id.tumb_image_view);
						((ThumbnailMaskHolder) holder).maskView = (ImageView) view.findViewById(R.id.tumb_image_view_masc);
						view.setTag(holder);
					} else {
						// The recycled view came from the photo view type, which is what lets its
						// tag be cast to ThumbnailMaskHolder.
						holder = (ThumbnailMaskHolder)view.getTag();
					}
					updateViewItem(item, (ThumbnailMaskHolder) holder, i);
					break;
				case ADD_NEW_ITEM:
					// The add-more cell shows nothing item-specific, so a recycled view is
					// returned unchanged.
					if (view == null) {
						view = LayoutInflater.from(mContext).inflate(R.layout.add_new_photo_item, viewGroup, false);
						holder = new ThumbnailHolder();
						holder.thumbnail = (ImageView) view.findViewById(R.id.tumb_image_view);
						view.setTag(holder);
					}
			}

			return view;
		}

		private void updateViewItem(HasType item, ThumbnailMaskHolder holder, int position) {
			if (item == null) {
				return;
			}
			PhotoEntry entry = (PhotoEntry)item;
			// Entries without a path show the deletet_file drawable instead of being loaded.
			if (entry.path != null) {
                mImageLoader.loadImage(entry, holder.thumbnail, R.drawable.deletet_file);
			} else {
				holder.thumbnail.setImageResource(R.drawable.deletet_file);
			}
			// Only the cell at current_position shows the mask; all others hide it with GONE.
			if (current_position == position) {
				holder.maskView.setVisibility(View.VISIBLE);
			} else {
				holder.maskView.setVisibility(View.GONE);
			}
		}

		/**
		 * Holder kept in each cell's tag so views are found once per inflated cell; the mask
		 * subclass adds the highlight view used by photo cells.
		 */
		class ThumbnailHolder {
			protected ImageView thumbnail;
		}

		class ThumbnailMaskHolder extends ThumbnailHolder {
			private ImageView maskView;
		}
	}

	ViewPager.OnPageChangeListener pageChangeListener;

	@Override
	public void onResume() {
		super.onResume();
		// Selection updates reach this screen only while it is resumed; changes made while paused
		// are not delivered to this listener.
		getSelectionModel().registerUpdateEvent(selectionListener);
	}

	@Override
	public void onPause() {
		super.onPause();
		getSelectionModel().unregisterUpdateEvent(selectionListener);
	}
}
