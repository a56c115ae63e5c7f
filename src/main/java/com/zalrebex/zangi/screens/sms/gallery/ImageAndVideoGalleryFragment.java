/*
 * Hosts a two-tab pager that switches between the image album grid and the video folder list. Each
 * tab's fragment is created on demand by the pager adapter and gets this fragment's callback, so
 * selections made in either tab go to the same host. The starting tab depends on whether the
 * callback already holds selected videos.
 */
package com.zalrebex.zangi.screens.sms.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.sms.gallery.b.GalleryCallback;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class ImageAndVideoGalleryFragment extends BaseScreenFragment {
    private final String TAG = ImageAndVideoGalleryFragment.class.getCanonicalName();
    private int position;
    private GalleryCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_and_video_gallery, null);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        setupTabs(tabLayout, viewPager);
        if (getCallback() != null) {
            getCallback().setActionBarTitle(R.string.gallery_title);
            getCallback().setBottomSelectionViewVisibility(true);
        }
        return view;
    }

    /**
     * Adds the tabs, builds the TabItem list that maps pager index to fragment kind, installs the
     * adapter, picks the start page and links the tabs to the pager. It logs and returns if either
     * view is missing from the layout.
     */
    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        if (tabLayout == null || viewPager == null) {
            Logger.error(TAG, "tabLayout || viewPager is NULL");
            return;
        }
        viewPager.setCurrentItem(1);
        List<TabItem> items = new ArrayList<>();
        String photo = getString(R.string.photo_galery);
        String video = getString(R.string.vieo_galery);
        // Tab text comes from string resources; the same strings become the pager page titles
        // through TabItem.
        tabLayout.addTab(tabLayout.newTab().setText(photo), 0);
        tabLayout.addTab(tabLayout.newTab().setText(video), 1);
        TabItem imageGalleryTabItem = new TabItem(photo, 0);
        TabItem vieoGalleryTabItem = new TabItem(video, 1);
        items.add(imageGalleryTabItem);
        items.add(vieoGalleryTabItem);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Uses the child fragment manager because the pages are nested inside this fragment.
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), items));
        // With two pages and a limit of 1, the tab that is not shown is also kept alive.
        viewPager.setOffscreenPageLimit(1);
        // open the video tab when videos are already selected
        if (getCallback() == null || getCallback().getSelectedVideos().isEmpty()) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(1);
        }
        // Called after the adapter is set and the start page is chosen, so the tabs mirror the
        // pager's pages, titles and current item.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * State pager adapter: page fragments can be destroyed and recreated with getItem when they
     * leave the retained range.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {
        List<TabItem> tabItems;

        TabPagerAdapter(FragmentManager fragmentManager, List<TabItem> tabItems) {
            super(fragmentManager);
            this.tabItems = tabItems;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabItems.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int index) {
            // Chooses by the TabItem's stored position, not the raw index: 0 builds the image
            // album grid and 1 builds the video folders. Any other value returns null.
            switch (tabItems.get(index).getPosition()) {
                case 0: {
                    AlbumFoldersFragment imageFolders = new AlbumFoldersFragment();
                    imageFolders.setCallback(getCallback());
                    return imageFolders;
                }
                case 1: {
                    VideoFilesFoldersFragment videoFolders = new VideoFilesFoldersFragment();
                    videoFolders.setSelectionModel(getCallback());
                    return videoFolders;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return tabItems.size();
        }
    }

    /**
     * Pairs a tab title with the fragment kind used by getItem.
     */
    private class TabItem {
        String title;
        int position;

        TabItem(String title, int position) {
            setTitle(title);
            setPosition(position);
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    public GalleryCallback getCallback() {
        return callback;
    }

    public void setCallback(GalleryCallback callback) {
        this.callback = callback;
    }
}
