/*
 * Records voice messages to M4A files and plays them back through single recorder and player
 * fields. While recording, a timer samples the recorder's peak amplitude every 20 ms into a list
 * that getRecordedSamples and getWaveform read later. Playback is keyed by a caller-given path and
 * tracked through paused and stopped flags plus a seek position. A CountDownTimer drives progress
 * on a wave view or seek bar. Starting a recording stops playback, an invite or login-call
 * broadcast stops both, and state changes reach other code through a broadcast intent and
 * ConversationManager events.
 */
package com.zalrebex.zangi.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.core.util.ImageUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.voice.VoiceMessageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/** Utility class to record and play Voice Messages. */
public class VoiceMessageManagerImpl implements VoiceMessageManager {

    private String TAG = VoiceMessageManagerImpl.class.getCanonicalName();

    /**
     * Set by startRecording2 and nulled by releaseRecorder; the sampling task reads it from the
     * timer's thread.
     */
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Recreated by play and resumePlayback; pause cancels it but keeps the reference, which play,
     * pause and resumePlayback require to be non-null.
     */
    private PlaybackTimer playbackTimer;
    private Context context;
    /**
     * Output file of the latest recording, still returned after recording stops.
     */
    private String currentPath = null;
    /**
     * Caller-supplied key of the loaded clip, not its file source; starts non-null so the equals
     * checks in play and seekAndPlay cannot throw before the first play.
     */
    private String playingPath = "";
    private String playingTime = "0:00";
    private VoiceState recordState = VoiceState.READY;
    private VoiceState playState = VoiceState.STOPED_PLAY;
    /**
     * True whenever no recording is active; getRecorder returns null while it is set.
     */
    private boolean idle = true;
    /**
     * Together with stopped and player.isPlaying(), decides isPaused and isPlayingNow; pause and
     * seekAndPlay set it, and stopPlaying sets stopped.
     */
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * Millisecond target for the next seek; pause saves the current position, seekAndPlay a
     * percentage of the duration, and play and stopPlaying reset it to 0.
     */
    private float seekPosition = .0F;
    private Handler handler = null;
    /**
     * Levels 0 to 100, one per tick; each sampling run swaps in a fresh list, so the last
     * recording's samples stay readable until the next one starts.
     */
    private List<Byte> amplitudes = new ArrayList<>();
    /**
     * Null while sampling is off; startAmplitudeSampling schedules only when it is null.
     */
    private NamedTimer sampleTimer;

    /**
     * Ceiling for stored levels and the number of steps the visualizer's maximum amplitude is
     * divided into.
     */
    private final byte maxAmplitude = 100;

    /**
     * The Handler binds to the constructing thread's Looper, so that thread needs one, and delayed
     * stopRecording work runs on it.
     */
    public VoiceMessageManagerImpl(Context context) {
        this.context = context;
        handler = new Handler();
        registerReceivers();
    }

