package com.zalrebex.zangi.extended.circularprogressbar;

/** Told as a CircularProgressBar animates to a new value; override what you need. */
public class ProgressAnimationListener {
    public void onAnimationStart(float value) {
    }

    public void onProgressChanged(float progress) {
    }

    public void onAnimationEnd(float value) {
    }
}
