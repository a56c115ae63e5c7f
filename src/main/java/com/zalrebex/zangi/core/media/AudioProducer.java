package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioSender;

/** Records the microphone in 20 ms frames and hands them to the native library (AudioSender) during a call. */
public class AudioProducer extends MediaComponent {
    private static final String TAG = AudioProducer.class.getCanonicalName();
    /**
     * Frame length in milliseconds, also used as the sleep and pause-wait step.
     */
    private static final int FRAME_MILLIS = 20;
    private final AudioSender sender;
    /**
     * Guards paused so that setPaused can wake a thread waiting in the loop.
     */
    private final Object pauseLock = new Object();
    private AudioRecord audioRecord;
    private Thread recorderThread;
    private boolean muted;
    private boolean micMuted;
    private int route;

    public AudioProducer(AudioSender sender) {
        super(sender);
        this.sender = sender;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setMicMuted(boolean micMuted) {
        this.micMuted = micMuted;
    }

    /**
     * notifyAll wakes the recorder thread from its one-frame wait, so resuming applies at once.
     */
    public void setPaused(boolean paused) {
        synchronized (pauseLock) {
            this.paused = paused;
            pauseLock.notifyAll();
        }
    }

    /** The audio route (RouteType value) the echo processing is set up for. */
    public void setRoute(int route) {
        this.route = route;
    }

    /** The route changed during the call: set the echo processing up again for it. */
    public void changeRoute(int route) {
        this.route = route;
        // Only a running producer has echo processing set up; otherwise the new route is only
        // stored for the next start.
        if (running) {
            sender.destroyAudioProcess();
            sender.initAudioProcess(route, 0);
        }
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        // A rate of zero or less from the sender falls back to 16 kHz.
        int rate = sender.getAudioRate();
        if (rate <= 0) {
            rate = 16000;
        }
        // Bytes per frame are samples in 20 ms times 2 bytes per 16-bit sample; e.g. 16000 Hz
        // gives 16000*20/1000*2 = 640 bytes.
        int frameBytes = rate * FRAME_MILLIS / 1000 * 2;
        int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            // The buffer holds at least four frames (2560 bytes at 16 kHz); a larger platform
            // minimum wins, and a negative error code from getMinBufferSize loses to the
            // four-frame size.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, frameBytes * 4));
            // A recorder that failed to initialize is released, and start returns with running
            // still false.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Logger.e(TAG, "AudioRecord not initialized");
                audioRecord.release();
                audioRecord = null;
                return;
            }
        } catch (RuntimeException e) {
            // Any runtime exception from the constructor leaves the producer stopped, with no echo
            // processing set up.
            Logger.e(TAG, "no microphone: " + e.getMessage());
            audioRecord = null;
            return;
        }
        // Echo processing is set up only after a recorder exists, which matches stop tearing it
        // down only when audioRecord is non-null.
        sender.initAudioProcess(route, 0);
        running = true;
        prepared = true;
        // One array is reused for every frame and overwritten by the next read.
        final byte[] frame = new byte[frameBytes];
        recorderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                // The local copy keeps the thread on this recorder even after stop sets the field
                // to null.
                AudioRecord record = audioRecord;
                record.startRecording();
                // Clearing running or enabled ends the loop on its next pass.
                while (running && enabled) {
                    synchronized (pauseLock) {
                        if (paused) {
                            try {
                                // Waits at most one frame time and then rechecks the flags;
                                // setPaused wakes it sooner.
                                pauseLock.wait(FRAME_MILLIS);
                            } catch (InterruptedException e) {
                                break;
                            }
                            continue;
                        }
                    }
                    int read = record.read(frame, 0, frame.length);
                    // A read of zero or less (error codes are negative) sleeps for one frame
                    // before retrying, so the loop does not spin.
                    if (read <= 0) {
                        try {
                            Thread.sleep(FRAME_MILLIS);
                        } catch (InterruptedException e) {
                            break;
                        }
                        continue;
                    }
                    // Muted frames are zeroed but still sent, so the stream keeps flowing while
                    // muted.
                    if (muted || micMuted) {
                        java.util.Arrays.fill(frame, 0, read, (byte) 0);
                    }
                    sender.sendAudio(frame, read);
                }
                try {
                    // An IllegalStateException from stop is ignored so the thread still ends
                    // normally.
                    record.stop();
                } catch (IllegalStateException ignore) {
                }
            }
        }, "AudioProducerThread");
        recorderThread.start();
    }

    public synchronized void stop() {
        running = false;
        // Wakes a paused thread so it sees running is false and exits.
        setPaused(false);
        if (recorderThread != null) {
            try {
                // Waits at most one second for the loop to end before the recorder is released.
                recorderThread.join(1000);
            } catch (InterruptedException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            recorderThread = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
            // Echo processing is torn down only when a recorder existed, matching start, which
            // sets it up only after creating one.
            sender.destroyAudioProcess();
        }
        prepared = false;
    }
}
