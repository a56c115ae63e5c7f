/*
 * Lists a fixed set of server hosts for the "More" screen. Tapping one stores it under the
 * preference key that `MoreFragment` reads for its server row, restarts the notification engine,
 * and returns to the previous screen.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.adapter.ServersListAdapter;
import com.zalrebex.zangi.items.TextValue;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.simusamobi.voip.R;

import java.util.ArrayList;

public class ServerListFragment extends BaseScreenFragment {

    /**
     * Borrows `MoreFragment`'s canonical name as its pending number, tying this screen to its
     * parent.
     */
    private static final String parentTag = MoreFragment.class.getCanonicalName();

    private ListView serverList;
    private ServersListAdapter serversAdapter;
    private ArrayList<TextValue> servers;
    private TextValue server;

    public ServerListFragment(){
        setPendingNumber(parentTag);
        setCurrentScreen(ScreenType.ABOUT_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.server_list_fragment, container, false);
        serverList = (ListView) view.findViewById(R.id.server_list);
        serversAdapter = new ServersListAdapter(getActivity());
        serverList.setAdapter(serversAdapter);

        servers = new ArrayList<>();
        // Each host is wrapped in a `TextValue` in array order, so a list position is also an
        // index into `servers`.
        for (String host: getServers()) {
            server = new TextValue();
            server.setText(host);
            servers.add(server);
        }

        serversAdapter.update(servers);
        serversAdapter.notifyDataSetChanged();

        serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String SERVER_ADDRESS = "RTMP_HOST_v330.com.beint.zangi.core.c.b";
                // The chosen host is committed before the restart so the engine can pick it up
                // when it starts again.
                getPreferences().putStringAndCommit(SERVER_ADDRESS, servers.get(position).getText(), true);
                // The engine is stopped before it is started, so it reconnects rather than keeping
                // its old session.
                NotificationEngine.getInstance().stop();
                NotificationEngine.getInstance().start();
                goBack();
            }
        });

        return view;
    }

    /**
     * A new array on every call; its order is the order shown in the list.
     */
    private String[] getServers() {
        return new String[]{
                "127.0.0.1",
                "192.168.0.135",
                "us1.media.example",
                "go.media.example",
                "smstest.media.example",
                "cast.example",
                "vc7.media.example",
                "vx1.voip.example",
                "vx2.voip.example",
                "203.0.113.12",
                "203.0.113.1",
                "203.0.113.2",
                "203.0.113.22",
                "203.0.113.23",
                "203.0.113.154",
                "203.0.113.132",
                "aws0.media.example",
                "aws.media.example",
                "aws1.media.example",
                "aws2.media.example",
                "aws3.media.example",
                "aws4.media.example",
                "aws5.media.example",
                "aws6.media.example",
                "aws7.media.example",
                "aws8.media.example",
                "aws9.media.example",
                "aws10.media.example"
        };
    }
}
