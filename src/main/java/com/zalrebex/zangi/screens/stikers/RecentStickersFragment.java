/*
 * Shows the recently used stickers in a four-column grid and reloads them from the sticker service
 * on resume and whenever the recent-sticker broadcast arrives. The adapter is given the same items
 * list that load() refills, so load() only has to notify it. Taps come back through onItemClick
 * and are passed on as the sticker's file name.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;

/** The sticker panel's "recent" page: the stickers used last, in a grid; a tap hands the sticker to the listener. */
public class RecentStickersFragment extends BaseScreenFragment implements RecentStickersAdapter.OnStickerClickListener {

    public interface OnStickerClickListener {
        void onStickerClick(String sticker);
    }

    /**
     * Set by the owner; while it is null, taps do nothing.
     */
    public OnStickerClickListener listener;

    private final ArrayList<RecentStickersItem> items = new ArrayList<>();
    private RecyclerView grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new RecyclerView(getActivity());
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        grid.setAdapter(new RecentStickersAdapter(this, items));
        // Registered only once the grid exists, since the receiver calls load(), which uses the
        // grid; onDestroyView unregisters it to match.
        getActivity().registerReceiver(recentReceiver, new IntentFilter(Constants.updateRecentStickerListAction));
        return grid;
    }

    /** The sticker service tells when a sticker was used: the page shows it at once. */
    private final BroadcastReceiver recentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(recentReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    private void load() {
        // Cleared first, so a null result from the service leaves an empty grid rather than the
        // old items.
        items.clear();
        ArrayList<RecentStickersItem> recent = ZangiEngine.getInstance().getStickerService().getRecentStickers();
        if (recent != null) {
            items.addAll(recent);
        }
        grid.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int position) {
        // Positions beyond the current list are ignored.
        if (listener != null && position < items.size()) {
            listener.onStickerClick(items.get(position).getFileName());
        }
    }
}
