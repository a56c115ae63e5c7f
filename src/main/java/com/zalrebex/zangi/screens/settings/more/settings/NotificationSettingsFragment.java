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

/** Notification settings: join notices, chat sounds and the incoming call vibration. */
public class NotificationSettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.notification_settings);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(settingSwitch(R.string.notify_who_joins, Constants.joinPushKey, Constants.joinPushDefault));
        root.addView(settingSwitch(R.string.chat_sounds, Constants.chatSettingsSoundKey, false));
        root.addView(settingSwitch(R.string.call_vibrate, "com.simusamobi.voip.CALL_VIBRATE", true));
        return root;
    }

    private Switch settingSwitch(int textId, final String key, boolean def) {
        Switch view = new Switch(getActivity());
        view.setText(textId);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setChecked(getPreferences().getBoolean(key, def));
        view.setOnCheckedChangeListener((button, checked) -> getPreferences().putBooleanAndCommit(key, checked, true));
        return view;
    }
}
