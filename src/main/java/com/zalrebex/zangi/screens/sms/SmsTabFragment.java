/*
 * Lists chats in a RecyclerView whose adapter is filled by refresh(). refresh() runs
 * MessageTextFormatter.searchChats with the current search key on the app executor and passes the
 * result back on the main thread. It runs on resume, on message broadcasts while the fragment is
 * resumed, on each search change and after a bar action. Selection state lives only in the
 * selected list of conversation ids, exposed through the BlockedList methods, where addBlocked
 * toggles an id. The first selection builds an ExtendedBar and passes it to the host, and an empty
 * selection removes it. Back clears a selection first, then a search.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.ConversationListAdapter;
import com.zalrebex.zangi.callbacks.BlockedList;
import com.zalrebex.zangi.callbacks.ViewClickListener;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.utils.MessageTextFormatter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The chats tab: every conversation, newest (and pinned) first, refreshed as messages come and go; the toolbar's
 * search filters it. A tap opens the chat; a long press starts selection, with a bar (close, pin, clear, delete)
 * handed to the host.
 */
public class SmsTabFragment extends BaseScreenFragment implements ViewClickListener, BlockedList, ExtendedBar.ButtonsClickListener {

    /**
     * Implemented by the host to put the selection bar on screen; the host is told once per bar,
     * when the bar is created.
     */
    public interface ItemLongClickListener {
        void onItemLongClicked(ExtendedBar bar);
    }

    /**
     * Keys of the bar's buttons; buttonsClick receives one of them back and uses it to pick the
     * action.
     */
    private static final int DELETE_TAG = 1, PIN_TAG = 2, CLEAR_TAG = 3;
    /**
     * Holds ids from Conversation.getConversationJid; a non-empty list means selection mode.
     */
    private final List<String> selected = new ArrayList<>();
    private ConversationListAdapter adapter;
    private ItemLongClickListener itemLongClickListener;
    private ExtendedBar extendedBar;
    /**
     * Empty means no filter; search() turns null into empty, so the isEmpty checks never meet
     * null.
     */
    private String searchKey = "";
    private final BroadcastReceiver chatsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public void setItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked.
        setHasOptionsMenu(true);
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(R.id.conversation_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ConversationListAdapter(this, this);
        adapter.setSelectionController(this);
        // Each selection callback from the adapter builds the bar if needed and updates its count.
        adapter.selectionListener = item -> showSelectionBar();
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.simusamobi.voip.XMPP_MESSAGES_RECEIVED");
        filter.addAction("com.simusamobi.voip.XMPP_MESSAGES_SEND");
        filter.addAction("com.simusamobi.voip.ScreenTabSms.badge");
        filter.addAction("com.simusamobi.voip.INST_SEEN");
        // The receiver is registered only while resumed and is unregistered in onPause; the
        // refresh right after catches anything missed while paused.
        getActivity().registerReceiver(chatsChanged, filter);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(chatsChanged);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchView searchView = new SearchView(getActivity());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already follows every keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        menu.add(R.string.search).setActionView(searchView)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // the chat settings (SmsSettingsFragment, titled action_settings) open from the chats tab's menu
        menu.add(R.string.action_settings).setOnMenuItemClickListener(item -> getNavigator().isActivityVisible(SmsSettingsFragment.class));
    }

    /** Reloads the chats off the main thread. */
    public void refresh() {
        // The key is read now, so the list and the key passed to updateItems match even if the
        // search changes before the worker runs.
        final String key = searchKey;
        ZangiApplication.getAppExecutor().execute(() -> {
            List<Object> items = MessageTextFormatter.searchChats(key, false, false);
            ZangiApplication.getMainHandler().post(() -> {
                // The adapter is null before onCreateView; a null result leaves the shown list
                // unchanged.
                if (adapter != null && items != null) adapter.updateItems(items, key);
            });
        });
    }

    public void search(String key) {
        searchKey = key == null ? "" : key;
        refresh();
    }

    @Override
    public void onViewClick(View view, int position) {
        // A position outside the adapter's range yields no item, so the click is ignored.
        Object item = position >= 0 && position < adapter.size() ? adapter.getItem(position) : null;
        if (item instanceof Conversation) {
            ConversationManager.INSTANCE.openConversation((Conversation) item, getActivity(), null, null);
        }
    }

