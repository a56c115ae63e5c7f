/*
 * Serves one preview fragment per message of a list it keeps by reference. Each fragment is built
 * on demand by MediaPreviewFragment.Factory with the shared image loader. Changes to the list must
 * be followed by notifyDataSetChanged, as with any PagerAdapter.
 */
package com.zalrebex.zangi.mediabrowser;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.image.ImageLoader;

import java.util.List;

/** Pages of the image slide view: one MediaPreviewFragment per picture message of the chat. */
public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
    private final List<ZangiMessage> messages;
    private final ImageLoader imageLoader;

    public SectionsPagerAdapter(FragmentManager fragmentManager, List<ZangiMessage> messages, ImageLoader imageLoader) {
        super(fragmentManager);
        this.messages = messages;
        this.imageLoader = imageLoader;
    }

    @Override
    public Fragment getItem(int position) {
        return MediaPreviewFragment.Factory.create(messages.get(position), imageLoader);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages; getItem and getFile index the list directly, so they
        // expect a position below this count.
        return messages == null ? 0 : messages.size();
    }

    /** The message shown on the page. */
    public ZangiMessage getFile(int position) {
        return messages.get(position);
    }
}
