// Stand-in for the Android Support Library's RecyclerView (not served by any registry here): a ViewGroup that shows
// the adapter's items as child views placed by its LayoutManager (lists and grids, either orientation), re-binds them
// on notify*, recycles them by view type, scrolls (touch, scrollBy, scrollToPosition) and tells scroll listeners.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the adapter's items as child views that the LayoutManager measures and places line by line
 * from an anchor position and offset. Each fill reuses a holder still showing its position, then
 * one pooled by view type, then a new one. notify calls shift or unbind the attached holders and
 * request a layout, and scrollBy moves the anchor offset and fills again. Nothing is animated, and
 * a released drag stops at once.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    Adapter adapter;
    LayoutManager layout;
    private ItemAnimator itemAnimator = new DefaultItemAnimator();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
    private ArrayList<ViewHolder> attached = new ArrayList<>();
    private final SparseArray<ViewHolder> scrap = new SparseArray<>();
    private final State state = new State();
    private boolean filling;
    private final int touchSlop;
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setNestedScrollingEnabled(true);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.views.remove(this);
            this.adapter.onDetachedFromRecyclerView(this);
        }
        clearViews();
        this.adapter = adapter;
        if (adapter != null) adapter.views.add(this);
        if (layout != null) layout.anchorPos = layout.anchorOffset = 0;
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null) layout.rv = null;
        clearViews();
        layout = layoutManager;
        if (layoutManager != null) layoutManager.rv = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // sizes are always measured here
    }

    // The animator is only stored and never run, so item changes appear at once, whereas in the
    // library the default animator fades and moves changed items.
    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    public ItemAnimator getItemAnimator() {
        return itemAnimator;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void removeOnScrollListener(OnScrollListener listener) {
        scrollListeners.remove(listener);
    }

    public void scrollToPosition(int position) {
        if (layout != null) layout.scrollToPosition(position);
    }

    // Jumps straight to the position with no animation, unlike the library, which scrolls there
    // over time with a smooth scroller.
    public void smoothScrollToPosition(int position) {
        scrollToPosition(position);
    }

    public ViewHolder getChildViewHolder(View child) {
        if (child.getParent() != this) throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
        return ((LayoutParams) child.getLayoutParams()).holder;
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null ? NO_POSITION : h.getAdapterPosition();
    }

    public int getChildLayoutPosition(View child) {
        ViewHolder h = getChildViewHolder(child);
        return h == null ? NO_POSITION : h.getLayoutPosition();
    }

    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (ViewHolder h : attached) if (h.position == position && position != NO_POSITION) return h;
        return null;
    }

    // ---- scrolling

    @Override
    public void scrollBy(int x, int y) {
        if (layout == null || adapter == null) return;
        boolean v = layout.isVertical();
        int d = v ? y : x;
        if (d == 0) return;
        int[] pre = new int[2];
        boolean nested = startNestedScroll(v ? SCROLL_AXIS_VERTICAL : SCROLL_AXIS_HORIZONTAL);
        if (nested && dispatchNestedPreScroll(v ? 0 : d, v ? d : 0, pre, null)) d -= v ? pre[1] : pre[0];
        int done = 0;
        if (d != 0) {
            layout.anchorOffset -= d;
            done = d - relayout();
            if (done != 0) {
                for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrolled(this, v ? 0 : done, v ? done : 0);
            }
        }
        if (nested) {
            dispatchNestedScroll(v ? 0 : done, v ? done : 0, v ? 0 : d - done, v ? d - done : 0, null);
            stopNestedScroll();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // like the library: a RecyclerView has no absolute scroll position
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return layout != null && layout.isVertical() && layout.canScroll(direction);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return layout != null && !layout.isVertical() && layout.canScroll(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return track(e, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        track(e, false);
        // Returns true even when no layout manager is set, while the library's onTouchEvent
        // returns false in that case.
        return true;
    }

    private boolean track(MotionEvent e, boolean intercepting) {
        if (layout == null) return false;
        float p = layout.isVertical() ? e.getY() : e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = p;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int d = (int) (lastTouch - p);
                if (!dragging && Math.abs(d) > touchSlop && layout.canScroll(d)) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    scrollStateChanged(SCROLL_STATE_DRAGGING);
                }
                if (dragging && !intercepting && d != 0) {
                    scrollBy(layout.isVertical() ? 0 : d, layout.isVertical() ? d : 0);
                    lastTouch = p;
                }
                break;
            // Lifting the finger ends the drag at once with no fling and goes straight to
            // SCROLL_STATE_IDLE, while the library flings on a fast release and reports a settling
            // state before idle.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) scrollStateChanged(SCROLL_STATE_IDLE);
                dragging = false;
                break;
        }
        return dragging;
    }

    private void scrollStateChanged(int newState) {
        for (OnScrollListener l : new ArrayList<>(scrollListeners)) l.onScrollStateChanged(this, newState);
    }

    // ---- measuring, filling and placing the children

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int padH = getPaddingLeft() + getPaddingRight(), padV = getPaddingTop() + getPaddingBottom();
        if (layout == null || adapter == null) {
            clearViews();
            setMeasuredDimension(choose(widthSpec, padH), choose(heightSpec, padV));
            return;
        }
        boolean v = layout.isVertical();
        int mainSpec = v ? heightSpec : widthSpec, crossSpec = v ? widthSpec : heightSpec;
        int padMain = v ? padV : padH, padCross = v ? padH : padV;
        int limit = MeasureSpec.getMode(mainSpec) == MeasureSpec.UNSPECIFIED ? LayoutManager.ENDLESS
                : Math.max(0, MeasureSpec.getSize(mainSpec) - padMain);
        fill(limit, Math.max(0, MeasureSpec.getSize(crossSpec) - padCross), MeasureSpec.getMode(crossSpec));
        int main = choose(mainSpec, layout.contentEnd + padMain), cross = choose(crossSpec, layout.maxCross + padCross);
        setMeasuredDimension(v ? cross : main, v ? main : cross);
    }

    private static int choose(int spec, int desired) {
        int size = MeasureSpec.getSize(spec);
        switch (MeasureSpec.getMode(spec)) {
            case MeasureSpec.EXACTLY: return size;
            case MeasureSpec.AT_MOST: return Math.min(size, desired);
            default: return desired;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        relayout();
    }

    /** Fills the current size again and places the children; returns the correction the layout manager made. */
    private int relayout() {
        if (layout == null || adapter == null) return 0;
        boolean v = layout.isVertical();
        int w = getWidth() - getPaddingLeft() - getPaddingRight(), h = getHeight() - getPaddingTop() - getPaddingBottom();
        int corr = fill(Math.max(0, v ? h : w), Math.max(0, v ? w : h), MeasureSpec.EXACTLY);
        for (ViewHolder holder : attached) {
            View c = holder.itemView;
            LayoutParams lp = (LayoutParams) c.getLayoutParams();
            c.layout(lp.x, lp.y, lp.x + c.getMeasuredWidth(), lp.y + c.getMeasuredHeight());
        }
        invalidate();
        return corr;
    }

    private int fill(int limit, int cross, int crossMode) {
        filling = true;
        try {
            scrap.clear();
            for (ViewHolder h : attached) {
                h.used = false;
                if (h.position != NO_POSITION) scrap.put(h.position, h);
            }
            ArrayList<ViewHolder> obtained = new ArrayList<>();
            ArrayList<ViewHolder> used = new ArrayList<>();
            int corr = layout.fill(limit, cross, crossMode, obtained, used);
            for (ViewHolder h : obtained) h.used = false;
            for (ViewHolder h : used) h.used = true;
            detachAllViewsFromParent();
            for (ViewHolder h : used) {
                View c = h.itemView;
                if (h.attached) {
                    attachViewToParent(c, -1, c.getLayoutParams());
                } else {
                    addViewInLayout(c, -1, c.getLayoutParams(), true);
                    h.attached = true;
                    adapter.onViewAttachedToWindow(h);
                }
            }
            for (ViewHolder h : attached) {
                if (!h.used) {
                    removeDetachedView(h.itemView, false);
                    recycle(h);
                }
            }
            for (ViewHolder h : obtained) if (!h.used && !h.attached) recycle(h);
            attached = used;
            return corr;
        } finally {
            filling = false;
        }
    }

    /** The bound holder for a position: the one showing it, else one from the pool or a new one. */
    ViewHolder obtain(int position, List<ViewHolder> obtained) {
        int type = adapter.getItemViewType(position);
        ViewHolder h = scrap.get(position);
        if (h != null && (h.used || h.type != type)) h = null;
        if (h == null) {
            ArrayList<ViewHolder> list = pool.get(type);
            if (list != null && !list.isEmpty()) {
                h = list.remove(list.size() - 1);
            } else {
                h = adapter.onCreateViewHolder(this, type);
                h.type = type;
            }
            h.bound = false;
        }
        scrap.remove(position);
        h.used = true;
        h.owner = this;
        obtained.add(h);
        if (!h.bound) {
            h.position = position;
            adapter.onBindViewHolder(h, position);
            h.bound = true;
        }
        ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
        if (!(lp instanceof LayoutParams)) {
            lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
            h.itemView.setLayoutParams(lp);
        }
        ((LayoutParams) lp).holder = h;
        return h;
    }

    void insets(View child, Rect out) {
        out.setEmpty();
        Rect r = new Rect();
        for (ItemDecoration d : decorations) {
            r.setEmpty();
            d.getItemOffsets(r, child, this, state);
            out.left += r.left;
            out.top += r.top;
            out.right += r.right;
            out.bottom += r.bottom;
        }
    }

    private void recycle(ViewHolder h) {
        h.attached = h.used = h.bound = false;
        h.position = NO_POSITION;
        ArrayList<ViewHolder> list = pool.get(h.type);
        if (list == null) pool.put(h.type, list = new ArrayList<>());
        // Keeps at most 10 holders per view type and drops the rest, whereas the library's
        // recycled view pool keeps 5 per type by default.
        if (list.size() < 10) list.add(h);
    }

    private void clearViews() {
        for (ViewHolder h : attached) {
            h.attached = h.used = h.bound = false;
            h.position = NO_POSITION;
        }
        attached = new ArrayList<>();
        pool.clear();
        removeAllViews();
    }

    @Override
    public void requestLayout() {
        if (!filling) super.requestLayout();
    }

    List<ViewHolder> attachedHolders() {
        return attached;
    }

    // ---- adapter changes

    void itemsChanged(int start, int count) {
        for (ViewHolder h : attached) if (count < 0 || (h.position >= start && h.position < start + count)) h.bound = false;
        requestLayout();
    }

    void itemsInserted(int start, int count) {
        for (ViewHolder h : attached) if (h.position >= start) h.position += count;
        if (layout != null && layout.anchorPos > start) layout.anchorPos += count;
        requestLayout();
    }

    void itemsRemoved(int start, int count) {
        for (ViewHolder h : attached) {
            if (h.position >= start + count) h.position -= count;
            else if (h.position >= start) h.position = NO_POSITION;
        }
        if (layout != null) {
            if (layout.anchorPos >= start + count) layout.anchorPos -= count;
            else if (layout.anchorPos > start) layout.anchorPos = start;
        }
        requestLayout();
    }

    void itemMoved(int from, int to) {
        for (ViewHolder h : attached) {
            if (h.position == from) h.position = to;
            else if (from < to && h.position > from && h.position <= to) h.position--;
            else if (to < from && h.position >= to && h.position < from) h.position++;
        }
        requestLayout();
    }

    // ---- layout params

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        ViewHolder holder;
        final Rect insets = new Rect();
        int x, y;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }
    }

    // ---- nested types

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<RecyclerView> views = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView v : new ArrayList<>(views)) v.itemsChanged(0, -1);
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1);
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            for (RecyclerView v : new ArrayList<>(views)) v.itemsChanged(positionStart, itemCount);
        }

        public final void notifyItemInserted(int position) {
            for (RecyclerView v : new ArrayList<>(views)) v.itemsInserted(position, 1);
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView v : new ArrayList<>(views)) v.itemsRemoved(position, 1);
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (RecyclerView v : new ArrayList<>(views)) v.itemMoved(fromPosition, toPosition);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int type;
        boolean bound, attached, used;
        RecyclerView owner;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return owner == null ? NO_POSITION : position;
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final int getItemViewType() {
            return type;
        }
    }

    /**
     * Places whole lines of items (one item per line, or a grid row) along the main axis from an anchor: the first
     * position of the first line shown and that line's start, relative to the content start (0 or less).
     */
    public abstract static class LayoutManager {
        static final int ENDLESS = Integer.MAX_VALUE / 4;
        RecyclerView rv;
        int anchorPos, anchorOffset;
        int pendingEnd = NO_POSITION;
        int firstPos = NO_POSITION, lastPos = NO_POSITION;
        int contentEnd, maxCross;
        private boolean moreBefore, moreAfter;

        boolean isVertical() {
            return true;
        }

        int spans() {
            return 1;
        }

        int spanOf(int position) {
            return 1;
        }

        public View findViewByPosition(int position) {
            if (rv == null) return null;
            for (ViewHolder h : rv.attachedHolders()) if (h.position == position) return h.itemView;
            return null;
        }

        boolean canScroll(int direction) {
            return direction < 0 ? moreBefore : direction > 0 && moreAfter;
        }

        /** Scrolls as little as needed to show the position: to the start if it lies before, else to the end. */
        void scrollToPosition(int position) {
            if (position <= firstPos || firstPos == NO_POSITION) {
                anchorPos = position;
                anchorOffset = 0;
            } else if (position >= lastPos) {
                pendingEnd = position;
            }
            if (rv != null) rv.requestLayout();
        }

        private static final class Line {
            int index, start, size;
            final ArrayList<ViewHolder> items = new ArrayList<>();
        }

        int fill(int limit, int cross, int crossMode, List<ViewHolder> obtained, List<ViewHolder> used) {
            maxCross = 0;
            int n = rv.adapter.getItemCount();
            if (n == 0 || limit <= 0) {
                if (n == 0) anchorPos = anchorOffset = 0;
                firstPos = lastPos = NO_POSITION;
                contentEnd = 0;
                moreBefore = moreAfter = false;
                return 0;
            }
            int spans = Math.max(1, spans());
            int[] starts = new int[n + 1];
            int lines = 0, taken = spans;
            for (int p = 0; p < n; p++) {
                int s = Math.min(Math.max(spanOf(p), 1), spans);
                if (taken + s > spans) {
                    starts[lines++] = p;
                    taken = 0;
                }
                taken += s;
            }
            starts[lines] = n;
            HashMap<Integer, Line> measured = new HashMap<>();
            int corr = 0;
            int l = lineOf(starts, lines, Math.min(Math.max(anchorPos, 0), n - 1)), off = anchorOffset;
            if (limit >= ENDLESS) {
                l = off = 0;
            } else if (pendingEnd != NO_POSITION && pendingEnd < n) {
                l = lineOf(starts, lines, pendingEnd);
                off = limit - line(l, starts, spans, cross, crossMode, measured, obtained).size;
            }
            pendingEnd = NO_POSITION;
            while (off > 0 && l > 0) off -= line(--l, starts, spans, cross, crossMode, measured, obtained).size;
            if (off > 0) {
                corr -= off;
                off = 0;
            }
            ArrayList<Line> placed = new ArrayList<>();
            int pos = off, k = l;
            for (; k < lines && pos < limit; k++) {
                Line line = line(k, starts, spans, cross, crossMode, measured, obtained);
                line.start = pos;
                placed.add(line);
                pos += line.size;
            }
            int first = l;
            for (int gap = limit - pos; gap > 0 && k == lines; ) {
                int s0 = placed.get(0).start;
                if (s0 < 0) {
                    int d = Math.min(gap, -s0);
                    for (Line line : placed) line.start += d;
                    gap -= d;
                    corr += d;
                    pos += d;
                } else if (first > 0) {
                    Line line = line(--first, starts, spans, cross, crossMode, measured, obtained);
                    line.start = s0 - line.size;
                    placed.add(0, line);
                } else {
                    break;
                }
            }
            while (placed.size() > 1 && placed.get(0).start + placed.get(0).size <= 0) placed.remove(0);
            Line a = placed.get(0), z = placed.get(placed.size() - 1);
            anchorPos = firstPos = starts[a.index];
            anchorOffset = a.start;
            lastPos = starts[z.index + 1] - 1;
            contentEnd = z.start + z.size;
            moreBefore = a.index > 0 || a.start < 0;
            moreAfter = z.index < lines - 1 || contentEnd > limit;
            boolean v = isVertical();
            int padMain = v ? rv.getPaddingTop() : rv.getPaddingLeft(), padCross = v ? rv.getPaddingLeft() : rv.getPaddingTop();
            for (Line line : placed) {
                for (ViewHolder h : line.items) {
                    LayoutParams lp = (LayoutParams) h.itemView.getLayoutParams();
                    int main = padMain + line.start + (v ? lp.insets.top + lp.topMargin : lp.insets.left + lp.leftMargin);
                    int cr = padCross + lp.y + (v ? lp.insets.left + lp.leftMargin : lp.insets.top + lp.topMargin);
                    lp.x = v ? cr : main;
                    lp.y = v ? main : cr;
                    used.add(h);
                }
            }
            return corr;
        }

        private static int lineOf(int[] starts, int lines, int position) {
            int lo = 0, hi = lines - 1;
            while (lo < hi) {
                int mid = (lo + hi + 1) >>> 1;
                if (starts[mid] <= position) lo = mid;
                else hi = mid - 1;
            }
            return lo;
        }

        private Line line(int index, int[] starts, int spans, int cross, int crossMode, HashMap<Integer, Line> measured,
                          List<ViewHolder> obtained) {
            Line line = measured.get(index);
            if (line != null) return line;
            line = new Line();
            line.index = index;
            measured.put(index, line);
            boolean v = isVertical();
            int spanAt = 0;
            for (int p = starts[index]; p < starts[index + 1]; p++) {
                ViewHolder h = rv.obtain(p, obtained);
                line.items.add(h);
                View c = h.itemView;
                LayoutParams lp = (LayoutParams) c.getLayoutParams();
                int s = Math.min(Math.max(spanOf(p), 1), spans);
                int c0 = spans == 1 ? 0 : cross * spanAt / spans, c1 = spans == 1 ? cross : cross * (spanAt + s) / spans;
                spanAt += s;
                rv.insets(c, lp.insets);
                Rect in = lp.insets;
                int crossPad = v ? in.left + in.right + lp.leftMargin + lp.rightMargin : in.top + in.bottom + lp.topMargin + lp.bottomMargin;
                int mainPad = v ? in.top + in.bottom + lp.topMargin + lp.bottomMargin : in.left + in.right + lp.leftMargin + lp.rightMargin;
                int crossSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(c1 - c0, spans == 1 ? crossMode : MeasureSpec.EXACTLY),
                        crossPad, v ? lp.width : lp.height);
                int mainSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), mainPad, v ? lp.height : lp.width);
                c.measure(v ? crossSpec : mainSpec, v ? mainSpec : crossSpec);
                lp.y = c0; // the cross start, turned into a coordinate when placed
                line.size = Math.max(line.size, (v ? c.getMeasuredHeight() : c.getMeasuredWidth()) + mainPad);
                maxCross = Math.max(maxCross, c0 + (v ? c.getMeasuredWidth() : c.getMeasuredHeight()) + crossPad);
            }
            return line;
        }

        /** The scroll place (first line shown and its offset), to be given back to onRestoreInstanceState. */
        public android.os.Parcelable onSaveInstanceState() {
            android.os.Bundle state = new android.os.Bundle();
            state.putInt("anchorPos", anchorPos);
            state.putInt("anchorOffset", anchorOffset);
            return state;
        }

        public void onRestoreInstanceState(android.os.Parcelable state) {
            if (!(state instanceof android.os.Bundle)) return;
            anchorPos = ((android.os.Bundle) state).getInt("anchorPos");
            anchorOffset = ((android.os.Bundle) state).getInt("anchorOffset");
            if (rv != null) rv.requestLayout();
        }
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public static class State {
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
