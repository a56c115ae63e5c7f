// Stand-in for the Android Support Library's AppCompatActivity (not served by any registry here): r7's
// FragmentActivity whose support action bar is the framework's Toolbar action bar (themes are NoActionBar).
package android.support.v7.app;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;

/**
 * No theme check here, while the library's activity throws unless an AppCompat theme is set.
 */
public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;
    private boolean stateSaved;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        android.app.ActionBar actionBar = getActionBar();
        if (toolbar != null && actionBar != null && toolbar.getNavigationIcon() == null) {
            // the framework's toolbar action bar has no default up arrow: take the theme's, shown only when home-as-up is on
            TypedArray a = toolbar.getContext().obtainStyledAttributes(new int[]{android.R.attr.homeAsUpIndicator});
            Drawable upArrow = a.getDrawable(0);
            a.recycle();
            if (upArrow != null) {
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }
    }

    /**
     * r7's FragmentActivity drops the options menu when none of its items is visible yet; AppCompat keeps it, so that a
     * screen can show an item later (e.g. a Done button once something is typed).
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean prepared = super.onPreparePanel(featureId, view, menu);
        return prepared || (featureId == Window.FEATURE_OPTIONS_PANEL && menu != null && menu.size() > 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        stateSaved = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stateSaved = true;
    }

    /**
     * r7's FragmentActivity pops its back stack on back even once its fragments' state is saved (it is from onStop until
     * onStart), which throws; AppCompat pops none then and hands the back press on: the screen finishes.
     */
    @Override
    public void onBackPressed() {
        if (stateSaved) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.actionBar != actionBar) {
            supportActionBar = new ActionBar(actionBar);
        }
        return supportActionBar;
    }
}
