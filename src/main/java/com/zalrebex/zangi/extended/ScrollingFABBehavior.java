/*
 * Hides a FloatingActionButton by sliding it below its resting place when nested content scrolls
 * down, and slides it back when content scrolls up; it acts as a CoordinatorLayout behavior. It
 * accepts only purely vertical nested scrolls. The overridden callbacks forward to public handle
 * methods, which call the base behavior and slideButtonByScroll.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) constructor lets CoordinatorLayout create the behavior from a
     * layout attribute; both arguments are ignored.
     */
    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        return acceptNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        this.handleNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target) {
        handleStopNestedScroll(coordinatorLayout, child, target);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dx, int dy, int[] consumed) {
        this.handleNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    public void handleNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        slideButtonByScroll(child, dyConsumed);
    }

    public void handleStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    public void handleNestedPreScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dx, int dy, int[] consumed) {
        // Pre-scroll slides before the base call, while handleNestedScroll slides after it, so one
        // scroll step can start the same animation twice with the same target.
        slideButtonByScroll(child, dy);
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    /**
     * Positive dy moves the button down by its height plus its bottom margin; negative dy returns
     * it to 0, and dy of 0 leaves it alone. Each move is a 150 ms linear animation, and the cast
     * assumes the button's parent is a CoordinatorLayout.
     */
    public static void slideButtonByScroll(FloatingActionButton child, int dy) {
        if (dy > 0) {
            int bottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            child.animate().translationY(child.getHeight() + bottomMargin).setInterpolator(new LinearInterpolator()).setDuration(150L).start();
        } else if (dy < 0) {
            child.animate().translationY(0f).setInterpolator(new LinearInterpolator()).setDuration(150L).start();
        }
    }

    public boolean acceptNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // 2 is the vertical scroll-axis flag; the equality test means a scroll reporting both axes
        // (value 3) is refused.
        return nestedScrollAxes == 2;
    }

}
