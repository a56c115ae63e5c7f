/*
 * Shows the invite prompt and turns each of its four buttons into a call to the attached
 * ScreenStateListener, followed by finishing the host activity. The listener gets a state code,
 * the click time in milliseconds and a flag. The main button also starts an invite with an empty
 * number string.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.simusamobi.voip.R;

public class InviteFragment extends BaseScreenFragment {
    /**
     * Canonical class name, handed to setPendingNumber in the constructor.
     */
    private String tag = InviteFragment.class.getCanonicalName();
    private ScreenStateListener stateListener;

    /**
     * Registers the fragment with the base class under its tag and the R_SH_IN_INVITE screen type
     * as soon as it is built.
     */
    public InviteFragment() {
        setPendingNumber(tag);
        setCurrentScreen(ScreenType.R_SH_IN_INVITE);
    }

    /**
     * Must be called before any click, because every handler calls the listener without a null
     * check.
     */
    public void setStateListener(ScreenStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.screen_invite_fragment, container, false);
        initActionView(rootView);
        return rootView;
    }

    private void initActionView(View rootView) {
        rootView.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The main and no_tanks buttons save state 3 with the flag false, while close and
                // later save state 2 with the flag true.
                stateListener.saveState(3, System.currentTimeMillis(), false);
                inviteByNumbers("");
                getActivity().finish();
            }
        });

        rootView.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        rootView.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        rootView.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stateListener.saveState(3, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });
    }

}
