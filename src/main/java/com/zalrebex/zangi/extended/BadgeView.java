package com.zalrebex.zangi.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * A small count badge (unread messages, missed calls) on one tab of a tab strip: the target is the tab strip (or
 * its scrolling holder), the index the tab that carries the badge. Hidden until show().
 */
public class BadgeView extends TextView {

    private final View target;
    private final int tabIndex;

    public BadgeView(Context context, View target, int tabIndex) {
        super(context);
        this.target = target;
        this.tabIndex = tabIndex;
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(9 * density);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (18 * density));
        setPadding((int) (5 * density), 0, (int) (5 * density), 0);
        setVisibility(View.GONE);
    }

    // The tab's own view: the strip may sit inside a scrolling holder with one child.
    private ViewGroup tabView() {
        View strip = target;
        if (strip instanceof ViewGroup && ((ViewGroup) strip).getChildCount() == 1
                && ((ViewGroup) strip).getChildAt(0) instanceof ViewGroup) {
            strip = ((ViewGroup) strip).getChildAt(0);
        }
        if (!(strip instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) strip;
        if (tabIndex < group.getChildCount() && group.getChildAt(tabIndex) instanceof ViewGroup) {
            return (ViewGroup) group.getChildAt(tabIndex);
        }
        return group;
    }

    private void attach() {
        if (getParent() != null) return;
        ViewGroup tab = tabView();
        if (tab != null) {
            tab.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void show() {
        attach();
        setVisibility(View.VISIBLE);
    }

    /** Shows the badge with the first animation, then the second (e.g. grow, then settle). */
    public void show(Animation first, final Animation then) {
        show();
        if (first == null) return;
        if (then != null) {
            first.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startAnimation(then);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        startAnimation(first);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
