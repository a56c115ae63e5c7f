/*
 * Push-to-talk voice recording: a touch listener on a ProgressRecorder button starts recording
 * through the record service on press and stops it on release. On release it reports a file path
 * and a length in seconds to VoiceRecordListener. While recording, the screen orientation stays
 * locked to the current orientation and the screen stays on; both are released when recording
 * finishes. onPause sends a synthetic release so that an active recording ends, then detaches the
 * touch listener until onResume.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.extended.ProgressRecorder;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.utils.DimenUtils;
import com.simusamobi.voip.R;

import java.util.TimerTask;

public class VoiceRecordFragment extends BaseScreenFragment {

    /**
     * onRecordFinished gets a null path and duration 0 when the recording is discarded.
     */
    interface VoiceRecordListener {

        public void onRecordStarted();

        public void onRecordFinished(String path, long duration);
    }

    private VoiceRecordListener listener;

    private VoiceRecordListener getListener() {
        return listener;
    }

    public void setListener(VoiceRecordListener listener) {
        this.listener = listener;
    }

    private ProgressRecorder recorder;
    /**
     * True from a press that started recording until its release; ACTION_UP does nothing without
     * it.
     */
    private boolean recording = false;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    recorder.moveStateDrawing();
                    break;
                case MotionEvent.ACTION_UP:
                    if (recording) {
                        recorder.stopRecord();
                        getRecordService().stopRecording(null);
                        recording = false;
                        String path = null;
                        long duration = 0;
                        int recordDuration = getRecordService().getDuration(getRecordService().getCurrentPath());
                        // Below 700 the recording is not reported: the listener gets a null path
                        // and 0.
                        if (recordDuration < 700) {
                            // Too short: keep the button disabled for a second
                            new NamedTimer("record timer").schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                recorder.setButtonAlpha(255);
                                                recorder.setTouchListener(touchListener);
                                            }
                                        });
                                    }
                                }
                            }, 1000);
                            // Dims the button to half alpha (127 of 255) and detaches the touch
                            // listener. The timer restores both on the UI thread after 1000 ms,
                            // unless the fragment has been detached by then.
                            recorder.setButtonAlpha(127);
                            recorder.setTouchListener(null);
                        } else {
                            // If the recorder has left record mode, the file is deleted. Otherwise
                            // the file is kept only if it lasts at least one second and exists.
                            if (!((ProgressRecorder) v).isRecord()) {
                                if (getRecordService().getCurrentPath() != null) {
                                    getRecordService().deleteFile(getRecordService().getCurrentPath());
                                }
                            } else {
                                int seconds = DimenUtils.toSeconds(recordDuration);
                                duration = seconds;
                                if (seconds >= 1 && ImageUtils.fileExists(getRecordService().getCurrentPath())) {
                                    path = getRecordService().getCurrentPath();
                                } else {
                                    getRecordService().deleteFile(getRecordService().getCurrentPath());
                                }
                            }
                        }
                        // Lifts the orientation lock set on ACTION_DOWN.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if (getListener() != null) {
                            getListener().onRecordFinished(path, duration);
                        }
                        v.setKeepScreenOn(false);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Recording starts only when the recorder is in record mode. The sensor
                    // variant of the current orientation is requested so that rotating the device
                    // cannot switch between portrait and landscape mid-recording.
                    if (recorder.isRecord()) {
                        recording = true;
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        } else {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                        }
                        getRecordService().startRecording();
                        recorder.startRecord();
                        if (getListener() != null) {
                            getListener().onRecordStarted();
                        }
                        v.setKeepScreenOn(true);
                    }
                    break;
            }
            // Consuming every event keeps MOVE and UP events coming to this listener.
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.voice_record_fragment, null);
        recorder = (ProgressRecorder) v.findViewById(R.id.record_btn);
        recorder.setTouchListener(touchListener);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reattaches the listener that onPause removed.
        recorder.setTouchListener(touchListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A synthetic ACTION_UP is sent through the recorder, so the touch listener stops any
        // recording in progress before it is detached and playback is stopped.
        recorder.dispatchTouchEvent(MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis() + 5000, MotionEvent.ACTION_UP, 0, 0, 0));
        recorder.setTouchListener(null);
        getRecordService().stopPlaying();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
