// Stand-in for the Android Support Library's v7 ActionBar (not served by any registry here): wraps the
// framework's android.app.ActionBar that Activity.setActionBar(Toolbar) creates.
package android.support.v7.app;

public class ActionBar {

    final android.app.ActionBar actionBar;

    /**
     * Only this package (AppCompatActivity) builds one, around the framework bar; in the support
     * library ActionBar is abstract and subclassed instead.
     */
    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    public void setTitle(int resId) {
        actionBar.setTitle(resId);
    }

    public CharSequence getTitle() {
        return actionBar.getTitle();
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    public void setShowHideAnimationEnabled(boolean enabled) {
        actionBar.setShowHideAnimationEnabled(enabled);
    }

    public void show() {
        actionBar.show();
    }

    public void hide() {
        actionBar.hide();
    }

    public boolean isShowing() {
        return actionBar.isShowing();
    }
}
