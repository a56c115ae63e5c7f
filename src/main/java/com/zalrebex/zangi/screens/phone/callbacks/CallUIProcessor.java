package com.zalrebex.zangi.screens.phone.callbacks;

import com.zalrebex.zangi.core.events.ZangiUIEventArgs;

/** The call screen that currently takes the call's UI events (CallingFragmentActivity.currentUIProccessor). */
public interface CallUIProcessor {
    void processInviteEvent(ZangiUIEventArgs args);
}
