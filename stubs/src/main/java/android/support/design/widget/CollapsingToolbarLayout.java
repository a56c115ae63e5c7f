// Stand-in for the Android Support Library's design CollapsingToolbarLayout (not served by any registry here): a
// FrameLayout inside an AppBarLayout; as the bar collapses, pinned children stay put and parallax children move
// at their multiplier. Its minimum height is that of its pinned children, so it collapses down to them.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class CollapsingToolbarLayout extends FrameLayout {

    public CollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void offsetChanged(int offset) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            if (lp.collapseMode == LayoutParams.COLLAPSE_MODE_PIN) c.setTranslationY(-offset);
            else if (lp.collapseMode == LayoutParams.COLLAPSE_MODE_PARALLAX) c.setTranslationY(Math.round(-offset * lp.parallaxMultiplier));
        }
    }

    @Override
    public int getMinimumHeight() {
        int min = super.getMinimumHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            if (lp.collapseMode == LayoutParams.COLLAPSE_MODE_PIN && c.getVisibility() != GONE) {
                min = Math.max(min, c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
        }
        return min;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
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
        public static final int COLLAPSE_MODE_OFF = 0;
        public static final int COLLAPSE_MODE_PIN = 1;
        public static final int COLLAPSE_MODE_PARALLAX = 2;
        int collapseMode = COLLAPSE_MODE_OFF;
        float parallaxMultiplier = 0.5f;

        /**
         * Unlike the Support Library, which reads app:layout_collapseMode and
         * app:layout_collapseParallaxMultiplier from XML here, this stub reads neither, so a child
         * inflated from XML stays COLLAPSE_MODE_OFF with multiplier 0.5 unless code sets them.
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

        public int getCollapseMode() {
            return collapseMode;
        }

        public void setCollapseMode(int collapseMode) {
            this.collapseMode = collapseMode;
        }

        public float getParallaxMultiplier() {
            return parallaxMultiplier;
        }

        public void setParallaxMultiplier(float multiplier) {
            parallaxMultiplier = multiplier;
        }
    }
}
