// Stand-in for the Android Support Library's GridLayoutManager (not served by any registry here): rows of spanCount
// cells, an item taking getSpanSize(position) cells; the RecyclerView stand-in does the placing.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;
    private SpanSizeLookup spanSizeLookup;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = Math.max(1, spanCount);
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    public void setSpanSizeLookup(SpanSizeLookup lookup) {
        spanSizeLookup = lookup;
        if (rv != null) rv.requestLayout();
    }

    @Override
    int spans() {
        return spanCount;
    }

    @Override
    int spanOf(int position) {
        return spanSizeLookup == null ? 1 : spanSizeLookup.getSpanSize(position);
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
