/*
 * Shows two switches, one for Wi-Fi and one for mobile networks, each bound to its own database
 * key through getContactManager. Each switch reads its state as a boolean that defaults to off,
 * and writes every change back at once.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/** Low data usage: calls use less data on Wi-Fi and/or on mobile networks (kept in the database, where NetworkReachability reads it). */
public class LowDataUsageFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.low_data_usage);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(settingSwitch(R.string.low_data_usage_wifi, Constants.lowBandwidthModeWifiUri));
        root.addView(settingSwitch(R.string.low_data_usage_cellular, Constants.lowBandwidthModeCellularUri));
        return root;
    }

    private Switch settingSwitch(int textId, final String key) {
        Switch view = new Switch(getActivity());
        view.setText(textId);
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setChecked(getContactManager().getBoolean(key, false));
        // The value is written as the text "true" or "false" with putString but read with
        // getBoolean. Both calls must keep using that text form for the state to survive.
        view.setOnCheckedChangeListener((button, checked) -> getContactManager().putString(key, String.valueOf(checked)));
        return view;
    }
}
