/*
 * Prompt asking the user to rate the app. Each button reports a code, the current time and a flag
 * to the listener, then finishes the activity. Rate and no-thanks save code 1 with flag false.
 * Close and later save code 0 with flag true. Only the rate button also opens the store listing,
 * before finishing.
 */
package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.util.Logger;
import com.simusamobi.voip.R;

public class RateScreen extends BaseScreenFragment {

    private String TAG = RateScreen.class.getCanonicalName();
    /**
     * Must be set before any button is tapped, because every handler calls it without a null
     * check.
     */
    private ScreenStateListener rateListener;

    /**
     * Marks the instance with its class-name tag and the rate screen type as soon as it is
     * constructed.
     */
    public RateScreen() {
        setPendingNumber(TAG);
        setCurrentScreen(ScreenType.R_SH_IN_RATE);
    }

    public void setRateListener(ScreenStateListener rateListener) {
        this.rateListener = rateListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_rate_fragment, container, false);
        view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateListener.saveState(1, System.currentTimeMillis(), false);
                // The store is opened while the activity is still alive, and finish follows.
                openPlayStore(getActivity());
                getActivity().finish();
            }
        });
        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateListener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });
        view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateListener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });
        view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateListener.saveState(1, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });
        return view;
    }

    /**
     * The link uses the installed package's own name. If no app can handle the URL, the exception
     * is only logged and the caller still finishes the activity.
     */
    private void openPlayStore(Activity activity) {
        Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivityForResult(goToMarket, 100);
        } catch (ActivityNotFoundException e) {
            Logger.debug(TAG, e.getMessage());
        }
    }


}
