package com.zalrebex.zangi.screens.phone.callbacks;

import com.zalrebex.zangi.screens.phone.interfaces.InCallActivity;

/** The call activity's part the video screen reaches: back to the in-call screen. */
public interface VideoStateListener extends InCallActivity {
}
