/*
 * Plays received call audio: a dedicated thread pulls fixed-size PCM frames from an AudioReceiver
 * and writes them to an AudioTrack, pacing itself to one frame every 20 ms. The public steps run
 * in the order prepare, start, then pause and resume as needed, then release; prepare builds the
 * track, start launches the thread, and release stops the thread and frees the track. The player
 * thread and the callers share the track, the paused and running flags, and pauseLock. pauseLock
 * guards pausing and freeing the track and is also the monitor the thread sleeps on, so resume
 * wakes it early. A speakerphone change can set routingChanged, which makes the thread rebuild the
 * track between frames.
 */
package com.zalrebex.zangi.core.media;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.PreferencesService;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.wrapper.AudioReceiver;

public class AudioConsumer extends MediaComponent {
    private static final String TAG = AudioConsumer.class.getCanonicalName();
    private int bufferSize;
    private AudioTrack audioTrack;
    /**
     * Set by setSpeakerphoneOn2 and cleared by the player thread, which then rebuilds the track
     * before its next read.
     */
    private boolean routingChanged;
    private final AudioReceiver source;
    private Thread consumerThread;
    private final Object pauseLock = new Object();
    private int frameMillis = 20;
    private int sampleRate = 16000;
    private int channelCount = 1;
    private boolean aecEnabled;
    /**
     * Latches after the first half-volume setting under speakerphone with AEC, so that branch of
     * changeVolume2 runs once per consumer.
     */
    private boolean stereoVolumeApplied = false;
    private Runnable playerRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.i(TAG, "===== Audio Player Thread (Start) =====");
            Process.setThreadPriority(-19);
            // One frame is sampleRate*frameMillis/1000 samples, doubled by the shift to bytes; at
            // 16000 Hz and 20 ms that is 320 samples, 640 bytes. The size is fixed at thread
            // start, from the rate prepareAudioTrack read.
            byte[] buffer = new byte[(AudioConsumer.this.sampleRate * AudioConsumer.this.frameMillis) / 1000 << 1];
            // startTime and framesWritten form the pacing schedule; only frames actually written
            // advance it.
            long startTime = SystemClock.elapsedRealtime();
            long framesWritten = 0L;
            // The loop also ends if the track becomes null, and every exit path reaches the
            // release below.
            while (AudioConsumer.this.enabled && AudioConsumer.this.running && AudioConsumer.this.audioTrack != null) {
                if (AudioConsumer.this.routingChanged) {
                    Logger.i(TAG, "Routing changed: restart() player");
                    AudioConsumer.this.routingChanged = false;
                    // Release clears prepared, which the rebuild needs because prepareAudioTrack
                    // refuses to run while prepared; a failed rebuild stops playback.
                    AudioConsumer.this.releaseAudioTrack();
                    if (AudioConsumer.this.prepareAudioTrack() != 0) {
                        break;
                    }
                    // The new track starts at full volume, so the stored mute state is reapplied.
                    AudioConsumer.this.applyMuted();
                }
                int read = AudioConsumer.this.source.readAudio(buffer, buffer.length);
                // A read of -987 ends the thread; zero or other negative counts go to the
                // no-packets wait below.
                if (read == -987) {
                    Logger.e(TAG, "Audio Player Thread read bytes count = " + read);
                    break;
                }
                // The frame is still read while paused and then dropped, so the source keeps being
                // drained; the 20 ms wait ends early when resume notifies pauseLock.
                if (AudioConsumer.this.paused) {
                    synchronized (AudioConsumer.this.pauseLock) {
                        try {
                            AudioConsumer.this.pauseLock.wait(20L);
                        } catch (InterruptedException e) {
                            Logger.e(TAG, e.getMessage(), e);
                        }
                    }
                    continue;
                }
                if (read > 0) {
                    // The track is started lazily on the first frame with data, and again whenever
                    // a rebuild or pause has left it not playing.
                    if (AudioConsumer.this.audioTrack.getPlayState() != 3) {
                        try {
                            AudioConsumer.this.audioTrack.play();
                        } catch (Exception e2) {
                            Logger.d(TAG, "mRunnablePlayer error message = " + e2.getMessage());
                        } finally {
                            synchronized (this) {
                                notifyAll();
                            }
                        }
                    }
                    AudioConsumer.this.audioTrack.write(buffer, 0, read);
                    // time ahead of the 20 ms per frame schedule
                    long delta = SystemClock.elapsedRealtime() - startTime - 20L * framesWritten;
                    synchronized (AudioConsumer.this.pauseLock) {
                        try {
                            // Sleeps the rest of the frame minus an 8 ms margin: after 3 frames at
                            // 65 ms elapsed, delta is 5 and the wait is 20-5-8 = 7 ms; with delta
                            // 12 or more no wait occurs and the thread catches up.
                            if (AudioConsumer.this.frameMillis - delta > 8L) {
                                AudioConsumer.this.pauseLock.wait(AudioConsumer.this.frameMillis - delta - 8L);
                            }
                        } catch (InterruptedException e3) {
                            Logger.e(TAG, e3.getMessage(), e3);
                            // An interrupt during pacing ends playback, unlike the paused and idle
                            // waits, which only log it.
                            break;
                        }
                        framesWritten++;
                    }
                } else {
                    synchronized (AudioConsumer.this.pauseLock) {
                        try {
                            Logger.d(TAG, "No audio packets");
                            AudioConsumer.this.pauseLock.wait(20L);
                        } catch (InterruptedException e4) {
                            Logger.e(TAG, e4.getMessage(), e4);
                        }
                    }
                }
            }
            // The thread does the final release itself, so stopCallback's join returns with the
            // track already freed.
            AudioConsumer.this.releaseAudioTrack();
            Logger.i(TAG, "===== Audio Player Thread (Stop) =====");
        }
    };

    public AudioConsumer(AudioReceiver source) {
        super(source);
        this.source = source;
    }

    /**
     * Flags a rebuild only when the application says recreation is required; the volume step runs
     * either way, as long as a track is prepared.
     */
    public void setSpeakerphoneOn2(boolean on) {
        Logger.i(TAG, "setSpeakerphoneOn(" + on + ")");
        if (this.prepared) {
            this.routingChanged = ZangiApplication.isAudioRecreateRequired();
            changeVolume2(false, false);
        }
    }

    /**
     * Three branches: the first speakerphone call with AEC on sets both channels to half the
     * maximum and returns whether that call returned 0; a volume-key change steps the system
     * stream down or up by one; otherwise it reads the stored play level and reports success.
     */
    private boolean changeVolume2(boolean bDown, boolean bVolumeChanged) {
        Logger.i(TAG, "changeVolume(" + bDown + "," + bVolumeChanged + ") aec:" + this.aecEnabled);
        AudioManager audioManager = ZangiApplication.getAudioManager();
        if (audioManager == null) {
            return false;
        }
        if (!this.stereoVolumeApplied && this.aecEnabled && ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
            this.stereoVolumeApplied = true;
            Logger.i(TAG, "Consumer changeVolume HP on AEC");
            return this.audioTrack.setStereoVolume(AudioTrack.getMaxVolume() * 0.5f, 0.5f * AudioTrack.getMaxVolume()) == 0;
        } else if (bVolumeChanged) {
            Logger.i(TAG, "Consumer changeVolume VolumeChanged   bDown:" + bDown);
            audioManager.adjustStreamVolume(0, bDown ? -1 : 1, 1);
            return true;
        } else {
            float attenuation = getSettings().getFloat("GENERAL_AUDIO_PLAY_LEVEL.com.beint.zangi.core.c.b", 0.25f);
            Logger.i(TAG, "Consumer changeVolume audio attenuation " + attenuation);
            return true;
        }
    }

    public int prepareCallback2() {
        Logger.i(TAG, "prepareCallback()");
        return prepareAudioTrack();
    }

    public int startCallback() {
        Logger.i(TAG, "startCallback");
        // Requires a successful prepare; otherwise returns -1 without starting a thread.
        if (this.prepared && this.audioTrack != null) {
            this.running = true;
            this.consumerThread = new Thread(this.playerRunnable, "AudioConsumerThread");
            this.consumerThread.start();
            return 0;
        }
        return -1;
    }

    public int pauseCallback() {
        Logger.i(TAG, "pauseCallback");
        if (this.paused) {
            return 0;
        }
        if (this.audioTrack != null) {
            // Pausing under pauseLock keeps it from interleaving with releaseAudioTrack, which
            // takes the same lock.
            synchronized (this.pauseLock) {
                this.audioTrack.pause();
                this.paused = true;
            }
            return 0;
        }
        return -1;
    }

    public int unPauseCallback() {
        Logger.i(TAG, "unPauseCallback");
        if (!this.paused) {
            return 0;
        }
        if (this.audioTrack != null) {
            synchronized (this.pauseLock) {
                this.paused = false;
                // Wakes the player thread out of its 20 ms paused wait at once.
                this.pauseLock.notifyAll();
            }
            return 0;
        }
        return -1;
    }

    public int stopCallback() {
        Logger.i(TAG, "stopCallback");
        // The thread sees running false at its next loop check; join waits for that, which can
        // take up to one read or one wait.
        this.running = false;
        if (this.consumerThread != null) {
            try {
                this.consumerThread.join();
            } catch (InterruptedException e) {
                Logger.e(TAG, e.getMessage(), e);
            }
            this.consumerThread = null;
        }
        return 0;
    }

    private synchronized int prepareAudioTrack() {
        int nMinSize;
        if (this.prepared) {
            Logger.e(TAG, "already prepared");
            return -1;
        }
        // The rate comes from the source on each prepare, so a rebuilt track follows any rate
        // change there.
        this.sampleRate = this.source.getAudioRate();
        nMinSize = AudioTrack.getMinBufferSize(this.sampleRate, 4, 2);
        // At least two frames of buffer: at 16000 Hz, 320 samples shifted by 2 give 1280 bytes,
        // unless the platform minimum is larger.
        this.bufferSize = Math.max(nMinSize, ((this.sampleRate * this.frameMillis) / 1000) << 2);
        this.aecEnabled = getSettings().getBoolean("GENERAL_AEC.com.beint.zangi.core.c.b", false);
        this.audioTrack = new AudioTrack(0, this.sampleRate, 4, 2, this.bufferSize, 1);
        ZangiApplication.getInstance().setAudioTracks(this.audioTrack);
        if (this.audioTrack.getState() == 1) {
            Logger.i(TAG, "Consumer BufferSize=" + this.bufferSize + ",MinBufferSize=" + nMinSize + ",TrueSampleRate=" + this.audioTrack.getSampleRate());
            changeVolume2(false, false);
            this.prepared = true;
            return 0;
        }
        Logger.e(TAG, "prepare() failed");
        // With prepared false, startCallback refuses to launch the thread.
        this.prepared = false;
        return -1;
    }

    private synchronized void releaseAudioTrack() {
        if (this.audioTrack != null) {
            synchronized (this.pauseLock) {
                // stop is called only on a prepared track; release and clearing the field always
                // happen, under pauseLock.
                if (this.prepared) {
                    this.audioTrack.stop();
                }
                this.audioTrack.release();
                this.audioTrack = null;
            }
        }
        this.prepared = false;
    }

    protected PreferencesService getSettings() {
        return ZangiEngine.getInstance().getSettingsService();
    }

    // The steps AvSession drives the player by (the callbacks above do the work).
    private boolean muted;

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyMuted();
    }

    private synchronized void applyMuted() {
        if (this.audioTrack != null) {
            this.audioTrack.setVolume(this.muted ? 0f : AudioTrack.getMaxVolume());
        }
    }

    public int prepare() {
        int ret = prepareCallback2();
        // The stored mute state is applied to the fresh track, so setMuted called before prepare
        // still takes effect.
        applyMuted();
        return ret;
    }

    public int start() {
        return startCallback();
    }

    public int pause() {
        return pauseCallback();
    }

    public int resume() {
        return unPauseCallback();
    }

    public void release() {
        stopCallback();
        // A second release after the thread's own finds the track already null and only clears
        // prepared; it also frees the track of a consumer that was never started.
        releaseAudioTrack();
    }
}
