// Stand-in for the Android Support Library's design AppBarLayout (not served by any registry here): a vertical
// LinearLayout whose scrolling children collapse by an offset (moved by its Behavior in a CoordinatorLayout: nested
// scrolls, flings, setTopAndBottomOffset), telling OnOffsetChangedListeners and CollapsingToolbarLayout children.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Gives a vertical bar whose offset runs from 0 (expanded) down to minus getTotalScrollRange
 * (collapsed). The offset is set through setOffset by its Behavior or by a CoordinatorLayout, and
 * onLayout clamps it again after each layout. Each change is passed to CollapsingToolbarLayout
 * children first and then to the registered listeners.
 */
public class AppBarLayout extends LinearLayout {
    int offset;
    private boolean dispatched;
    private final ArrayList<OnOffsetChangedListener> listeners = new ArrayList<>();

    public AppBarLayout(Context context) {
        this(context, null);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** How far the children marked SCROLL_FLAG_SCROLL (from the top) can scroll away. */
    public final int getTotalScrollRange() {
        int range = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            if ((lp.scrollFlags & LayoutParams.SCROLL_FLAG_SCROLL) == 0) break;
            range += c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if ((lp.scrollFlags & LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) != 0) {
                range -= c.getMinimumHeight();
                break;
            }
        }
        return Math.max(0, range);
    }

    /** Sets the offset (0 expanded, -getTotalScrollRange() collapsed); true if it changed. */
    boolean setOffset(int newOffset) {
        if (!isLaidOut()) {
            offset = Math.min(0, newOffset); // clamped and applied at the first layout
            return true;
        }
        newOffset = Math.max(-getTotalScrollRange(), Math.min(0, newOffset));
        if (newOffset == offset) return false;
        int delta = newOffset - offset;
        offset = newOffset;
        if (getParent() instanceof CoordinatorLayout) ((CoordinatorLayout) getParent()).appBarMoved(this, delta);
        dispatchOffset();
        return true;
    }

    private void dispatchOffset() {
        dispatched = true;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CollapsingToolbarLayout) ((CollapsingToolbarLayout) getChildAt(i)).offsetChanged(offset);
        }
        for (OnOffsetChangedListener l : new ArrayList<>(listeners)) l.onOffsetChanged(this, offset);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int clamped = Math.max(-getTotalScrollRange(), Math.min(0, offset));
        boolean changedOffset = clamped != offset;
        offset = clamped; // a CoordinatorLayout parent applies it after laying this out
        if (changedOffset || !dispatched) dispatchOffset();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LinearLayout.LayoutParams) return new LayoutParams((LinearLayout.LayoutParams) p);
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        /**
         * Only these two scroll flags exist here; the library also defines others, such as
         * enter-always and snap, which this stub does not honour.
         */
        public static final int SCROLL_FLAG_SCROLL = 0x1;
        public static final int SCROLL_FLAG_EXIT_UNTIL_COLLAPSED = 0x2;
        int scrollFlags;

        /**
         * Unlike the library, which reads layout_scrollFlags from attrs, this constructor does not
         * read it, so flags set in XML stay 0. Only setScrollFlags sets them.
         */
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(LinearLayout.LayoutParams source) {
            super(source);
        }

        public int getScrollFlags() {
            return scrollFlags;
        }

        public void setScrollFlags(int flags) {
            scrollFlags = flags;
        }
    }

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    /** Collapses the bar as content scrolls up, expands it as content is pulled down past its start. */
    public static class Behavior extends CoordinatorLayout.Behavior<AppBarLayout> {
        private AppBarLayout bar;
        private Integer pending;

        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        void attach(AppBarLayout view) {
            bar = view;
            if (pending != null) view.offset = pending;
            pending = null;
        }

        public boolean setTopAndBottomOffset(int offset) {
            if (bar != null) return bar.setOffset(offset);
            pending = offset;
            return true;
        }

        @Override
        public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int axes) {
            return (axes & View.SCROLL_AXIS_VERTICAL) != 0 && child.getTotalScrollRange() > 0;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
            if (dy <= 0) return;
            int before = child.offset;
            child.setOffset(before - dy);
            consumed[1] = before - child.offset;
        }

        @Override
        public void onNestedScroll(CoordinatorLayout parent, AppBarLayout child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            if (dyUnconsumed < 0) child.setOffset(child.offset - dyUnconsumed);
        }

        @Override
        public boolean onNestedFling(CoordinatorLayout parent, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
            if (velocityY == 0) return false;
            // The offset moves at once to fully collapsed or fully expanded, with no animation,
            // where the library animates the fling. The consumed argument is ignored.
            child.setOffset(velocityY > 0 ? -child.getTotalScrollRange() : 0);
            return true;
        }
    }

    /** For the scrolling sibling: the CoordinatorLayout lays it out below the AppBarLayout. */
    public static class ScrollingViewBehavior extends CoordinatorLayout.Behavior<View> {
        public ScrollingViewBehavior() {
        }

        public ScrollingViewBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }
}
