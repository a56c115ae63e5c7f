package com.zalrebex.zangi.events;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListFragment that supports the SwipeRefreshLayout pull to refresh
 * widget.
 */
public class SwipeRefreshListFragment extends ListFragment {

    /**
     * Created in onCreateView. setRefreshListener and setColorScheme dereference it, so they must
     * run after that; setRefreshing tolerates null.
     */
    private SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);
        // Requires a non-null container, because its context builds the refresh layout.
        refreshLayout = new RefreshLayout(container.getContext());
        // Wraps ListFragment's default layout, so the ListView is not a direct child of the
        // refresh layout. That is why canChildScrollUp is overridden below.
        refreshLayout.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        refreshLayout.setLayoutParams(params);
        return refreshLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Set the listener notified when the user pulls to refresh.
     */
    public void setRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        refreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Set whether this SwipeRefreshListFragment is refreshing or not.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(refreshing);
    }

    public void setColorScheme(int colorScheme1,
                               int colorScheme2,
                               int colorScheme3,
                               int colorScheme4)
    {
        refreshLayout.setColorScheme(colorScheme1, colorScheme2, colorScheme3, colorScheme4);
    }

    /**
     * <p>
     * Extend SwipeRefreshLayout to support non-direct descendant scrolling views, such as
     * {@link ListView}
     * with a header.
     */
    private class RefreshLayout extends SwipeRefreshLayout {

        public RefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            final ListView listView = getListView();
            if (listView.getVisibility() == View.VISIBLE) {
                return canListViewScrollUp(listView);
            } else {
                return false;
            }
        }
    }

    /**
     * <p>
     * Utility method to check whether a {@link ListView} can scroll up from it's
     * current position.
     *
     * @param listView
     * The listview to check.
     * @return <code>true</code> if {@link android.widget.ListView} can scroll upwards.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= 14) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view top
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }
}
