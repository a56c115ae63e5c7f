/*
 * A LinearLayout that caps its measured width at 72 percent of the smaller screen dimension. When
 * inflated from XML, it also caps its height at a size read from the BoundedView styleable. Both
 * caps are fixed at construction and applied in onMeasure, which shrinks the size the parent
 * offers before normal measuring.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.utils.DimenUtils;

public class BoundedLinearLayout extends LinearLayout{
    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context){
        super(context);
        int[] dimens = DimenUtils.getScreenSize(context);
        int minim = Math.min(dimens[0], dimens[1]);
        // Integer math: a 1080 by 1920 screen gives 1080 * 72 / 100 = 777 pixels.
        mBoundedWidth = minim * 72 / 100;
        mBoundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);

        TypedArray aa = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        // The default of 0 leaves height unbounded, because onMeasure only applies positive caps.
        mBoundedHeight = aa.getDimensionPixelSize(0, 0);

        int[] dimens = DimenUtils.getScreenSize(context);
        int minim = Math.min(dimens[0], dimens[1]);
        mBoundedWidth = minim * 72 / 100;

        aa.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int max = MeasureSpec.getSize(widthMeasureSpec);
        // This only narrows the spec, and it keeps the parent's mode. A cap at or above the
        // offered size, or an offered size of 0, leaves the spec as it is.
        if (mBoundedWidth > 0 && mBoundedWidth < max){
            final int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, mode);
        }

        max = MeasureSpec.getSize(heightMeasureSpec);
        if (mBoundedHeight > 0 && mBoundedHeight < max){
            final int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
