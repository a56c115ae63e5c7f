/*
 * Shows a chat's media messages, read from storage by chat id, in a full-height pager between a
 * toolbar and a two-button bar. MediaPagerAdapter gets the list, the pager, the action bar and the
 * bottom bar. selectPage is called on it after every swipe, once for the opening message, and
 * again after a delete. Forward and delete both act on the pager's current item. A delete passes
 * the message to the messaging service's setConversationHidden, drops it from the adapter's list,
 * and either refreshes the pager or finishes the activity when nothing is left.
 */
package com.zalrebex.zangi.mediabrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages through the photos and videos of a chat (extra "message_jid"), starting at one message (extra "message_id");
 * "reverse_order" shows the newest first. The bottom bar forwards (left) or deletes (right) the message shown.
 */
public class ApplicationGalleryBrowser extends AppModeNotifierActivity implements BottomBar.Delegate {
    /**
     * Static handle to the live browser: set in onCreate and cleared in onDestroy only while it
     * still refers to this instance, so an older browser's teardown can't clear a newer one's
     * reference.
     */
    public static ApplicationGalleryBrowser sInstance;
    private ViewPager pager;
    private MediaPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        String jid = getIntent().getStringExtra("message_jid");
        String msgId = getIntent().getStringExtra("message_id");
        List<ZangiMessage> messages = jid == null ? null : ZangiEngine.getInstance().getStorageService().getMediaMessages(jid);
        // Copies into a new ArrayList so the reverse below works on a mutable list; a missing chat
        // id or a null result from storage gives an empty list instead.
        messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
        if (getIntent().getBooleanExtra("reverse_order", false)) Collections.reverse(messages);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pager = new ViewPager(this);
        BottomBar bottomBar = new BottomBar(this);
        android.support.v7.widget.Toolbar toolbar = new android.support.v7.widget.Toolbar(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the pager all the height left after the toolbar and the
        // bottom bar take their wrapped heights.
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        // Must come before the adapter is built, because getSupportActionBar below returns this
        // toolbar's bar only after it is installed here.
        setSupportActionBar(toolbar);
        bottomBar.setDelegate(this);
        bottomBar.setLeftImageResource(R.drawable.ic_action_forward);
        bottomBar.getLeftItem().setContentDescription(getString(R.string.forward_title));
        bottomBar.setRightImageResource(R.drawable.ic_action_delete);
        bottomBar.getRightItem().setContentDescription(getString(R.string.delete));
        adapter = new MediaPagerAdapter(this, messages, pager, getSupportActionBar(), bottomBar);
        adapter.setImageLoader(new com.zalrebex.zangi.screens.image.MessageImageLoader(this));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the adapter's selected page in step with each swipe.
                adapter.selectPage(position);
            }
        });
        // Opens at the message whose id equals the extra; with no match, or a null id, the pager
        // stays on page 0 and selectPage is not called here.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId() != null && messages.get(i).getMsgId().equals(msgId)) {
                // Passing false jumps without animation. selectPage is still called directly
                // because the pager reports no page change when the match is already the current
                // page, for example index 0.
                pager.setCurrentItem(i, false);
                adapter.selectPage(i);
                break;
            }
        }
    }

    @Override
    public void onLeftItemClick() {
        ZangiMessage message = adapter.getMessage(pager.getCurrentItem());
        // Does nothing when the adapter has no message for the current position.
        if (message == null) return;
        Intent intent = new Intent(this, ForwardMessageActivity.class);
        intent.putExtra(Constants.forwardMessageObjectExtra, message);
        startActivity(intent);
    }

    /** Deletes the message shown (as the chat's delete does); the next one shows, or the browser closes. */
    @Override
    public void onRightItemClick() {
        int position = pager.getCurrentItem();
        ZangiMessage message = adapter.getMessage(position);
        if (message == null) return;
        NotificationEngine.getInstance().getMessagingService().setConversationHidden(Collections.singletonList(message));
        // Removes from the adapter's own list before the count check, so deleting the only message
        // (count 1 → 0) closes the browser without refreshing the pager.
        adapter.getMessages().remove(position);
        if (adapter.getCount() == 0) {
            finish();
            return;
        }
        adapter.notifyDataSetChanged();
        // Re-selects whatever page the pager shows after the list changed, so the adapter's
        // selection matches the shifted contents.
        adapter.selectPage(pager.getCurrentItem());
    }

    @Override
    public void onTitleClick() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) sInstance = null;
    }
}
