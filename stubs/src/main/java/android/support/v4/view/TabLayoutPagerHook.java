// Part of the design TabLayout stand-in (the design library is not served by any registry here): lets it follow an
// r7 ViewPager through the pager's package-private internal page listener, so the pager's public listener stays
// free for the app.
package android.support.v4.view;

public final class TabLayoutPagerHook {
    private TabLayoutPagerHook() {
    }

    /**
     * The pager holds one internal listener, so a second call replaces the first.
     */
    public static void follow(ViewPager pager, ViewPager.OnPageChangeListener listener) {
        pager.setInternalPageChangeListener(listener);
    }
}
