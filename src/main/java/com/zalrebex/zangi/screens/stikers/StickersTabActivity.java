/*
 * Builds a row of equal-width tab buttons above the fragment container. It shows a
 * StickersListFragment for the chosen tab, passing the tab key under "SELECTION_TAB_LIST", and the
 * up button closes the activity.
 */
package com.zalrebex.zangi.screens.stikers;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/** The sticker store's tabs (featured, free, paid, all): each a list of packs (StickersListFragment) for that tab. */
public class StickersTabActivity extends AppModeNotifierActivity {
    /**
     * These keys go to the list fragment and match TITLES by index; the last, empty key is the
     * "All" tab.
     */
    private static final String[] TABS = {"featured", "free", "paid", ""};
    private static final String[] TITLES = {"Featured", "Free", "Paid", "All"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // the tab buttons go above the list, in the toolbar's shadow slot
        LinearLayout root = (LinearLayout) findViewById(R.id.main_layout_general).getParent();
        LinearLayout tabs = new LinearLayout(this);
        for (int i = 0; i < TABS.length; i++) {
            final String tab = TABS[i];
            Button button = new Button(this);
            button.setText(TITLES[i]);
            button.setOnClickListener(v -> showTab(tab));
            // A width of 0 with weight 1 splits the row evenly among the buttons.
            tabs.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        // Inserting at the container's own index puts the tabs directly before it, in a parent
        // that must be a LinearLayout for the cast above.
        root.addView(tabs, root.indexOfChild(findViewById(R.id.main_layout_general)));
        // After recreation the fragment manager restores the shown list, so only a fresh start
        // opens the first tab.
        if (savedInstanceState == null) {
            showTab(TABS[0]);
        }
    }

    private void showTab(String tab) {
        StickersListFragment fragment = new StickersListFragment();
        Bundle args = new Bundle();
        args.putString("SELECTION_TAB_LIST", tab);
        fragment.setArguments(args);
        // Each tap builds a new fragment and replaces the current one, even when that tab is
        // already shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commit();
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
