package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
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
 * The chats tab: every conversation, newest (and pinned) first. A tap opens the chat; a long press starts selection,
 * with a bar (close, delete) handed to the host.
 */
public class SmsTabFragment extends BaseScreenFragment implements ViewClickListener, BlockedList, ExtendedBar.ButtonsClickListener {

    public interface ItemLongClickListener {
        void onItemLongClicked(ExtendedBar bar);
    }

    private static final int DELETE_TAG = 1;
    private final List<String> selected = new ArrayList<>();
    private ConversationListAdapter adapter;
    private ItemLongClickListener itemLongClickListener;
    private ExtendedBar extendedBar;
    private String searchKey = "";

    public void setItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(R.id.conversation_list);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ConversationListAdapter(this, this);
        adapter.setSelectionController(this);
        adapter.selectionListener = item -> showSelectionBar();
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /** Reloads the chats off the main thread. */
    public void refresh() {
        final String key = searchKey;
        ZangiApplication.getAppExecutor().execute(() -> {
            List<Object> items = MessageTextFormatter.searchChats(key, false, false);
            ZangiApplication.getMainHandler().post(() -> {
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
        Object item = position >= 0 && position < adapter.size() ? adapter.getItem(position) : null;
        if (item instanceof Conversation) {
            ConversationManager.INSTANCE.openConversation((Conversation) item, getActivity(), null, null);
        }
    }

    @Override
    public void onViewLongClick(View view, int position) {
    }

    private void showSelectionBar() {
        if (extendedBar == null && getActivity() != null) {
            LinkedHashMap<Integer, Integer> buttons = new LinkedHashMap<>();
            buttons.put(DELETE_TAG, R.drawable.ic_action_delete);
            extendedBar = new ExtendedBar(getActivity(), buttons);
            extendedBar.setDelegate(this);
            if (itemLongClickListener != null) itemLongClickListener.onItemLongClicked(extendedBar);
        }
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
        extendedBar = null;
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    public boolean canHandleBack() {
        return isSelectionMode() || !searchKey.isEmpty();
    }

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
        if (position == DELETE_TAG) {
            for (String id : new ArrayList<>(selected)) {
                Object item = null;
                for (Object o : adapter.getItems()) {
                    if (o instanceof Conversation && id.equals(((Conversation) o).getConversationJid())) item = o;
                }
                if (item != null) {
                    ZangiEngine.getInstance().getMessagingService().deleteConversation(((Conversation) item).getJid());
                    adapter.removeConversation(id);
                }
            }
        }
        clearSelection();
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
        return new ArrayList<>(selected);
    }

    @Override
    public boolean addBlocked(String id) {
        boolean nowSelected;
        if (selected.contains(id)) {
            selected.remove(id);
            nowSelected = false;
        } else {
            selected.add(id);
            nowSelected = true;
        }
        if (selected.isEmpty()) clearSelection();
        else showSelectionBar();
        return nowSelected;
    }
}
