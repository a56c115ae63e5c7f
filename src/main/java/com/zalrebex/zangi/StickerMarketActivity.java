/*
 * Hosts the sticker market in a single fragment container and picks a pack preview or the full
 * pack list from the state number in MainZangiActivity's shared arguments.
 */
package com.zalrebex.zangi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.stikers.StickerPreviewFragment;
import com.zalrebex.zangi.screens.stikers.StickersListFragment;

/**
 * The sticker market. Opened on a pack (STICKERS_SCREEN_STATE 3 from the market list, 4 from a "free" label;
 * the pack id is in the stickersGroupIdExtra preference) it shows that pack's page; else the list of all packs.
 */
public class StickerMarketActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Runs only on a fresh start; after recreation the fragment manager restores the shown
        // fragment, and adding one here would stack a second.
        if (savedInstanceState == null) {
            // A missing key reads as 0, which opens the list.
            int state = MainZangiActivity.getArguments().getInt("com.simusamobi.voip.STICKERS_SCREEN_STATE", 0);
            Fragment fragment;
            // States 3 and 4 both open StickerPreviewFragment; every other value gets the list
            // with an empty SELECTION_TAB_LIST argument.
            if (state == 3 || state == 4) {
                fragment = new StickerPreviewFragment();
            } else {
                fragment = new StickersListFragment();
                Bundle args = new Bundle();
                args.putString("SELECTION_TAB_LIST", "");
                fragment.setArguments(args);
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
