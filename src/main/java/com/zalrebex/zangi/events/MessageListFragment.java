/*
 * Shows a conversation's messages in a list anchored to the bottom, inside the pull-to-refresh
 * layout that SwipeRefreshListFragment builds. Each pull fetches another page of up to 50 messages
 * from storage and adds it to the adapter supplied through setAdapter. The adapter must be set
 * before the view is created, because onViewCreated binds it to the list. Scroll and touch events
 * are passed on to an optional ScrollListener. A message id stored with setPendingId is scrolled
 * to once scrollToMessage is called.
 */
package com.zalrebex.zangi.events;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.adapter.ConversationAdapter;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.List;

public class MessageListFragment extends SwipeRefreshListFragment implements View.OnTouchListener, AbsListView.OnScrollListener {

    private static final String TAG = "a";
    private static final String LOG_TAG = MessageListFragment.class.getCanonicalName();

    private ConversationAdapter adapter;
    private boolean loading = false;
    private Conversation conversation;
    /**
     * Holds -1 when no scroll target is pending; scrollToMessage acts only on a value of 0 or more
     * and then resets it to -1.
     */
    private long pendingId = -1;
    private View rootView;

    public interface ScrollListener {
        void onListScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        void onListTouch(View v, MotionEvent event);
    }

    /**
     * Optional; when it is null, scroll and touch events are simply not forwarded.
     */
    public ScrollListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        getListView().setDividerHeight(0);
        // Stacking from the bottom with TRANSCRIPT_MODE_NORMAL keeps the newest messages in view,
        // and the list follows new items only while it is already scrolled to the end.
        getListView().setStackFromBottom(true);
        getListView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        getListView().setOnScrollListener(this);
        getListView().setOnTouchListener(this);
        setListAdapter(adapter);

        // Both setColorScheme and setRefreshListener use the refresh layout that the superclass
        // creates in onCreateView, so they are valid only from this point on.
        setColorScheme(R.color.color_scheme_1_1, R.color.color_scheme_1_2, R.color.color_scheme_1_3, R.color.color_scheme_1_4);
        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.d(LOG_TAG, "!!!!!onRefresh called from SwipeRefreshLayout");
                refresh();
            }
        });

        getListView().setSelector(R.color.color_dark_gray_full_trans);
        getListView().setPadding(0, 0, 0, DimenUtils.dpToPx(10));
        // With clipping off, rows can scroll through the 10dp bottom padding instead of being cut
        // off at its edge.
        getListView().setClipToPadding(false);
    }

    public void scrollToMessage(final long messageId) {
        if (pendingId >= 0) {
            if (getListView() != null) {
                // The selection is posted so that it runs after the list has laid out its current
                // items; an IllegalStateException from the lookup or the selection is logged and
                // dropped.
                getListView().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int position = adapter.getPositionById(messageId);
                            getListView().setSelection(position);
                        } catch (IllegalStateException ex) {
                            Logger.error(LOG_TAG, ex.toString());
                        }
                    }
                });
            }
            pendingId = -1;
        }
    }

    public void setAdapter(ConversationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    public void refresh() {
        Logger.d(TAG, "initiateRefresh");
        loadMessages();
    }

    private void addMessages(List<ZangiMessage> newMessages) {
        adapter.addItems(newMessages);
        setRefreshing(false);
        // While chatScreenButtonsState is set, the items are still added but the selection and
        // touch mode are left alone.
        if (!CallingFragmentActivity.chatScreenButtonsState) {
            loading = false;
            if (newMessages.size() > 0) {
                // The selection is placed relative to the size of the page: with 50 new messages
                // the list selects position 47.
                getListView().setSelection(newMessages.size() - 3);
            } else {
                getListView().setSelection(0);
            }

            // Leaving touch mode lets setSelection take visible effect, since a list in touch mode
            // does not show a selected row.
            getListView().onTouchModeChanged(false);
        }
    }

    /**
     * Starts at -1, which no real position can equal, so the first onScroll call is always
     * forwarded.
     */
    int lastFirstVisibleItem = -1;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Forwards only when the first visible row changes, so a scroll that moves pixels within
        // the same row does not notify the listener.
        if (lastFirstVisibleItem == firstVisibleItem) {
            return;
        }

        if (listener != null) {
            listener.onListScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        lastFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public boolean isLoading() {
        return loading;
    }

    // Loads the next page of older messages, offset by what the adapter already holds.
    private void loadMessages() {
        loading = true;
        conversation = NotificationEngine.getInstance().getConversationService().getCurrentConversation();
        // The offset is the number of rows the adapter already holds: with 120 rows, the page
        // requested covers items 120 to 169.
        int offset = adapter.getCount();
        if (conversation != null) {
            List<ZangiMessage> items = NotificationEngine.getInstance().getStorageService()
                    .getMessagesPage(conversation.getConversationJid(), 50, offset);
            if (items != null) {
                // An empty or null page only stops the spinner and leaves the adapter unchanged.
                if (items.size() == 0) {
                    setRefreshing(false);
                } else {
                    addMessages(items);
                }
            } else {
                setRefreshing(false);
            }
            loading = false;
        }
    }

    public void setPendingId(long pendingId) {
        this.pendingId = pendingId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The parent ConversationFragment is the scroll listener (support-v4 r7 has no getParentFragment()).
            Object fragment = listener;
            if (fragment != null && fragment instanceof ConversationFragment) {
                ConversationFragment parent = (ConversationFragment) fragment;
                parent.consumeBackPress(false);
            }
        }
        if (listener != null) {
            listener.onListTouch(v, event);
        }
        // Returning false leaves the event unconsumed, so the list still scrolls and handles
        // clicks.
        return false;
    }
}
