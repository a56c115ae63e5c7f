package com.zalrebex.zangi.screens.widget.AudioWaveView;

/** Progress of an AudioWaveView (0..100): while dragged, when the user lets go (seek), and when it reaches the end. */
public interface OnProgressListener {
    void onProgress(float progress, boolean fromUser);

    void onSeek(float progress);

    void onFinished(float progress);
}
