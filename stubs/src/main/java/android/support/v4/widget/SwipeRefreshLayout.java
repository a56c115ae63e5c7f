// Stand-in for the Android Support Library's SwipeRefreshLayout (support-v4 r7 lacks it): a FrameLayout around
// one scrolling child; pulling down while the child is at its top asks the listener to refresh.
// It keeps the refreshing state but draws no spinner.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY = -1;
    private final int touchSlop;
    private final float triggerDistance;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /** Colours (resource ids) of the spinner, which this stand-in does not draw. */
    public void setColorScheme(int color1, int color2, int color3, int color4) {
    }

    /** Whether the child can still scroll up; while it can, a downward drag scrolls it instead of refreshing. */
    public boolean canChildScrollUp() {
        View child = getChildAt(0);
        return child != null && child.canScrollVertically(-1);
    }

    private boolean canPull() {
        return isEnabled() && !refreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = canPull() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                return downY >= 0 && canPull() && event.getY() - downY > touchSlop;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = canPull() ? event.getY() : -1;
                return downY >= 0;
            case MotionEvent.ACTION_UP:
                if (downY >= 0 && canPull() && event.getY() - downY > triggerDistance) {
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
                downY = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                downY = -1;
                return true;
            default:
                return downY >= 0;
        }
    }
}
