// Stand-in for the Android Support Library's design TabLayout (not served by any registry here): a horizontal strip
// of tab views (icon and text, or a custom layout) that are selected by a tap, tell OnTabSelectedListener, and keep
// an r7 ViewPager in step (setupWithViewPager, TabLayoutOnPageChangeListener).
package android.support.design.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.TabLayoutPagerHook;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TabLayout extends HorizontalScrollView {
    public static final int GRAVITY_FILL = 0;
    public static final int GRAVITY_CENTER = 1;

    private final LinearLayout strip;
    private final ArrayList<Tab> tabs = new ArrayList<>();
    private Tab selected;
    private OnTabSelectedListener listener;
    private ViewPager pager;
    private int tabGravity = GRAVITY_FILL;

    public TabLayout(Context context) {
        this(context, null);
    }

    /**
     * Apart from what the HorizontalScrollView base reads, this stub ignores the XML attributes.
     * The Support Library reads tab attributes such as app:tabGravity, app:tabMode and
     * app:tabIndicatorColor from them, so here they must be set in code.
     */
    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new LinearLayout(context);
        super.addView(strip, -1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        addTab(tab, tabs.size());
    }

    public void addTab(Tab tab, int position) {
        addTab(tab, position, tabs.isEmpty());
    }

    private void addTab(Tab tab, int position, boolean select) {
        tabs.add(position, tab);
        strip.addView(tab.view, position, tabParams());
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).position = i;
        if (select) selectTab(tab);
    }

    private LinearLayout.LayoutParams tabParams() {
        return tabGravity == GRAVITY_FILL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void setTabGravity(int gravity) {
        tabGravity = gravity;
        strip.setGravity(gravity == GRAVITY_CENTER ? Gravity.CENTER_HORIZONTAL : Gravity.NO_GRAVITY);
        for (Tab t : tabs) t.view.setLayoutParams(tabParams());
    }

    public void setSelectedTabIndicatorHeight(int height) {
        // the selected tab shows by its selected state; no indicator line is drawn
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /** Makes one tab per page of the pager's adapter, titled by getPageTitle, and keeps tabs and pages in step. */
    public void setupWithViewPager(ViewPager viewPager) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) throw new IllegalArgumentException("ViewPager does not have a PagerAdapter set");
        pager = viewPager;
        strip.removeAllViews();
        tabs.clear();
        selected = null;
        for (int i = 0; i < adapter.getCount(); i++) addTab(newTab().setText(adapter.getPageTitle(i)), i, false);
        if (!tabs.isEmpty()) selectTab(tabs.get(Math.min(viewPager.getCurrentItem(), tabs.size() - 1)));
        TabLayoutPagerHook.follow(viewPager, new TabLayoutOnPageChangeListener(this));
    }

    void selectTab(Tab tab) {
        Tab old = selected;
        if (old == tab) {
            if (listener != null && tab != null) listener.onTabReselected(tab);
            return;
        }
        selected = tab;
        for (Tab t : tabs) t.view.setSelected(t == tab);
        if (old != null && listener != null) listener.onTabUnselected(old);
        if (tab != null && listener != null) listener.onTabSelected(tab);
        if (tab != null && pager != null && pager.getCurrentItem() != tab.position) pager.setCurrentItem(tab.position);
    }

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static final class Tab {
        private final TabLayout parent;
        final LinearLayout view;
        private CharSequence text;
        private Drawable icon;
        private View customView;
        int position = -1;

        Tab(TabLayout parent) {
            this.parent = parent;
            view = new LinearLayout(parent.getContext());
            view.setOrientation(LinearLayout.VERTICAL);
            view.setGravity(Gravity.CENTER);
            view.setMinimumHeight(Math.round(48 * parent.getResources().getDisplayMetrics().density));
            view.setClickable(true);
            view.setOnClickListener(v -> {
                if (parent.isEnabled() && parent.tabs.contains(this)) parent.selectTab(this);
            });
        }

        public Tab setText(CharSequence text) {
            this.text = text;
            update();
            return this;
        }

        public Tab setIcon(int resId) {
            icon = parent.getContext().getDrawable(resId);
            update();
            return this;
        }

        public Tab setCustomView(int layoutResId) {
            customView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, view, false);
            update();
            return this;
        }

        public int getPosition() {
            return position;
        }

        /** Shows the custom view (its android:id/icon and android:id/text1 get icon and text), else an icon and a text. */
        private void update() {
            view.removeAllViews();
            ImageView iconView = null;
            TextView textView = null;
            if (customView != null) {
                view.addView(customView);
                iconView = customView.findViewById(android.R.id.icon);
                textView = customView.findViewById(android.R.id.text1);
            } else {
                if (icon != null) view.addView(iconView = new ImageView(view.getContext()));
                if (text != null) {
                    view.addView(textView = new TextView(view.getContext()));
                    textView.setGravity(Gravity.CENTER);
                    textView.setAllCaps(true);
                }
            }
            if (iconView != null && icon != null) iconView.setImageDrawable(icon);
            if (textView != null && text != null) textView.setText(text);
        }
    }

    /** Selects the tab of the page the pager shows. */
    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final WeakReference<TabLayout> tabLayout;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout) {
            this.tabLayout = new WeakReference<>(tabLayout);
        }

        /**
         * This is empty in the stub. The Support Library's listener moves the indicator and the
         * strip's scroll position along with a drag, so here the tabs change only when
         * onPageSelected reports a new page.
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            TabLayout t = tabLayout.get();
            if (t != null && position >= 0 && position < t.tabs.size() && t.selected != t.tabs.get(position)) t.selectTab(t.tabs.get(position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
