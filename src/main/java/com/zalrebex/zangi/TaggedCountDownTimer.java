package com.zalrebex.zangi;

import android.os.CountDownTimer;
import android.widget.TextView;

/** A countdown that shows the seconds left (with a suffix) in a text view and hands its tag back when it ends. */
public class TaggedCountDownTimer extends CountDownTimer {
    private final Object tag;
    private final TextView timerView;
    private final String suffix;

    public TaggedCountDownTimer(Object tag, long millisInFuture, long countDownInterval, TextView timerView, String suffix) {
        super(millisInFuture, countDownInterval);
        this.tag = tag;
        this.timerView = timerView;
        this.suffix = suffix == null ? "" : suffix;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (timerView != null) {
            timerView.setText((millisUntilFinished / 1000) + suffix);
        }
    }

    @Override
    public void onFinish() {
        if (timerView != null) {
            timerView.setText("0" + suffix);
        }
        onTimerFinished(tag);
    }

    public void onTimerFinished(Object tag) {
    }
}
