/*
 * Base fragment that ties the proximity sensor to a screen-off wake lock. When something comes
 * near the sensor, the lock is acquired for up to twenty minutes. When it moves away, the lock is
 * released. Sensor, window and lock are set up in onCreate, and the listener is registered there
 * and again in onViewCreated. Readings are ignored while the speakerphone or a headset carries the
 * audio. Subclasses call setProximityLock to stop listening, drop the lock and keep the screen on,
 * or to resume listening. Teardown unregisters the listener, releases a held lock and leaves the
 * content view visible with the screen kept on.
 */
package com.zalrebex.zangi.screens;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.zangi.core.util.Logger;

public abstract class ProximityBaseScreen extends BaseScreenFragment implements SensorEventListener {

    protected static final String TAG = ProximityBaseScreen.class.getCanonicalName();
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Window window;
    private boolean isNear;
    /**
     * Wake lock type that turns the screen off on proximity. The single lock is created from it in
     * onCreate.
     */
    private int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private TelephonyManager telephonyManager;
    private View contentView;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events can still arrive after the fragment detaches. Without an activity they are
        // ignored.
        if (getActivity() == null) {
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (getContext() != null) {
                AudioManager manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // && binds first, so this reads as (manager present and speakerphone on) or
                // headset audio. Either case drops the reading and leaves isNear unchanged. The
                // whole check is skipped when getContext is null.
                if (manager != null && manager.isSpeakerphoneOn() || getZangiApp().getAudioRouteManager().isAudioGoesByHeadset()) {
                    return;
                }
            }

            // Near means the reading is below the sensor's maximum range, capped at 3. With range
            // 5, a reading of 0 is near and 5 is far. With range 1, a reading of 1 is far.
            boolean newIsNear = event.values[0] < Math.min(event.sensor.getMaximumRange(), 3);
            // Only transitions act, so repeated near readings do not acquire the lock again.
            if (newIsNear != isNear) {
                isNear = newIsNear;
                try {
                    if (isNear) {
                        // The timeout releases the lock on its own if no far reading ever comes.
                        wakeLock.acquire(20 * 60 * 1000L /*20 minutes*/);
                    } else {
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                } catch (Exception e) {
                    // A failed acquire or release is only logged. isNear has already flipped by
                    // this point.
                    Logger.error(TAG, "onSensorChanged CRASHH");
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view exists. onViewCreated registers the same listener again.
        sensorManager = ((SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE));
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        window = getActivity().getWindow();
        // Content root of the activity, used later to keep the screen on.
        contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        powerManager = ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE));
        // The tag is the runtime class name, so each subclass gets its own tag.
        wakeLock = powerManager.newWakeLock(wakeLockFlag, getClass().toString());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered first, so no reading can touch the lock during teardown. If the activity is
        // already gone, the window is left as it is.
        sensorManager.unregisterListener(this);
        if (getActivity() == null) {
            return;
        }
        Logger.debug(TAG, "setKeepScreenOn in proximity base screen on destroy");
        WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
        // Keep-screen-on is set just before the check, so the block below runs. It makes the
        // content visible and resets system UI flags to layout-stable.
        contentView.setKeepScreenOn(true);
        if (contentView.getKeepScreenOn()) {
            contentView.setKeepScreenOn(true);
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.VISIBLE);
            View decorView = getActivity().getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }

        sensorManager.unregisterListener(this);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        sensorManager.unregisterListener(this);
        // Released only when held, because releasing an unheld reference-counted wake lock throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * With true, it stops listening, drops any held lock and resets isNear so the next
     * registration starts from far. It then keeps the screen on through the content view and the
     * window flag. With false, it only resumes listening, and the keep-screen-on flag is left set.
     */
    public void setProximityLock(boolean acquire) {
        if (acquire) {
            sensorManager.unregisterListener(this);
            isNear = false;
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (getActivity() == null) {
                return;
            }
            Logger.debug(TAG, "setKeepScreenOn in proximity base screen");
            WindowManager.LayoutParams params = getActivity().getWindow().getAttributes();
            contentView.setKeepScreenOn(true);
            if (contentView.getKeepScreenOn()) {
                contentView.setKeepScreenOn(true);
                params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.VISIBLE);
                // The system UI visibility flags need API 16 or higher.
                if (Build.VERSION.SDK_INT > 15) {
                    View decorView = getActivity().getWindow().getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    decorView.setSystemUiVisibility(uiOptions);
                }
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
}
