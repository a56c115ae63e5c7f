/*
 * Reuses the more-settings screen unchanged and only retitles the action bar with the settings
 * string once the parent has built the view.
 */
package com.zalrebex.zangi.screens.sms;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.screens.settings.more.settings.MoreSettingsFragment;
import com.simusamobi.voip.R;

public class SmsSettingsFragment extends MoreSettingsFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);

        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();

        // The action bar is null when the host's theme has none, and then the title is left as it
        // is.
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_settings);
        }

        return res;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private static final String className = SmsSettingsFragment.class.getCanonicalName();
}
