/*
 * Hosts a QuickChatDialog fragment in a bare frame and keeps a static flag that tells other code
 * whether the screen is in the foreground.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.simusamobi.voip.R;

/** Pops up over other apps or the lock screen with a new message (the QuickChatDialog screen). */
public class QuickChatActivity extends AppModeNotifierActivity {
    /**
     * True only between onResume and onPause.
     */
    public static boolean isQuickChatOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.main_layout);
        setContentView(root);
        // On recreation the fragment manager restores the dialog itself, and adding it again would
        // stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, new QuickChatDialog()).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isQuickChatOpened = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isQuickChatOpened = false;
    }
}
