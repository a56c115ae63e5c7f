// Stand-in for the Android Support Library's LinearLayoutManager (not served by any registry here): a vertical or
// horizontal list for the RecyclerView stand-in, which does the placing.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    @Override
    boolean isVertical() {
        return orientation == VERTICAL;
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        anchorPos = position;
        anchorOffset = offset;
        pendingEnd = RecyclerView.NO_POSITION;
        if (rv != null) rv.requestLayout();
    }

    public int findFirstVisibleItemPosition() {
        return firstPos;
    }

    public int findLastVisibleItemPosition() {
        return lastPos;
    }
}
