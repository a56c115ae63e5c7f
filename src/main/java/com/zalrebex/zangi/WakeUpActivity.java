package com.zalrebex.zangi;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/** Started by ZGcmListener on devices that hold back the network while asleep: it turns the screen on for a moment and closes. */
public class WakeUpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        finish();
    }
}
