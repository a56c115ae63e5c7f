package com.zalrebex.zangi.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A red count badge on one tab of a TabLayout; hidden until show() is called. */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        View tab = ((ViewGroup) tabLayout.getChildAt(0)).getChildAt(tabIndex);
        if (!(tab instanceof ViewGroup)) {
            throw new IllegalArgumentException("no tab " + tabIndex);
        }
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(5 * density);
        setPadding(pad, 0, pad, 0);
        setMinWidth(Math.round(18 * density));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(11);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(9 * density);
        setBackground(background);
        setVisibility(View.GONE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                Math.round(18 * density));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        ((ViewGroup) tab).addView(this, params);
    }

    /** Shows the badge, playing the first animation and then the second. */
    public void show(final Animation in, final Animation settle) {
        boolean wasShown = getVisibility() == View.VISIBLE;
        setVisibility(View.VISIBLE);
        if (wasShown || in == null) {
            return;
        }
        if (settle != null) {
            in.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    startAnimation(settle);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
        startAnimation(in);
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
