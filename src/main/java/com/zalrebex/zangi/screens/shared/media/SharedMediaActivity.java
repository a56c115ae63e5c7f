/*
 * Hosts SharedMediaFragment in a FrameLayout and exposes itself through the static sInstance while
 * it is alive. setMediaList stores the selected media ids, keeps selectedItemsCount equal to their
 * number, and shows that count as the title, or the shared-media title when nothing is selected.
 */
package com.zalrebex.zangi.screens.shared.media;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.List;

/** Shows the media shared in one or more chats (SharedMediaFragment) and keeps the count of selected items. */
public class SharedMediaActivity extends AppModeNotifierActivity {
    public static SharedMediaActivity sInstance;
    public int selectedItemsCount;
    private List<String> mediaList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.main_layout);
        setContentView(root);
        // Adds the fragment only on a fresh start. After a recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout, new SharedMediaFragment()).commit();
        }
    }

    /** The selected media ids. */
    public void setMediaList(List<String> ids) {
        // Null becomes an empty list. A non-null list is kept as is, so later changes by the
        // caller show in getMediaList but not in selectedItemsCount.
        mediaList = ids != null ? ids : new ArrayList<>();
        selectedItemsCount = mediaList.size();
        // For example, three ids set the title to "3".
        setTitle(selectedItemsCount > 0 ? String.valueOf(selectedItemsCount) : getString(R.string.shared_media));
    }

    public List<String> getMediaList() {
        return mediaList;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the field only if it still points to this activity, since a newer instance may
        // already have replaced it.
        if (sInstance == this) sInstance = null;
    }
}
