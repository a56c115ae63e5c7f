/*
 * Shows the dial keypad as a standalone screen: the activity sets up a toolbar with an up arrow,
 * places a DialerScreen fragment in its main container, and closes on the back key or the up
 * arrow. A static weak reference to the current instance lets other code reach it without keeping
 * a finished activity in memory.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;

public class ScreenDialerActivity extends AppModeNotifierActivity {

    @SuppressWarnings("unused")
    private String TAG = ScreenDialerActivity.class.getCanonicalName();
    /**
     * Overwritten by each new instance in onCreate; get() may return null once the activity has
     * been collected.
     */
    public static WeakReference<ScreenDialerActivity> sInstance;

    @Override
    public boolean processKeyDown(int key, KeyEvent event) {
        boolean handled = false;
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                handled = true;
                break;
        }
        return handled;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = new WeakReference<ScreenDialerActivity>(this);

        setContentView(R.layout.base_fragment_activity);
        // The toolbar shadow view is hidden only on Lollipop and later, and only if the layout
        // contains it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View toolbarShadow = findViewById(R.id.toolbar_shadow);
            if (toolbarShadow != null) {
                toolbarShadow.setVisibility(View.GONE);
            }
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.calling_label_keypad);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        DialerScreen fragment = new DialerScreen();
        // Committing while allowing state loss avoids an exception if state was already saved;
        // executing pending transactions attaches the fragment before onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // The up arrow closes the screen instead of navigating to a parent activity; the
                // event still goes to super.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
