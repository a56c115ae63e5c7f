/*
 * Builds ViewPager pages on demand, each a new ImageView that the image loader fills from the
 * message's file path. The page view itself is the key object returned to the pager, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.image.ImageLoader;

import java.util.List;

/** Pages of ZangiGalleryActivity: one full-screen image per file message, loaded from its file path. */
public class GalleryPagerAdapter extends PagerAdapter {
    private final Context context;
    private final ViewPager pager;
    private List<ZangiMessage> files;
    private ImageLoader imageLoader;

    public GalleryPagerAdapter(Context context, List<ZangiMessage> files, ViewPager pager) {
        this.context = context;
        this.files = files;
        this.pager = pager;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setFiles(List<ZangiMessage> files) {
        this.files = files;
    }

    @Override
    public int getCount() {
        // A null file list counts as no pages.
        return files == null ? 0 : files.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // If no loader is set before the page is built, the page stays empty.
        if (imageLoader != null) {
            imageLoader.loadImage(files.get(position).getFilePath(), view, 0);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the pager rebuild all of its pages on
        // notifyDataSetChanged, which is how a list passed to setFiles gets shown.
        return POSITION_NONE;
    }

    /** The pages show still images only: nothing plays, so pause and release have nothing to stop. */
    public boolean isPlaying() {
        return false;
    }

    public void pause() {
    }

    public void release() {
    }
}
