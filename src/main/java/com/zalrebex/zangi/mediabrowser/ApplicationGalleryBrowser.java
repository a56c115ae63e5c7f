package com.zalrebex.zangi.mediabrowser;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.mediabrowser.adapter.MediaPagerAdapter;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pages through the photos and videos of a chat (extra "message_jid"), starting at one message (extra "message_id");
 * "reverse_order" shows the newest first.
 */
public class ApplicationGalleryBrowser extends AppModeNotifierActivity {
    public static ApplicationGalleryBrowser sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        String jid = getIntent().getStringExtra("message_jid");
        String msgId = getIntent().getStringExtra("message_id");
        List<ZangiMessage> messages = jid == null ? null : ZangiEngine.getInstance().getStorageService().getMediaMessages(jid);
        messages = messages != null ? new ArrayList<>(messages) : new ArrayList<>();
        if (getIntent().getBooleanExtra("reverse_order", false)) Collections.reverse(messages);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ViewPager pager = new ViewPager(this);
        BottomBar bottomBar = new BottomBar(this);
        android.support.v7.widget.Toolbar toolbar = new android.support.v7.widget.Toolbar(this);
        root.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        root.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(root);
        setSupportActionBar(toolbar);
        MediaPagerAdapter adapter = new MediaPagerAdapter(this, messages, pager, getSupportActionBar(), bottomBar);
        adapter.setImageLoader(new com.zalrebex.zangi.screens.image.MessageImageLoader(this));
        pager.setAdapter(adapter);
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getMsgId() != null && messages.get(i).getMsgId().equals(msgId)) {
                pager.setCurrentItem(i, false);
                adapter.selectPage(i);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sInstance == this) sInstance = null;
    }
}
