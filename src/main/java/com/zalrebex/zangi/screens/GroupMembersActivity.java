/*
 * Gives the group-info fragment a bare FrameLayout to live in and registers this activity with
 * ConversationManager through a weak reference. onCreate publishes the reference before any
 * fragment is added, and onDestroy clears it only if it still points at this instance.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragment;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;

/** Hosts the group-info screen (members, mute, avatar) of the group chat passed in the intent. */
public class GroupMembersActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.frameLayout);
        setContentView(root);
        ConversationManager.INSTANCE.setGroupMembersRef(new WeakReference<>(this));
        // Only on a fresh start; after recreation the fragment manager restores the existing
        // fragment into the frame.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.frameLayout, new GroupInfoFragment(), GroupInfoFragment.class.getCanonicalName())
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        WeakReference<GroupMembersActivity> ref = ConversationManager.INSTANCE.getGroupMembersRef();
        // A newer instance may already have put its own reference here, so the slot is cleared
        // only while it still holds this activity.
        if (ref != null && ref.get() == this) {
            ConversationManager.INSTANCE.setGroupMembersRef(null);
        }
        super.onDestroy();
    }
}
