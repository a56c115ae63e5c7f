// Stand-in for the Android Support Library's design CoordinatorLayout (not served by any registry here): a FrameLayout
// that puts children with AppBarLayout.ScrollingViewBehavior below its AppBarLayout, gives an AppBarLayout its
// Behavior, reads app:layout_behavior, and hands nested scrolls of its children on to their behaviors.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CoordinatorLayout extends FrameLayout {

    public CoordinatorLayout(Context context) {
        this(context, null);
    }

    public CoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        resolveBehavior(child);
    }

    private static void resolveBehavior(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (child instanceof AppBarLayout) {
            if (lp.behavior == null) lp.behavior = new AppBarLayout.Behavior();
            if (lp.behavior instanceof AppBarLayout.Behavior) ((AppBarLayout.Behavior) lp.behavior).attach((AppBarLayout) child);
        }
    }

    private AppBarLayout appBar() {
        for (int i = 0; i < getChildCount(); i++) if (getChildAt(i) instanceof AppBarLayout) return (AppBarLayout) getChildAt(i);
        return null;
    }

    private static boolean scrolling(View child) {
        return child.getVisibility() != GONE && ((LayoutParams) child.getLayoutParams()).behavior instanceof AppBarLayout.ScrollingViewBehavior;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        AppBarLayout bar = appBar();
        if (bar == null) return;
        resolveBehavior(bar);
        int h = getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - bar.getMeasuredHeight() + bar.getTotalScrollRange();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (!scrolling(c)) continue;
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            c.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                            getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - lp.topMargin - lp.bottomMargin),
                            lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        AppBarLayout bar = appBar();
        if (bar == null) return;
        bar.offsetTopAndBottom(bar.offset);
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (scrolling(c)) c.offsetTopAndBottom(bar.getBottom() + ((LayoutParams) c.getLayoutParams()).topMargin - c.getTop());
        }
    }

    /** Moves the app bar and the views laid out below it. */
    void appBarMoved(AppBarLayout bar, int delta) {
        bar.offsetTopAndBottom(delta);
        for (int i = 0; i < getChildCount(); i++) if (scrolling(getChildAt(i))) getChildAt(i).offsetTopAndBottom(delta);
        invalidate();
    }

    // ---- nested scrolling, handed to the children's behaviors

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        boolean any = false;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            lp.nested = lp.behavior != null && lp.behavior.onStartNestedScroll(this, c, child, target, axes);
            any |= lp.nested;
        }
        return any;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        int[] c = new int[2];
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (!lp.nested) continue;
            c[0] = c[1] = 0;
            lp.behavior.onNestedPreScroll(this, getChildAt(i), target, dx, dy, c);
            consumed[0] = dx > 0 ? Math.max(consumed[0], c[0]) : Math.min(consumed[0], c[0]);
            consumed[1] = dy > 0 ? Math.max(consumed[1], c[1]) : Math.min(consumed[1], c[1]);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp.nested) lp.behavior.onNestedScroll(this, getChildAt(i), target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        boolean handled = false;
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp.nested) handled |= lp.behavior.onNestedFling(this, getChildAt(i), target, velocityX, velocityY, consumed);
        }
        return handled;
    }

    @Override
    public void onStopNestedScroll(View target) {
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp.nested) lp.behavior.onStopNestedScroll(this, getChildAt(i), target);
            lp.nested = false;
        }
        super.onStopNestedScroll(target);
    }

    // ---- layout params

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        Behavior behavior;
        boolean nested;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        /** Reads layout_behavior (a class name, ".Name" for the app's package) from any namespace. */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
                if (!"layout_behavior".equals(attrs.getAttributeName(i))) continue;
                int res = attrs.getAttributeResourceValue(i, 0);
                String name = res != 0 ? context.getString(res) : attrs.getAttributeValue(i);
                if (name == null || name.isEmpty()) continue;
                if (name.startsWith(".")) name = context.getPackageName() + name;
                else if (name.indexOf('.') < 0) name = CoordinatorLayout.class.getPackage().getName() + "." + name;
                try {
                    behavior = (Behavior) Class.forName(name, true, context.getClassLoader())
                            .getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Could not inflate Behavior subclass " + name, e);
                }
            }
        }

        public Behavior getBehavior() {
            return behavior;
        }

        public void setBehavior(Behavior behavior) {
            this.behavior = behavior;
        }
    }

    // Only the nested-scroll callbacks exist here. The Support Library's Behavior also gets
    // dependency, measure, layout and touch callbacks such as layoutDependsOn,
    // onDependentViewChanged, onLayoutChild and onInterceptTouchEvent, and this stub never calls
    // any of those.
    public abstract static class Behavior<V extends View> {
        public Behavior() {
        }

        public Behavior(Context context, AttributeSet attrs) {
        }

        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
            return false;
        }

        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        }

        public void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        }

        public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        }

        public boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
            return false;
        }
    }
}
