/*
 * Hosts one fragment chosen at run time. The intent carries a Class under FRAGMENT_NAME_EXTRA, and
 * the fragment is instantiated by that class's name with all the intent's extras as its arguments,
 * then placed in main_layout_general. It is added only on a fresh start, since after recreation
 * the fragment manager restores it itself. Without the class extra the activity finishes at once.
 * The toolbar's up arrow behaves like back.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/** Shows the screen (fragment) whose class the navigator put in the FragmentName extra, with the intent's extras as its arguments. */
public class BaseFragmentActivity extends AppModeNotifierActivity {

    public static final String FRAGMENT_NAME_EXTRA = "com.simusamobi.voip.FragmentName";

    /**
     * Set in onCreate and cleared in onDestroy only while it still refers to this instance.
     */
    public static BaseFragmentActivity sInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            showFragment();
        }
    }

    private void showFragment() {
        Class<?> clazz = (Class<?>) getIntent().getSerializableExtra(FRAGMENT_NAME_EXTRA);
        if (clazz == null) {
            finish();
            return;
        }
        Fragment fragment = Fragment.instantiate(this, clazz.getName(), getIntent().getExtras());
        // Tagging with the class name lets the fragment be found again by findFragmentByTag.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_layout_general, fragment, clazz.getName())
                .commit();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, android.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }
}
