/*
 * Lays out sticker grid rows. Each list item is a fixed-height frame, and sticker images are
 * placed in it at absolute positions computed from a cell width and a 40 dp cell height. Tapping a
 * sticker records it as recent and reports its resolved file name to a delegate. Orientation picks
 * the layout: in portrait each item draws one row of fileList, while in landscape each even item
 * draws two consecutive rows and each odd item collapses to zero height. The cell width lives in
 * the shared field rowWidth, which the row methods set from stored preferences just before
 * creating image views. Buckets with an id above 2000 decode sticker files from disk; the others
 * go through StickerImageLoader.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.screens.image.ImageLoader;
import com.zalrebex.zangi.screens.image.StickerImageLoader;
import com.zalrebex.zangi.screens.stikers.StickerItem;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * One entry per row; each inner list holds the stickers placed in that row. The list is held
     * by reference from the caller.
     */
    private ArrayList<ArrayList<StickerItem>> fileList = null;
    private FragmentActivity mActivity;
    private long bucketId;
    /**
     * Receives the resolved file name of a tapped sticker. When it is null, taps only update the
     * recent stickers.
     */
    public StickerSelectionDelegate delegate;

    public interface StickerSelectionDelegate {
        void onItemSelected(String emocion);
    }

    StickerImageLoader stickerLoader;
    ImageLoader stickerMarketLoader;

    public StickersAdapter(Context context, ArrayList<ArrayList<StickerItem>> fileList, FragmentActivity mActivity, long bucketId) {
        this.mContext = context;
        this.fileList = fileList;
        this.mActivity = mActivity;
        this.bucketId = bucketId;
        stickerLoader = new StickerImageLoader(mContext);

        // Loader for on-disk stickers: each data object must be a File and is decoded from its
        // absolute path.
        stickerMarketLoader = new ImageLoader(mContext, true) {
            @Override
            protected Bitmap loadBitmap(Object data) {
                return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
            }
        };

    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public ArrayList<StickerItem> getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StickerRowHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.stiker_list_view_item, parent, false);
            holder = new StickerRowHolder();
            holder.frameLayout = (FrameLayout) convertView.findViewById(R.id.sticker_frame_layout);
            convertView.setTag(holder);
        } else {
            holder = (StickerRowHolder) convertView.getTag();
        }

        // Recycled frames still hold their old sticker views, so they are cleared before the row
        // is rebuilt.
        holder.frameLayout.removeAllViews();


        if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            updateLanscapeListItem(position, holder);
        } else {
            updatePortrateListItem(position, holder);
        }
        return convertView;
    }

    /**
     * Cell width in pixels, read by createImageView. One of the row methods must set it before any
     * views are created.
     */
    private int rowWidth;

    private void updatePortrateListItem(int position, StickerRowHolder holder) {
        // Preference read with a default of 0; while the value is unset, every sticker gets zero
        // width and a zero x offset.
        rowWidth = NotificationEngine.getInstance().getPreferencesService().getInt("STICKER_ROW_WIDHT.com.beint.zangi.core.c.b", 0);

        LinearLayout.LayoutParams layoutPrametrs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(160));
        holder.frameLayout.setLayoutParams(layoutPrametrs);

        ArrayList<StickerItem> imageArray = getItem(position);
        for (int i = 0; i < imageArray.size(); i++) {
            StickerItem itemSticker = imageArray.get(i);
            holder.frameLayout.addView(createImageView(itemSticker.getTitle(), itemSticker.getHeight(), itemSticker.getPosition(),  itemSticker.getWidth(), itemSticker.getCount()));
        }
    }

    private void updateLanscapeListItem(int position, StickerRowHolder holder) {
        // In landscape the cell width is one eighth of a stored preference value; for example,
        // 1600 gives 200 px per cell.
        rowWidth = NotificationEngine.getInstance().getPreferencesService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 0) / 8;
        // An even position draws its own row plus the next one, so the next index must exist in
        // fileList. The following odd position is given height 0 so that row is not shown twice.
        if (position % 2 == 0) {
            LinearLayout.LayoutParams layoutPrametrs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(160));
            holder.frameLayout.setLayoutParams(layoutPrametrs);
            ArrayList<StickerItem> imageArray = getItem(position);
            for (int i = 0; i < imageArray.size(); i++) {
                StickerItem itemSticker = imageArray.get(i);
                holder.frameLayout.addView(createImageView(itemSticker.getTitle(), itemSticker.getHeight(), itemSticker.getPosition(), itemSticker.getWidth(), itemSticker.getCount()));
            }
            imageArray = getItem(position + 1);
            for (int i = 0; i < imageArray.size(); i++) {
                StickerItem itemSticker = imageArray.get(i);
                // Stickers of the second row get 4 added to the argument that becomes the x
                // offset, shifting them 4 cells right. For example, a value of 1 places them at 5
                // * rowWidth.
                holder.frameLayout.addView(createImageView(itemSticker.getTitle(), itemSticker.getHeight() + 4, itemSticker.getPosition(), itemSticker.getWidth(), itemSticker.getCount()));
            }
        } else {
            LinearLayout.LayoutParams layoutPrametrs = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            holder.frameLayout.setLayoutParams(layoutPrametrs);
        }
    }

    private View createImageView(final String fileName, int x, int widht, int y, int height) {
        ImageView imageView = new ImageView(mContext);
        final File file = new File(fileName);

        // Size and position follow the arguments as passed: width is rowWidth times the third
        // argument and height is 40 dp times the fifth. The x offset is rowWidth times the second
        // argument and the y offset is 40 dp times the fourth.
        FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(rowWidth * widht, DimenUtils.dpToPx(40) * height);
        imageView.setY(DimenUtils.dpToPx(40) * y);
        imageView.setX(rowWidth * x);

        imageView.setLayoutParams(layoutparams);
        // The bare file name serves as the accessibility text.
        imageView.setContentDescription(file.getName());
        // market stickers are loaded from files on disk
        if (bucketId > 2000L) {
            // A missing file gets no image load, so the view stays empty.
            if (file.exists()) {
                stickerMarketLoader.display(file, imageView, 0);
            }
        } else {
            stickerLoader.display(fileName, imageView, 0);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecentStickersItem recentItem = new RecentStickersItem();
                // Market stickers are recorded by File and bare name; others are recorded by the
                // full fileName string as given.
                if (bucketId > 2000L) {
                    recentItem.setImageFile(file);
                    recentItem.setFileName(file.getName());
                    recentItem.setIsMarketSticker(true);
                } else {
                    recentItem.setFileName(fileName);
                    recentItem.setIsMarketSticker(false);
                }
                if (recentItem.getFileName() != null) {
                    getZangiStickerService().updateRecentSticker(recentItem, true);
                }
                if (delegate != null) {
                    // The delegate receives the name resolved from the sticker service's download
                    // state for fileName, not the raw path.
                    delegate.onItemSelected(getZangiStickerService().getDownloadState(fileName).resolveFileName(false));
                }
            }
        });

        return imageView;
    }

    private class StickerRowHolder {
        public FrameLayout frameLayout;
    }

    /**
     * Looked up from the engine singleton on every call instead of being cached.
     */
    protected static StickerService getZangiStickerService() {
        return NotificationEngine.getInstance().getStickerService();
    }

}
