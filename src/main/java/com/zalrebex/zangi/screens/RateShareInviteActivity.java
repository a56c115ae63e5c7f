/*
 * Chooses one of three prompt fragments from a stored state string and hosts it full screen. It
 * registers itself as that fragment's listener, so the fragment reports the user's answer back
 * through saveState. saveState persists the answer, and the next visit reads it.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.services.impl.SettingsStorageImpl;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/**
 * Shown after a long call at most once a day (CallingFragmentActivity): the ask of the stored state, 0 rate
 * (RateScreen), 1 share (ShareInviteFragment), 2 invite (InviteFragment). Each answer saves the next state and
 * its time through saveState.
 */
public class RateShareInviteActivity extends AppModeNotifierActivity implements ScreenStateListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseScreenFragment screen;
        // The state is kept as text. "0", a missing key or any unexpected value falls to the
        // default branch and shows the rate screen.
        switch (settings().getString(Constants.rateShareInviteScreenStateKey, "0")) {
            case "1":
                ShareInviteFragment share = new ShareInviteFragment();
                share.setStateListener(this);
                screen = share;
                break;
            case "2":
                InviteFragment invite = new InviteFragment();
                invite.setStateListener(this);
                screen = invite;
                break;
            default:
                RateScreen rate = new RateScreen();
                rate.setRateListener(this);
                screen = rate;
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen).commit();
    }

    @Override
    public void saveState(int state, long time, boolean landedOn) {
        // State and time go under separate keys as strings. For example, saveState(2, t, ...)
        // makes the next onCreate open InviteFragment.
        settings().putString(Constants.rateShareInviteScreenStateKey, String.valueOf(state));
        settings().putString(Constants.rateShareInviteLastTimeKey, String.valueOf(time));
    }

    private static SettingsStorageImpl settings() {
        return NotificationEngine.getInstance().getSettings();
    }
}
