/*
 * Builds a simple centred screen in code: the session's username, a reason line and a Close button
 * that finishes the host activity. setSessionUI and setEventType must be called before the view is
 * created, because onCreateView reads them only once. As a CallScreenListener it keeps the
 * interface's empty defaults, so call UI events sent to it change nothing.
 */
package com.zalrebex.zangi.screens.phone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;

/** Shown when a call could not be made (not found, unavailable, server failure): who, why, and a close button. */
public class CallEndedFragment extends BaseScreenFragment implements CallScreenListener {
    private ZangiAVSessionUI sessionUI;
    private UiEventType eventType;

    public void setSessionUI(ZangiAVSessionUI sessionUI) {
        this.sessionUI = sessionUI;
    }

    public void setEventType(UiEventType eventType) {
        this.eventType = eventType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView name = new TextView(inflater.getContext());
        // Without a session the name line is left empty.
        name.setText(sessionUI != null ? sessionUI.getUsername() : "");
        TextView reason = new TextView(inflater.getContext());
        // Only NOT_FOUND gets its own text; every other event type, including null, shows "Call
        // failed".
        reason.setText(eventType == UiEventType.NOT_FOUND ? "Not found" : "Call failed");
        Button close = new Button(inflater.getContext());
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment may already be detached when the click arrives, so it checks for an
                // activity first.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        root.addView(name);
        root.addView(reason);
        root.addView(close);
        return root;
    }
}
