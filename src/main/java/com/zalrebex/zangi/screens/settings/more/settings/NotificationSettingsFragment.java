/*
 * Shows three switches: join notices and chat sounds are stored in the preferences, and the call
 * vibration is stored in the database. settingSwitch uses inDatabase to choose the store both for
 * the initial state and for the change listener, so each key is read and written in the same
 * place.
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

/** Notification settings: join notices, chat sounds and the incoming call vibration. */
public class NotificationSettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.notification_settings);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        // Join notices take their default from Constants.joinPushDefault. Chat sounds default to
        // off and vibration defaults to on.
        root.addView(settingSwitch(R.string.notify_who_joins, Constants.joinPushKey, Constants.joinPushDefault, false));
        root.addView(settingSwitch(R.string.chat_sounds, Constants.chatSettingsSoundKey, false, false));
        root.addView(settingSwitch(R.string.call_vibrate, "com.simusamobi.voip.CALL_VIBRATE", true, true));
        return root;
    }

    /** inDatabase: the setting is read from the database (the call vibration, by PreferenceUtils), else from the preferences. */
    private Switch settingSwitch(int textId, final String key, boolean def, final boolean inDatabase) {
        Switch view = new Switch(getActivity());
        view.setText(textId);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        // Reads from the same store that the listener below writes to.
        view.setChecked(inDatabase ? getContactManager().getBoolean(key, def) : getPreferences().getBoolean(key, def));
        view.setOnCheckedChangeListener((button, checked) -> {
            if (inDatabase) {
                // Database values are kept as the text "true" or "false", which getBoolean reads
                // back.
                getContactManager().putString(key, String.valueOf(checked));
            } else {
                // Preferences take a real boolean, written and committed at once.
                getPreferences().putBooleanAndCommit(key, checked, true);
            }
        });
        return view;
    }
}