    @Override
    public void onViewLongClick(View view, int position) {
    }

    private void showSelectionBar() {
        // the home screen hands itself on when its pager scrolls; a tab chosen without scrolling gets it here
        if (itemLongClickListener == null && getActivity() instanceof ItemLongClickListener) {
            itemLongClickListener = (ItemLongClickListener) getActivity();
        }
        // The bar is built once per selection session; later calls only update its count.
        if (extendedBar == null && getActivity() != null) {
            LinkedHashMap<Integer, Integer> buttons = new LinkedHashMap<>();
            // LinkedHashMap keeps the order pin, clear, delete.
            buttons.put(PIN_TAG, R.drawable.ic_action_pin);
            buttons.put(CLEAR_TAG, R.drawable.ic_clear_search);
            buttons.put(DELETE_TAG, R.drawable.ic_action_delete);
            extendedBar = new ExtendedBar(getActivity(), buttons);
            extendedBar.getItemByTag(PIN_TAG).setContentDescription(getString(R.string.pin_chat));
            extendedBar.getItemByTag(CLEAR_TAG).setContentDescription(getString(R.string.clear_history));
            extendedBar.getItemByTag(DELETE_TAG).setContentDescription(getString(R.string.delete));
            extendedBar.setDelegate(this);
            if (itemLongClickListener != null) itemLongClickListener.onItemLongClicked(extendedBar);
        }
        // For example, selecting a third chat sets the count text to 3.
        if (extendedBar != null) extendedBar.setCount(String.valueOf(selected.size()));
    }

    public boolean isSelectionMode() {
        return !selected.isEmpty();
    }

    /** Leaves selection mode and takes the bar away. */
    public void clearSelection() {
        selected.clear();
        if (extendedBar != null && extendedBar.getParent() instanceof ViewGroup) {
            ((ViewGroup) extendedBar.getParent()).removeView(extendedBar);
        }
        // With the bar dropped, the next selection builds a fresh one and passes it to the host
        // again.
        extendedBar = null;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public boolean canHandleBack() {
        return isSelectionMode() || !searchKey.isEmpty();
    }

    /**
     * Selection is left before search: with both active, the first back press clears the selection
     * and the second clears the query.
     */
    public boolean handleBack() {
        if (isSelectionMode()) {
            clearSelection();
            return true;
        }
        if (!searchKey.isEmpty()) {
            search("");
            return true;
        }
        return false;
    }

    @Override
    public void buttonsClick(int position) {
        // Walks a copy of the shown items, so selected ids whose chats are hidden by the current
        // search are not acted on.
        for (Object o : new ArrayList<>(adapter.getItems())) {
            if (!(o instanceof Conversation) || !selected.contains(((Conversation) o).getConversationJid())) continue;
            Conversation c = (Conversation) o;
            if (position == PIN_TAG) {
                // Pin flips each chat based on its own state, so in a mixed selection pinned chats
                // become unpinned and unpinned chats become pinned.
                getStorageService().hasConversation(c, !c.isPinned());
            } else if (position == CLEAR_TAG) {
                getStorageService().deleteConversationMessages(c.getJid());
            } else if (position == DELETE_TAG) {
                getStorageService().removeConversation(c);
            }
        }
        // The bar is removed first, then the list is reloaded to show the changes.
        clearSelection();
        refresh();
    }

    // BlockedList: the selection

    @Override
    public boolean onCreateContactRequested() {
        return isSelectionMode();
    }

    @Override
    public boolean isBlocked(String id) {
        return selected.contains(id);
    }

    @Override
    public List<String> onClose() {
        // Returns a copy, so callers cannot change the selection through it.
        return new ArrayList<>(selected);
    }

    @Override
    public boolean addBlocked(String id) {
        boolean nowSelected;
        // Toggles the id: a second call with the same id deselects it, and the return value is the
        // new state.
        if (selected.contains(id)) {
            selected.remove(id);
            nowSelected = false;
        } else {
            selected.add(id);
            nowSelected = true;
        }
        // Deselecting the last chat leaves selection mode and removes the bar.
        if (selected.isEmpty()) clearSelection();
        else showSelectionBar();
        return nowSelected;
    }
}
