/*
 * Relative layout that measures itself and its children as a square whose side fits the smaller of
 * the two offered sizes.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout {

    public SquareRelativeLayout(Context context) {
        super(context);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // the spec of the smaller size (the encoded specs hold the mode in their top bits)
        int width = MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec) ? widthMeasureSpec : heightMeasureSpec;
        super.onMeasure(width, width);
        // Example: a width of exactly 300 and a height of at most 500 measure both sides with the
        // 300 spec. The minimum covers a base measure that still returns unequal sides.
        int hw = Math.min(getMeasuredHeight(), getMeasuredWidth());
        setMeasuredDimension(hw, hw);
    }
}
