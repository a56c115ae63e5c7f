/*
 * Builds an emoji, GIF and sticker input panel in code: a horizontal tab strip (RecyclerView with
 * StickerPanelAdapter) beside a delete button, above a ViewPager backed by EmojiGifPagerAdapter.
 * Tab clicks, page swipes and load results keep three things in step: the tab highlight drawn by
 * updateTabSelection, the selectedTab field and the pager's current item, with tabOffset
 * converting between tab positions and page indexes. Content picked in the pager reaches
 * StickerPanelListener through the pager adapter's InputListener. Sticker bucket tabs come from
 * loadStickers, an AsyncTask started in onActivityCreated and rerun by three broadcast receivers
 * that onCreateView registers and onDestroyView unregisters. onCreateView must run first, because
 * it creates the views and adapters that every other method uses.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.EmojiGifPagerAdapter;
import com.zalrebex.zangi.core.gif.GiphyResult;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.sms.emoji.contract.TabProvider;
import com.zalrebex.zangi.screens.sms.emoji.model.TabState;
import com.zalrebex.zangi.screens.sms.emoji.model.TabType;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerPanelFragment extends BaseScreenFragment
        implements ViewPager.OnPageChangeListener, StickerPanelAdapter.OnPositionSelectedListener {

    private static final String TAG = "com.zalrebex.zangi.screens.sms.e";

    /**
     * Receives what the panel produces: GIFs, emoji or sticker text, inserted spans, a refresh
     * request from the delete key, and tab position changes.
     */
    public static interface StickerPanelListener {

        public void onStickerSelected(GiphyResult gif);

        public void onEmojiSelected(String emojiText);

        public void onTextInserted(SpannableStringBuilder text);

        public void onPanelRefresh();

        public void onPageChanged(int position);
    }

    /**
     * Called from onPositionSelected when tab position 2 is chosen, to pause GIF playback in the
     * pager.
     */
    void pauseGifs2() {
        pagerAdapter.pauseGifs();
    }

    /**
     * Resumes GIF playback in the pager; onPositionSelected calls it for every position other than
     * 2.
     */
    void getCount2() {
        pagerAdapter.resumeGifs();
    }

    /**
     * May be null; every call through it is null-checked first.
     */
    public StickerPanelListener listener;

    /**
     * Density folder name appended to a pack's sort order to form its sticker directory and
     * download key, e.g. STICKERS_DIR + sortOrder + storageKey + "/icon.png".
     */
    private String storageKey = ImageUtils.getDensityFolder(ZangiMainApplication.getContext());
    /**
     * These three stay null until onCreateView creates them; onDestroyView unregisters only the
     * non-null ones.
     */
    private BroadcastReceiver settingsReceiver = null;
    private BroadcastReceiver stickersReceiver = null;
    private BroadcastReceiver downloadReceiver = null;

    /**
     * Tab-strip position of the highlighted tab, not a page index; the page index is selectedTab -
     * tabOffset.
     */
    private int selectedTab;
    private StickerPanelAdapter tabAdapter;
    private EmojiGifPagerAdapter pagerAdapter;
    /**
     * The most recent loadStickers task; it is cancelled before a new one starts and when the view
     * is destroyed.
     */
    private AsyncTask loadTask;

    private RecyclerView tabList;
    private ImageView deleteButton;
    private ViewPager viewPager;

    /**
     * Shared by the delete button and every tab view. Clicks on any view other than the delete
     * button are treated as clicks on a direct child of tabList.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position;
            if (v == null) {
                return;
            }
            StickerPanelAdapter.TabViewHolder holder;
            switch (v.getId()) {
                case R.id.delete_keyboard_emoji:
                    // The delete key switches the engine to emoji mode and asks the listener to
                    // refresh the panel.
                    ZangiEngine.getInstance().setEmojiMode(true);
                    if (listener != null) {
                        listener.onPanelRefresh();
                    }
                    break;
                default:
                    holder = (StickerPanelAdapter.TabViewHolder) tabList.getChildViewHolder(v);
                    position = tabList.getChildLayoutPosition(v);
                    // The adapter's selection moves even for SETTINGS and MARKET; those branches
                    // then return the highlight and the pager to the first content tab.
                    tabAdapter.setSelectedPosition(position);

                    switch (holder.getItem()) {
                        case SETTINGS:
                            Intent intent = new Intent(getActivity(), DragNDropListActivity.class);
                            getActivity().startActivity(intent);
                            // Highlights the tab at tabOffset, which matches pager page 0;
                            // selectedTab itself is not changed in this branch.
                            updateTabSelection(selectedTab, tabOffset);
                            viewPager.setCurrentItem(0);
                            deleteButton.setVisibility(View.VISIBLE);
                            break;
                        case MARKET:
                            if (NotificationEngine.getInstance().getNetworkService().isOnline()) {
                                // If requestPermission returns true, the store opens at once;
                                // otherwise the callback opens it when results is true.
                                if (PermissionHelper.requestPermission(getActivity(), 1007, true, (permissions, results) -> {
                                    if (results) {
                                        startStickersActivity();
                                    }
                                })) {
                                    startStickersActivity();
                                }
                            } else {
                                showMessageRes(R.string.not_connected);
                            }
                            updateTabSelection(selectedTab, tabOffset);
                            viewPager.setCurrentItem(0);
                            deleteButton.setVisibility(View.VISIBLE);
                            break;
                        case GIF:
                            // The page index is the tab position minus tabOffset, e.g. tab 2 with
                            // tabOffset 1 gives page 1. When the page actually changes,
                            // setCurrentItem also fires onPageSelected, which updates the
                            // highlight and selectedTab in the same way.
                            updateTabSelection(selectedTab, position);
                            viewPager.setCurrentItem(position - tabOffset);
                            selectedTab = position;
                            // The delete button is shown only for EMOJI; GIF, RECENT and BUCKET
                            // hide it.
                            deleteButton.setVisibility(View.GONE);
                            break;
                        case RECENT:
                            updateTabSelection(selectedTab, position);
                            viewPager.setCurrentItem(position - tabOffset);
                            selectedTab = position;
                            deleteButton.setVisibility(View.GONE);
                            break;
                        case EMOJI:
                            updateTabSelection(selectedTab, position);
                            viewPager.setCurrentItem(position - tabOffset);
                            selectedTab = position;
                            deleteButton.setVisibility(View.VISIBLE);
                            break;
                        case BUCKET:
                            // Unlike the cases above, the pager moves before the highlight, so
                            // onPageSelected may already have set selectedTab to position by the
                            // time updateTabSelection runs.
                            viewPager.setCurrentItem(position - tabOffset);
                            updateTabSelection(selectedTab, position);
                            selectedTab = position;
                            deleteButton.setVisibility(View.GONE);
                            break;
                    }
            }
        }
    };

    /**
     * Used only by onPostExecute when scrollToRecent is set: PAGE_RECENT as the pager index and
     * PAGE_SETTINGS as the tab position.
     */
    private static int PAGE_RECENT = 3;
    private static int PAGE_SETTINGS = 4;

    /**
     * Tab positions that come before the first content page: 1 with stickers enabled, otherwise 0.
     * A tab position equals the page index plus tabOffset. Both statics are computed once, when
     * the class loads.
     */
    public static int tabOffset = Constants.stickersEnabled ? 1 : 0;
    /**
     * Count of fixed leading pages that onCreateContactRequested keeps before it appends bucket
     * pages: 3 with GIFs enabled, otherwise 2.
     */
    public static int visiblePageCount = Constants.gifEnabled ? 3 : 2;

    private void startStickersActivity() {
        Intent intent = new Intent(getActivity(), StickersTabActivity.class);
        getActivity().startActivity(intent);
    }

    @Override
    public void onPositionSelected(int position) {
        if (listener != null) {
            listener.onPageChanged(position);
        }
        if (position == 2) {
            pauseGifs2();
        } else {
            getCount2();
        }
    }

    public StickerPanelFragment() {
        // The highlight starts on the first content tab.
        selectedTab = tabOffset;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must come first: createTabLayout assigns deleteButton, tabList and viewPager, which the
        // steps below use.
        View view = createTabLayout();

        deleteButton.setOnClickListener(tabClickListener);

        tabAdapter = new StickerPanelAdapter(getContext(), tabClickListener);
        tabAdapter.listener = this;
        tabList.setAdapter(tabAdapter);

        settingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads and jumps to the recent page only when the broadcast carries a true
                // updateViewAfterDownloadAction extra.
                boolean isView = intent.getBooleanExtra(Constants.updateViewAfterDownloadAction, false);
                if (isView) {
                    loadStickers(false, true);
                }
            }
        };

        stickersReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A completed featured-bucket broadcast reloads the tabs without moving the pager.
                loadStickers(false, false);
            }
        };

        // These receivers are registered on the activity, so onDestroyView must unregister them
        // from that same activity.
        getActivity().registerReceiver(stickersReceiver, new IntentFilter(Constants.stickerFeaturedBucketCompleteAction));
        getActivity().registerReceiver(settingsReceiver, new IntentFilter(Constants.stickerBucketReadyAction));

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads only when the "download_complite" extra is true.
                boolean isDownload = intent.getBooleanExtra("download_complite", false);
                if (isDownload) {
                    loadStickers(false, false);
                }
            }
        };

        getActivity().registerReceiver(downloadReceiver, new IntentFilter(Constants.stickerDownloadBroadcastAction));
        pagerAdapter = new EmojiGifPagerAdapter(getActivity(), getFragmentManager());
        // Maps pager input to the panel listener: insertGif goes to onStickerSelected, insertText
        // to onTextInserted and insertSticker to onEmojiSelected.
        pagerAdapter.listener = new EmojiGifPagerAdapter.InputListener() {
            @Override
            public void insertGif(GiphyResult gif) {
                if (listener != null) {
                    listener.onStickerSelected(gif);
                }
            }

            @Override
            public void insertText(SpannableStringBuilder text) {
                if (listener != null) {
                    listener.onTextInserted(text);
                }
            }

            @Override
            public void insertSticker(String text) {
                if (listener != null) {
                    listener.onEmojiSelected(text);
                }
            }
        };

        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(this);
        viewPager.setAdapter(pagerAdapter);

        // Fixed tabs go to both adapters so that tab positions and pages stay aligned by
        // tabOffset. SETTINGS is added only to the tab adapter, so it has no page.
        addPanelItem(new TabState(TabType.EMOJI));
        if (Constants.gifEnabled) {
            addPanelItem(new TabState(TabType.GIF));
        }
        if (Constants.recentEnabled) {
            addPanelItem(new TabState(TabType.RECENT));
        }

        if (Constants.stickersEnabled) {
            tabAdapter.addItem(new TabState(TabType.SETTINGS));
        }

        // Scrolls the strip to the first content tab.
        tabList.smoothScrollToPosition(tabOffset);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Lays out a 48dp delete button at the right/end edge, a 48dp-high tab strip filling the space
     * to its left/start, and the pager below the strip filling the rest. Each view gets its id
     * before a RelativeLayout rule refers to it, because getId() would otherwise return no id.
     */
    private View createTabLayout() {
        int padding = DimenUtils.dpToPixels(10);
        RelativeLayout layout = new RelativeLayout(getContext());
        layout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        deleteButton = new ImageView(getContext());
        deleteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        deleteButton.setImageResource(R.drawable.ic_stickerpanel_delete_emoji);
        deleteButton.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        deleteButton.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams imgLp = new RelativeLayout.LayoutParams(DimenUtils.dpToPixels(48), DimenUtils.dpToPixels(48));

        imgLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // ALIGN_PARENT_END and START_OF exist only from API 17, so they are added next to the
        // left/right rules on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            imgLp.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        deleteButton.setLayoutParams(imgLp);
        deleteButton.setId(R.id.delete_keyboard_emoji);
        layout.addView(deleteButton);

        tabList = new RecyclerView(getContext());
        tabList.setBackgroundResource(R.drawable.conversation_tab_unselected_background);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        tabList.setLayoutManager(mLayoutManager);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPixels(48));

        layoutParams.addRule(RelativeLayout.LEFT_OF, deleteButton.getId());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(RelativeLayout.START_OF, deleteButton.getId());
        }
        tabList.setLayoutParams(layoutParams);
        tabList.setId(R.id.recycler_tab_host_view);
        layout.addView(tabList);

        viewPager = new ViewPager(getContext());
        RelativeLayout.LayoutParams viewPagerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewPagerLayoutParams.addRule(RelativeLayout.BELOW, tabList.getId());
        viewPager.setLayoutParams(viewPagerLayoutParams);
        viewPager.setId(R.id.view_pager_emoji);
        layout.addView(viewPager);

        return layout;
    }

    /**
     * Both arguments are adapter positions. Only tabs with a bound holder on screen are restyled;
     * findViewHolderForAdapterPosition returns null for the others, and they are skipped.
     */
    public void updateTabSelection(int index, int target) {
        StickerPanelAdapter.TabViewHolder holder = (StickerPanelAdapter.TabViewHolder) tabList.findViewHolderForAdapterPosition(index);
        if (holder != null) {
            holder.setLayoutBackground(R.drawable.conversation_tab_unselected_background);
        }
        holder = (StickerPanelAdapter.TabViewHolder) tabList.findViewHolderForAdapterPosition(target);
        if (holder != null) {
            holder.setLayoutBackground(R.drawable.conversation_tab_selected_background);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs once the activity exists; the retry-download check runs only when stickers are
        // enabled.
        loadStickers(Constants.stickersEnabled, false);
    }

    private void cancelLoad() {
        if (loadTask == null || loadTask.isCancelled()) {
            return;
        }
        // cancel(false) does not interrupt a running doInBackground. It does stop onPostExecute
        // from running, and AsyncTask drops any later publishProgress.
        loadTask.cancel(false);
    }

    /**
     * In the background, builds BUCKET tabs from the sticker packs and hands them to the UI thread
     * through publishProgress. When checkDownloads is set, it then picks at most one pack for the
     * retry dialog, which onPostExecute shows.
     */
    private void loadStickers(boolean checkDownloads, final boolean scrollToRecent) {
        cancelLoad();
        loadTask = new AsyncTask<Void, Object, StickerPack>() {
            @Override
            protected StickerPack doInBackground(Void... voids) {
                Logger.log(TAG, "loadAsync doInBackground ");
                StickerPack resultPack = null;
                List<StickerPack> stickerPacks = NotificationEngine.getInstance().getStickerService().getStickerPacks();
                boolean hasToShow = false;

                List<TabProvider> bucketList = new ArrayList<>();
                for (StickerPack pack : stickerPacks) {
                    // Only packs that are favorite and not purchased become tabs.
                    if (!pack.isPurchased() && pack.isFavorite()) {
                        long sortOrder = pack.getSortOrder();

                        boolean isBucketAvatar = true;
                        boolean isSelected = false;
                        // Missing files are requested again; the tab shows only with a valid icon
                        if (pack.isSelected() || !pack.isDownloaded()) {
                            // Selected or undownloaded packs are flagged isSelected, and their tab
                            // appears only if icon.png exists and decodes. Other qualifying packs
                            // are added with isSelected false and no file checks.
                            isBucketAvatar = false;
                            isSelected = true;
                            File icon = new File(ZangiServiceImpl.STICKERS_DIR + sortOrder + storageKey + "/icon.png");
                            File avatar = new File(NotificationEngine.getInstance().getStickerService().getStickerPackIcon("" + sortOrder));
                            File cover = new File(ZangiServiceImpl.STICKERS_DIR + sortOrder + storageKey + "/preview.jpg");
                            // A null from decodeFile marks an icon that exists but cannot be read,
                            // and that icon is downloaded again.
                            if (icon.exists() && BitmapFactory.decodeFile(icon.getAbsolutePath()) != null) {
                                isBucketAvatar = true;
                            } else {
                                NotificationEngine.getInstance().getStickerService().downloadStickerFile(sortOrder + storageKey, "icon.png", "", null, true);
                            }
                            if(!avatar.exists()) {
                                NotificationEngine.getInstance().getStickerService().downloadStickerFile(sortOrder + storageKey, "avatar.png", "", null, true);
                            }
                            if (!cover.exists()) {
                                NotificationEngine.getInstance().getStickerService().downloadStickerFile(sortOrder + storageKey, "preview.jpg", "", null, true);
                            }
                        }
                        if (isBucketAvatar) {
                            bucketList.add(new TabState(TabType.BUCKET, pack, isSelected));
                        }
                    }
                }
                // Each value goes into the Object varargs, which onProgressUpdate casts back. With
                // an empty list nothing is published, so the bucket tabs already shown are neither
                // trimmed nor replaced.
                if (!bucketList.isEmpty()) {
                    publishProgress(bucketList, false);
                }
                // The retry candidate is the first pack that is neither downloaded nor selected,
                // and only when stickers are enabled, the device is online, no categories are
                // loaded, the shown flag is false and the video call screen is not visible.
                if (checkDownloads) {
                    if (Constants.stickersEnabled && NotificationEngine.getInstance().getNetworkService().isOnline()) {
                        for (StickerPack pack : stickerPacks) {
                            if (!pack.isDownloaded() && !pack.isSelected()) {
                                if (NotificationEngine.getInstance().getStickerService().getStickerCategories().size() == 0) {
                                    // Reads the flag through getContactManager, using the
                                    // getPreferences value as the default.
                                    boolean bucketRedownloadShown = StickerPanelFragment.getContactManager().getBoolean(Constants.bucketRedownloadShownKey, StickerPanelFragment.getPreferences().getBoolean(Constants.bucketRedownloadShownKey, false));
                                    if (!bucketRedownloadShown) {
                                        if (!VideoCallFragment.screenVisible) {
                                            resultPack = pack;
                                            hasToShow = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (!hasToShow) {
                    return null;
                }
                return resultPack;
            }

            @Override
            protected void onPostExecute(StickerPack pack) {
                super.onPostExecute(pack);
                if (pack != null) {
                    showRetryDialog(R.string.retry_download_text, pack);
                    pack.setDownloaded(true);
                }
                updateTabSelection(selectedTab, tabOffset);
                viewPager.setCurrentItem(scrollToRecent ? PAGE_RECENT : 0);
                tabAdapter.setSelectedPosition(scrollToRecent ? PAGE_SETTINGS : tabOffset);
            }

            @Override
            protected void onProgressUpdate(Object... values) {
                super.onProgressUpdate(values);
                if (getActivity() == null) {
                    return;
                }
                onCreateContactRequested();
                if (values[0] == null) {
                    return;
                }
                StickerPanelFragment.this.setItems((List<TabProvider>) values[0], (boolean) values[1]);
                if (Constants.stickersEnabled) {
                    tabAdapter.addItem(new TabState(TabType.SETTINGS));
                }
                tabAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
            }
        }.executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling first keeps a pending onPostExecute from touching views that are being
        // destroyed.
        cancelLoad();

        if (settingsReceiver != null) {
            getActivity().unregisterReceiver(settingsReceiver);
        }
        if (stickersReceiver != null) {
            getActivity().unregisterReceiver(stickersReceiver);
        }
        if (downloadReceiver != null) {
            getActivity().unregisterReceiver(downloadReceiver);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateTabSelection(selectedTab, position + tabOffset);
        selectedTab = position + tabOffset;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 0 is ViewPager's idle state, so this runs once a swipe settles.
        if (state == 0) {
            int currentItem = viewPager.getCurrentItem();
            // The delete key is visible only on page 0.
            if (currentItem == 0) {
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            // When the highlighted tab lies before the page's tab, the strip scrolls one tab past
            // it. Otherwise it scrolls to position currentItem, e.g. currentItem 2 with
            // selectedTab 3 scrolls to 2.
            if (selectedTab < tabOffset + currentItem) {
                tabList.smoothScrollToPosition(tabOffset + currentItem + 1);
            } else {
                tabList.smoothScrollToPosition(currentItem);
            }

            Intent intent = new Intent("GIF_OPEN_HORIZONTAL_PANEL");
            // stateGif is true only on page 1 with GIFs enabled. A detached fragment sends the
            // broadcast through the application context.
            intent.putExtra("stateGif", currentItem == 1 && Constants.gifEnabled);
            if (getContext() != null) {
                getContext().sendBroadcast(intent);
            } else if (ZangiMainApplication.getContext() != null) {
                ZangiMainApplication.getContext().sendBroadcast(intent);
            }

            tabAdapter.setSelectedPosition(currentItem + tabOffset);
        }
    }

    /**
     * Adds the item to both adapters, so tab n and page n - tabOffset describe the same item.
     */
    public void addPanelItem(TabProvider tabProvider) {
        tabAdapter.addItem(tabProvider);
        pagerAdapter.addItem(tabProvider);
    }

    public void setItems(List<TabProvider> items, boolean justUpdate) {
        // A null or empty list leaves both adapters unchanged.
        if (items == null || items.isEmpty()) {
            return;
        }
        tabAdapter.addItems(items);
        pagerAdapter.addItems(items);
    }

    public void onCreateContactRequested() {
        // Cuts the pager back to its first visiblePageCount items and trims the tab adapter to
        // match. The pager must hold at least visiblePageCount items, or subList throws.
        List<TabProvider> buckets = pagerAdapter.getItems();
        tabAdapter.trimItems();
        Logger.log(TAG, "viewPagerAdapter setItems ");
        pagerAdapter.setItems(buckets.subList(0, visiblePageCount));
    }

    private void showRetryDialog(int messageId, final StickerPack pack) {
        // Does nothing when detached. The dialog cannot be cancelled: "later" stores the string
        // "true" under bucketRedownloadShownKey, which loadStickers reads back as a boolean to
        // stop further offers, and "retry" requests the pack's sortOrder + ".zip" for its density
        // folder.
        if (getActivity() == null) {
            return;
        }
        AlertDialog.Builder alertDialogBuilder = AlertDialogHelper.createBuilder(getActivity());
        alertDialogBuilder.setTitle(R.string.titel_zangi);
        alertDialogBuilder.setMessage(messageId);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getActivity().getString(R.string.later_txt).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StickerPanelFragment.this.getContactManager().putString(Constants.bucketRedownloadShownKey, String.valueOf(true));
            }
        });
        alertDialogBuilder.setNegativeButton(getActivity().getString(R.string.retry_btn).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                NotificationEngine.getInstance().getStickerService().sendStickerToChat(pack.getSortOrder() + ImageUtils.getDensityFolder(StickerPanelFragment.this.getActivity()), pack.getSortOrder() + ".zip", "", pack.getSortOrder(), StickerPanelFragment.this.getActivity(), null);
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // The width is set after show() and the height is -2 (WRAP_CONTENT).
        alertDialog.getWindow().setLayout(Constants.ALERT_DIALOG_WIDTH, -2);
        AlertDialogHelper.setCurrentDialog(alertDialog);
    }

    void onMenuAnimationEnd() {
        // Selects tab 1 and page 1 - tabOffset, which is page 0 when stickers are enabled and page
        // 1 otherwise.
        tabAdapter.setSelectedPosition(1);
        updateTabSelection(selectedTab, 1);
        viewPager.setCurrentItem(1 - tabOffset);
        selectedTab = 1;
        deleteButton.setVisibility(View.VISIBLE);
    }
}
