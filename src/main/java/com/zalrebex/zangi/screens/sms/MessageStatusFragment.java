/*
 * Shows which recipients of one group message have read it or received it, for the message id
 * found in the host activity's intent extras. Status rows are fetched off the main thread on the
 * application executor, then handed to the adapter through a main-looper Handler. A broadcast
 * receiver registered in onCreateView reloads the list when a status-change broadcast names the
 * same id, and onDestroyView unregisters it, so the two calls must stay paired.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.adapter.MessageStatusAdapter;
import com.zalrebex.zangi.core.model.sms.info.MessageStatusInfo;
import com.simusamobi.voip.R;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusFragment extends Fragment {

    /**
     * Set in onCreateView before the receiver is registered; the receiver compares incoming ids
     * against it.
     */
    private String msgId;
    private MessageStatusAdapter adapter;
    private BroadcastReceiver receiver = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.group_msg_status_info_layout, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        adapter = new MessageStatusAdapter(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        Bundle bundle = getActivity().getIntent().getExtras();
        msgId = bundle.getString("com.simusamobi.voip.msg_id");

        // The initial load runs before the receiver exists, so a change broadcast sent during this
        // load is not observed.
        loadStatuses(msgId);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra("com.simusamobi.voip.msg_id");
                if (msgId.equals(id)) {
                    loadStatuses(id);
                }
            }
        };

        getActivity().registerReceiver(receiver, new IntentFilter("com.simusamobi.voip.GROUP_MSG_STATUS_CHANGE"));

        return rootView;
    }

    /**
     * The finished list mixes StatusItem headers and MessageStatusInfo rows, so the adapter is
     * expected to tell them apart by class.
     */
    private void loadStatuses(final String msgId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                List<MessageStatusInfo> delivered = NotificationEngine.getInstance().getStorageService().getStatusInfo(msgId, 3);
                List<MessageStatusInfo> read = NotificationEngine.getInstance().getStorageService().getStatusInfo(msgId, 4);
                // Each non-empty group is preceded by a header item carrying its status
                final List items = new ArrayList<>();

                // The group fetched with code 4 is placed before the group fetched with code 3; a
                // null or empty group adds neither header nor rows.
                if (read != null && !read.isEmpty()) {
                    items.add(new StatusItem(4));
                    items.addAll(read);
                }

                if (delivered != null && !delivered.isEmpty()) {
                    items.add(new StatusItem(3));
                    items.addAll(delivered);
                }

                Handler handler;
                handler = new Handler(Looper.getMainLooper());
                // The adapter is only touched on the main thread; this worker runnable just builds
                // the list.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setItems(items);
                    }
                });
            }
        };

        ZangiApplication.getAppExecutor().execute(runnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Header row whose type holds the same status code used to fetch the rows that follow it.
     */
    public class StatusItem {

        int type;

        public int getType() {
            return type;
        }

        StatusItem(int type) {
            this.type = type;
        }
    }
}
