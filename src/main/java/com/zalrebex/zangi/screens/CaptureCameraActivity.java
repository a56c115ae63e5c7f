/*
 * Builds a bare FrameLayout in code and fills it with a QrScanFragment, adding it only on a fresh
 * start.
 */
package com.zalrebex.zangi.screens;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.simusamobi.voip.R;
import com.zalrebex.zangi.screens.camera.QrScanFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;

/** The web desk's QR code scanner (QrScanFragment), full screen. */
public class CaptureCameraActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        // The id lets the fragment manager find the container again after recreation, when it
        // restores the fragment on its own.
        container.setId(R.id.main_layout_general);
        setContentView(container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, new QrScanFragment()).commit();
        }
    }
}