    /**
     * One receiver serves both actions: it marks the manager idle, stops playback and releases any
     * recording at once.
     */
    private void registerReceivers() {
        BroadcastReceiver invite = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.i(TAG, "!!!!!Handle Invite");
                idle = true;
                stopPlaying();
                // A null action makes stopRecording release immediately instead of after its 200
                // ms delay.
                stopRecording((Runnable) null);
            }
        };
        context.registerReceiver(invite, new IntentFilter("com.simusamobi.voip.ACTION_INVITE_EVENT"));
        context.registerReceiver(invite, new IntentFilter("com.simusamobi.voip.CALLING_PHONE_NUMBER_FOR_LOGIN"));
    }

    @Override
    public MediaRecorder getRecorder() {
        return (idle == true ? null : recorder);
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Returns quietly if the media directories cannot be ensured; otherwise it marks the manager
     * busy, stops playback, sets RECORDING and records to voice_<millis>.m4a under the audio
     * record directory.
     */
    private void startRecording2() {
        if (!ImageUtils.ensureDirectories()) {
            return;
        }
        idle = false;
        stopPlaying();
        long time = System.currentTimeMillis();
        setRecordState(VoiceState.RECORDING);
        String audioDir = ZangiServiceImpl.AUDIO_RECORD_DIR;
        currentPath = audioDir + "voice_" + time + ".m4a";
        // MediaRecorder needs the source before the output format and the encoder after it, with
        // every setter before prepare; the result is mono 48 kHz AAC at 48 kbps in MPEG-4.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioChannels(1);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(48000);
        recorder.setOutputFile(currentPath);

        try {
            recorder.prepare();
            // Sampling is scheduled before start, but its first tick comes 50 ms later, and any
            // exception a tick hits is caught and logged.
            startAmplitudeSampling();
            recorder.start();
            broadcastRecordState(context, VoiceState.RECORDING);

        } catch (Exception ex) {
            ex.printStackTrace();
            // releaseRecorder leaves recorder null, which is how startRecording reports the
            // failure.
            releaseRecorder();
        }
    }

    /**
     * Replaces the amplitude list, then, only if no timer exists yet, schedules a task 50 ms out
     * and every 20 ms after that, about 50 samples a second while a recorder exists.
     */
    private void startAmplitudeSampling() {
        amplitudes = new ArrayList<>();
        if (sampleTimer == null) {
            sampleTimer = new NamedTimer("Typing timer");
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (recorder != null) {
                        try {
                            // Divides the peak reading by the visualizer maximum split into 100
                            // integer steps, then clamps to 0..100; with a maximum of 32767 the
                            // divisor is 327, so 16384 gives 50 and 32767 gives 100.
                            byte level = (byte) (recorder.getMaxAmplitude() / (int) (VisualizerView.Companion.getMaxAmplitude() / (float) maxAmplitude));
                            if (level > maxAmplitude) level = maxAmplitude;
                            else if (level < 0) level = 0;
                            amplitudes.add(level);
                        } catch (Exception ex) {
                            Logger.e(TAG, ex.getMessage());
                        }
                    }
                }
            };
            sampleTimer.schedule(task, 50, 20);
        }
    }

    /**
     * Cancels and purges the timer and drops it, so the next recording creates and schedules a new
     * one.
     */
    private void stopAmplitudeSampling() {
        if (sampleTimer != null) {
            sampleTimer.cancel();
            sampleTimer.purge();
            sampleTimer = null;
        }
    }

    /**
     * Copies the samples in order; the array is empty when nothing was sampled.
     */
    @Override
    public byte[] getRecordedSamples() {
        byte[] samples = new byte[amplitudes.size()];
        for (int i = 0; i < amplitudes.size(); i++) {
            samples[i] = amplitudes.get(i);
        }
        return samples;
    }

    /**
     * Reduces the samples to width buckets by weighted averaging: s is samples per bucket and
     * interval the running bucket end. Entries never filled stay 0, and a width of 0 yields an
     * empty array.
     */
    @Override
    public byte[] getWaveform(int width) {
        byte[] waveform = new byte[width];

        double s = (double)amplitudes.size() / (double)width;
        double interval = s;

        boolean gotValue = false;
        double top = 0;

        double prev = 0;
        int j = 0;
        for (int i = 0; i < amplitudes.size(); i++) {
            // A new bucket starts from the share of the boundary sample carried over in prev.
            if (gotValue) top = prev;

            // A sample whose index reaches interval - 1 closes the bucket: the fractional part of
            // interval of it joins this bucket, the rest goes to prev, and the sum divided by s is
            // stored. For example, 5 samples into 2 gives s = 2.5; bucket 0 is (a0 + a1 + 0.5·a2)
            // / 2.5 and bucket 1 is (0.5·a2 + a3) / 2.5.
            if (i >= interval - 1) {

                double ipart = interval - (int)interval;

                top += amplitudes.get(i) * ipart;
                gotValue = true;
                prev = amplitudes.get(i) * (1. - ipart);
                interval += s;

            }
            else {
                top += amplitudes.get(i);
                gotValue = false;
            }

            if (gotValue) {
                top /= s;
                waveform[j++] = (byte)top;
                top = 0;
            }
        }

        return waveform;
    }

    /**
     * Returns false without the permission; otherwise false means no recorder exists after
     * startRecording2, because preparing or starting failed or the directories were missing.
     */
    @Override
    public synchronized boolean startRecording() {
        if (PermissionHelper.checkPermission(NotificationEngine.getInstance().getCurrentActivity(),
            1012, true, null)) {
            startRecording2();
            return recorder != null;
        }
        return false;
    }

    /**
     * Sets READY and idle before anything can throw. Sampling is cancelled before recorder.stop so
     * no later tick polls it; stop throws a RuntimeException when no valid data was captured,
     * which is logged, STOP_RECORDING is then not broadcast, and release still runs.
     */
    private void releaseRecorder() {
        setRecordState(VoiceState.READY);
        idle = true;
        if (recorder != null) {
            try {
                stopAmplitudeSampling();
                recorder.stop();
                broadcastRecordState(context, VoiceState.STOP_RECORDING);
            } catch (Exception e) {
                Logger.d(TAG, e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * With both a finish action and a handler, it clears the handler's pending work, here only an
     * earlier delayed stop, and 200 ms later releases the recorder and runs the action on the
     * handler's thread; otherwise it releases at once.
     */
    @Override
    public synchronized void stopRecording(Runnable finishAction) {
        if (finishAction != null && handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                releaseRecorder();
                finishAction.run();
            }, 200);
        } else {
            releaseRecorder();
        }
    }

    @Override
    public boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    /**
     * Prepares a separate MediaPlayer only to read the length in milliseconds; returns 0 if
     * setting the source or preparing throws.
     */
    @Override
    public int getDuration(String src) {
        MediaPlayer mp = new MediaPlayer();
        int d = 0;
        try {
            mp.setDataSource(src);
            mp.prepare();
            d = mp.getDuration();
            mp.release();
        } catch (Exception ex) {
            Logger.i(TAG, ex.getMessage());
        }
        return d;
    }

    @Override
    public VoiceState getRecordState() {
        return recordState;
    }

    @Override
    public VoiceState getPlayState() {
        return playState;
    }

    /**
     * For the same path it pauses if playing, resumes if paused, and otherwise stops and resets as
     * it does for a different path. Then it starts src from position 0 with a new player and
     * progress timer. A missing file returns without playing; a data-source IOException broadcasts
     * not-playing and returns, while prepare errors reach the caller.
     */
    @Override
    public void play(final String src, String path, final View playWave) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

        if (player != null && playbackTimer != null) {
            if (getPlayingPath().equals(path)) {
                if (isPlayingNow()) {
                    pause();
                    broadcastPlayState(context, false);
                    return;
                } else if (isPaused()) {
                    resumePlayback(playWave);
                    return;
                } else {
                    // onFinish is called by hand because cancel never triggers it; it resets the
                    // old view and broadcasts not-playing.
                    playbackTimer.onFinish();
                    playbackTimer.cancel();
                    player.stop();
                    player.reset();
                }
            } else {
                playbackTimer.onFinish();
                playbackTimer.cancel();
                player.stop();
                player.reset();
            }
        }

        seekPosition = 0;
        playingTime = "0:00";
        final File file = new File(src);
        if (!file.exists()) return;
        setPlayingPath(path);
        if (player != null) player.release();
        player = new MediaPlayer();

        try {
            player.setDataSource(src);
        } catch (IOException e) {
            broadcastPlayState(context, false);
            Logger.i(TAG, e.getMessage());
            return;
        }

        player.setVolume(1.0F, 1.0F);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Synchronous prepare blocks until the file is ready; PlaybackTimer reads getDuration,
        // which needs the prepared state.
        player.prepare();
        player.seekTo((int)seekPosition);
        // 33 ms ticks give about 30 progress updates a second.
        playbackTimer = new PlaybackTimer(player, 33, playWave);
        setPlayState(VoiceState.IN_PLAY);
        player.start();
        playbackTimer.start();

        // On completion only the timer is finished and cancelled; the player is kept with both
        // flags false, so the next play of this path stops, resets and restarts it.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackTimer.onFinish();
                playbackTimer.cancel();
            }
        });
        paused = false;
        stopped = false;
    }

    /**
     * Returns -1 with no player or when fileName is the loaded path, and 0 when a different clip
     * is loaded.
     */
    @Override
    public int getPlayingStatus(String fileName) {
        if (player != null) {
            if (playingPath != null && playingPath.equals(fileName)) return -1;
            return 0;
        }
        return -1;
    }

    /**
     * Needs a player and timer from an earlier play. For the loaded path it moves the seek target
     * and resumes there unless paused. For another path it loads src into the existing player and
     * leaves it paused at the target in STOPED_PLAY, so the next play of that path resumes from
     * there.
     */
    @Override
    public void seekAndPlay(String src, String path, View playWave, int progress) {
        if (playbackTimer == null || player == null) return;

        if (getPlayingPath().equals(path)) {
            if (isPaused()) {
                // Int math multiplies before dividing; progress 25 of a 60000 ms clip gives 15000.
                seekPosition = player.getDuration() * progress / 100;
            } else {
                pause();
                seekPosition = player.getDuration() * progress / 100;
                resumePlayback(playWave);
            }
        } else {
            try {
                playbackTimer.onFinish();
                playbackTimer.cancel();
                player.stop();
                player.reset();
                player.setDataSource(src);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                stopped = false;
                paused = true;
                seekPosition = player.getDuration() * progress / 100;
                setPlayingPath(path);
                setPlayState(VoiceState.STOPED_PLAY);
                broadcastPlayState(context, true);
                if (!isPaused()) {
                    pause();
                    resumePlayback(playWave);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads player without a null check, so a player must exist; true after pause or seekAndPlay
     * until a stop, and only while the player is not actually playing.
     */
    @Override
    public synchronized boolean isPaused() {
        return (paused && !stopped && !player.isPlaying());
    }

    private synchronized boolean isPlayingNow() {
        return (player != null && !paused && !stopped && player.isPlaying());
    }

    /**
     * Acts only while genuinely playing with a timer. Cancelling without onFinish leaves the
     * view's progress where it stopped, and the position is saved for resumePlayback even if
     * player.pause threw.
     */
    @Override
    public synchronized void pause() {
        if (player == null) return;
        if (!isPlayingNow()) return;
        if (playbackTimer == null) return;

        paused = true;
        stopped = false;
        playbackTimer.cancel();

        try {
            player.pause();
        } catch (IllegalStateException ex) {
            Logger.e(TAG, ex.getMessage());
        }

        seekPosition = player.getCurrentPosition();
        setPlayState(VoiceState.PAUSED);
    }

    /**
     * Acts only when paused with a timer present. It seeks to the saved position and starts the
     * player, then replaces the timer with one bound to playView, which may differ from the
     * earlier view; state becomes IN_PLAY even if seek or start threw.
     */
    private synchronized void resumePlayback(View playView) {
        if (player == null) return;
        if (!isPaused()) return;
        if (playbackTimer == null) return;

        try {
            player.seekTo((int) seekPosition);
            player.start();
        } catch (IllegalStateException ex) {
            Logger.e(TAG, ex.getMessage());
        }

        playbackTimer = new PlaybackTimer(player, 33, playView);
        playbackTimer.start();
        setPlayState(VoiceState.IN_PLAY);
        paused = false;
        stopped = false;
    }

    @Override
    public String getPlayingPath() {
        return playingPath;
    }

    @Override
    public String getPlayingTime() {
        return playingTime;
    }

    public void setPlayingPath(String fileName) {
        this.playingPath = fileName;
    }

    /**
     * Releases the player only while it is actually playing; a paused or finished player stays
     * loaded. Flags and seek target are reset regardless, and stopped makes isPaused false
     * afterwards.
     */
    @Override
    public void stopPlaying() {
        if (player != null && isPlayingNow() && playbackTimer != null) {
            playbackTimer.onFinish();
            playbackTimer.cancel();
            playbackTimer = null;

            player.stop();
            player.reset();
            player.release();
            player = null;
            setPlayState(VoiceState.STOPED_PLAY);

            broadcastPlayState(context, false);
        }
        paused = false;
        stopped = true;
        seekPosition = 0;
    }

    /**
     * Counts down the player's duration and pushes percent progress to the view if it is an
     * AudioWaveView or SeekBar; any other view gets no progress.
     */
    private class PlaybackTimer extends CountDownTimer {
        private AudioWaveView waveView;
        private SeekBar seekBar;
        private MediaPlayer player;
        private Boolean finished;

        PlaybackTimer(MediaPlayer player, long interval, View playView) {
            // The countdown length is read once here, so the player must already be prepared.
            super(player.getDuration(), interval);
            if (playView instanceof AudioWaveView) {
                waveView = (AudioWaveView)playView;
            } else if (playView instanceof SeekBar) {
                seekBar = (SeekBar)playView;
            }
            this.player = player;
            this.finished = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int d = player.getDuration();
            int p = player.getCurrentPosition();

            if (waveView != null) {
                waveView.setProgress(calcProgress(d, p));
            } else if (seekBar != null) {
                seekBar.setProgress(calcProgress(d, p));
            }

            playingTime = DateTimeUtils.formatElapsed(player.getCurrentPosition());
            broadcastPlayState(context, true);
        }

        /**
         * Runs on natural expiry and is also called directly by play, seekAndPlay, stopPlaying and
         * the completion listener; it shows the full duration, sets STOPED_PLAY, broadcasts
         * not-playing and zeroes the view.
         */
        @Override
        public void onFinish() {
            playingTime = DateTimeUtils.formatElapsed(player.getDuration());
            setPlayState(VoiceState.STOPED_PLAY);
            broadcastPlayState(context, false);

            if (waveView != null) {
                waveView.setProgress(.0F);
            } else if (seekBar != null) {
                seekBar.setProgress(0);
            }
            finished = false;
        }

        /**
         * Integer percent of position over duration, 0 for a zero duration; 15000 of 60000 ms
         * gives 25.
         */
        private int calcProgress(int d, int p) {
            return d == 0 ? 0 : (int) (p * 100 / d);
        }
    }

    /**
     * Each play-state change goes out twice: as a broadcast carrying the playing flag and as a
     * ConversationManager refresh.
     */
    private void broadcastPlayState(Context context, boolean playing) {
        Intent broadcast = new Intent("com.simusamobi.voip.VOICE_MSG_UPDATE");
        broadcast.putExtra("com.simusamobi.voip.VOICE_MSG_PLAY_STATE", playing);
        context.sendBroadcast(broadcast);
        ConversationManager.INSTANCE.postRefreshEvent();
    }

    /**
     * Sends no intent; record state reaches only ConversationManager as a type event.
     */
    private void broadcastRecordState(Context context, VoiceState state) {
        ConversationManager.INSTANCE.postTypeEvent(state);
    }

    private void setRecordState(VoiceState recordState) {
        this.recordState = recordState;
    }

    public void setPlayState(VoiceState playState) {
        this.playState = playState;
    }

    /**
     * recordState holds RECORDING or READY and playState holds IN_PLAY, PAUSED or STOPED_PLAY;
     * STOP_RECORDING is only ever broadcast.
     */
    public enum VoiceState {
        RECORDING,
        STOP_RECORDING,
        READY,
        IN_PLAY,
        PAUSED,
        STOPED_PLAY;
    }

}
