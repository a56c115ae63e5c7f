package com.zalrebex.zangi.screens;

import android.os.CountDownTimer;

/** Fires once typing has paused for half a second (restart it on each key); runs the action set on it. */
public class InputTimer extends CountDownTimer {
    private Runnable action;

    public InputTimer() {
        super(500, 500);
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        if (action != null) action.run();
    }
}
