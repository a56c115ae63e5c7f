/*
 * Contract for recording voice messages and playing them back, implemented by
 * VoiceMessageManagerImpl, whose VoiceState values it returns. Recording yields a file path,
 * amplitude samples and a width-scaled waveform. Playback takes a file source plus a second
 * identifier and offers pause, seek, timing and status queries.
 */
package com.zalrebex.zangi.voice;

import android.media.MediaRecorder;
import android.view.View;

import com.zalrebex.zangi.navigation.VoiceMessageManagerImpl;

import java.io.IOException;

public interface VoiceMessageManager {

    MediaRecorder getRecorder();

    boolean startRecording();

    void stopRecording(Runnable action);

    boolean deleteFile(String path);

    void play(String src, String jid, View playView) throws IOException;

    boolean isPaused();

    void pause();

    void stopPlaying();

    int getDuration(String filePath);

    int getPlayingStatus(String fileName);

    String getPlayingPath();

    String getPlayingTime();

    void seekAndPlay(String filePath, String jid, View playView, int progress);

    byte[] getWaveform(int bytes);

    byte[] getRecordedSamples();

    VoiceMessageManagerImpl.VoiceState getRecordState();

    VoiceMessageManagerImpl.VoiceState getPlayState();

    String getCurrentPath();
}
