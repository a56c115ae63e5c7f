/*
 * Builds the pages of an input picker whose tabs are emoji, GIFs, recent stickers and sticker
 * packs, one fragment per TabProvider in the items list. getItem picks the fragment by tab type
 * and wires its selection callback to the shared InputListener, so emoji text, GIF results and
 * sticker ids all reach whoever set listener. Emoji pages report back through this adapter's own
 * onSmileSelected. The last GIF page created is held weakly so pauseGifs and resumeGifs can reach
 * it while it is alive.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;

import com.zalrebex.zangi.core.gif.GiphyResult;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.screens.gifs.GifPickerFragment;
import com.zalrebex.zangi.screens.sms.SmileFragment;
import com.zalrebex.zangi.screens.sms.emoji.contract.TabProvider;
import com.zalrebex.zangi.screens.sms.emoji.model.TabState;
import com.zalrebex.zangi.screens.stikers.RecentStickersFragment;
import com.zalrebex.zangi.screens.stikers.StickersViewFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EmojiGifPagerAdapter extends FragmentStatePagerAdapter implements SmileFragment.OnSmileSelectedListener{

    private final Context context;
    /**
     * Set by the owner; every callback checks it for null, so input picked while it is unset is
     * dropped.
     */
    public  InputListener listener;
    /**
     * Weak so the adapter does not keep a GIF fragment alive after the pager destroys it; replaced
     * each time a GIF page is created.
     */
    WeakReference<GifPickerFragment> gifFragment;

    @Override
    public void onSmileSelected(SpannableStringBuilder text) {
        if (listener != null)
            listener.insertText(text);
    }

    /**
     * Receives what the user picks on any page: emoji as styled text, a GIF result, or a sticker
     * id.
     */
    public interface InputListener {
        void insertText(SpannableStringBuilder text);

        void insertGif(GiphyResult gifId);

        void insertSticker(String stickerId);
    }

    public EmojiGifPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    private List<TabProvider> items = new ArrayList<TabProvider>();

    /**
     * Notifies the pager immediately, unlike setItems and addItems, which change the list without
     * notifying.
     */
    public void addItem(TabProvider item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void setItems(List<TabProvider> items) {
        // Copies the given list, so later changes to the caller's list do not affect the pager.
        this.items = new ArrayList<TabProvider>(items);
    }

    public void addItems(List<TabProvider> items) {
        this.items.addAll(items);
    }

    public List<TabProvider> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }


    @Override
    public Fragment getItem(int position) {
        // A null tab, or a tab type with no case below, produces a null page.
        TabProvider state = items.get(position);
        if (state != null) {
            switch (state.getTabType()) {
                case RECENT: {
                    RecentStickersFragment recentStickersFragment = (RecentStickersFragment) Fragment.instantiate(getContext(), RecentStickersFragment.class.getName());
                    recentStickersFragment.listener = new RecentStickersFragment.OnStickerClickListener() {
                        @Override
                        public void onStickerClick(String sticker) {
                            if (listener != null)
                                listener.insertSticker(sticker);
                        }
                    };

                    return recentStickersFragment;
                }

                case BUCKET: {
                    // BUCKET tabs are cast to TabState to reach their sticker pack.
                    StickerPack sticketPack = ((TabState) state).getSticker();
                    // The double cast narrows the pack's sort order to the int that newInstance
                    // takes.
                    StickersViewFragment stickerPackFragment = StickersViewFragment.newInstance((int) (long) sticketPack.getSortOrder(), sticketPack);
                    stickerPackFragment.listener = new StickersViewFragment.StickerPackListener() {
                        @Override
                        public void onStickerClick(String stickerId) {
                            if (listener != null)
                                listener.insertSticker(stickerId);
                        }
                    };

                    return stickerPackFragment;
                }


                case EMOJI: {
                    SmileFragment smileFragment = (SmileFragment) Fragment.instantiate(getContext(), SmileFragment.class.getName());
                    smileFragment.listener = this;
                    return smileFragment;
                }

                case GIF: {
                    GifPickerFragment gfipickerFragment = (GifPickerFragment) Fragment.instantiate(getContext(), GifPickerFragment.class.getName());
                    gifFragment = new WeakReference<GifPickerFragment>(gfipickerFragment);
                    gfipickerFragment.setGifAdapter(new GifPickerFragment.GifSelectionListener() {
                        @Override
                        public void onGifSelected(GiphyResult gif) {
                            if(listener!=null){
                                listener.insertGif(gif);
                            }
                        }
                    });
                    return gfipickerFragment;
                }
            }
        }
        return null;
    }

    /**
     * Both this and resumeGifs do nothing when no GIF page exists or it has been collected;
     * otherwise they call beginRefresh and onMenuAnimationEnd on it.
     */
    public void pauseGifs() {
        if(gifFragment!=null){
            if(gifFragment.get()!=null){
                gifFragment.get().beginRefresh();
            }
        }
    }

    public void resumeGifs(){
        if(gifFragment!=null) {
            if (gifFragment.get() != null) {
                gifFragment.get().onMenuAnimationEnd();
            }
        }
    }

    public Context getContext() {
        return context;
    }

    // Forces the pager to recreate every page when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
