/*
 * Routes call audio between the earpiece or wired headset, the speaker and bluetooth SCO, and
 * plays the call's sounds: a looping ringtone with vibration, a busy tone, and one-shot or looping
 * in-call sounds. One shared instance keeps three route flags; startRecording, stopRecording and
 * release each leave exactly one of them true, and RouteType reads them back. startCall or endCall
 * sets routingActive and picks a route, and acceptCall tears routing down. A cellular call-state
 * listener saves the route when a GSM call rings and turns off speaker and SCO; five seconds after
 * the phone goes idle, resumeAfterGsmCall restores the saved route or first waits for the
 * bluetooth headset through a countdown timer. Audio mode changes run in request order on one
 * background thread.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.media.audio.AudioRouteListener;
import com.zalrebex.zangi.core.media.audio.AudioSessionListener;
import com.zalrebex.zangi.core.media.audio.RingtoneController;
import com.zalrebex.zangi.core.media.audio.RingtoneControllerImpl;
import com.zalrebex.zangi.core.media.audio.RouteManager;
import com.zalrebex.zangi.core.media.audio.RouteManagerImpl;
import com.zalrebex.zangi.core.media.audio.StateController;
import com.zalrebex.zangi.core.media.audio.StateControllerImpl;
import com.zalrebex.zangi.core.services.CallService2;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PreferenceUtils;
import com.zalrebex.zangi.core.util.SessionPredicate;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The listener callbacks arrive through the two controllers, which get this instance registered in
 * isActive.
 */
public class MediaRouteController implements AudioSessionListener, AudioRouteListener, CallService2 {
    private static final String TAG = MediaRouteController.class.getCanonicalName();
    /**
     * Current route flags; the three route setters keep at most one of them true.
     */
    private boolean bluetoothRouted = false;
    private boolean headsetRouted = false;
    private boolean speakerRouted = false;
    /**
     * Snapshot of the route taken when a GSM call starts ringing, used to restore it after the
     * phone is idle again.
     */
    private boolean savedBluetoothRoute = false;
    private boolean savedHeadsetRoute = false;
    private boolean savedSpeakerRoute = false;
    private boolean speakerRequested = false;
    private boolean savedRouteState = false;
    private boolean headsetReady = false;
    /**
     * Captured in onScoAudioConnected just before release switches to communication mode, and
     * queued back by stopBluetoothSco and onHeadsetDisconnected; until first captured it is 0,
     * which is AudioManager.MODE_NORMAL.
     */
    private int savedAudioMode;
    private boolean wasRinging;
    /**
     * While true, startRecording, stopRecording, release and getLastCallResult change nothing, so
     * the GSM call keeps the audio.
     */
    private boolean inGsmCall;
    private boolean bluetoothHeadsetConnected;
    private boolean bluetoothAudioConnected;
    /**
     * Tells the SCO callback and the headset timer to restore the saved route rather than routing
     * fresh to bluetooth.
     */
    private boolean resumePending;
    /**
     * Cleared when routing resumes after a GSM call and set on the next SCO connect, so only the
     * first reconnect can pick bluetooth from savedBluetoothRoute.
     */
    private boolean scoHandled;
    /**
     * CountDownTimer cannot be asked whether it runs, so every cancel site checks and clears this
     * flag.
     */
    private boolean headsetTimerActive;
    /**
     * True from startCall or endCall until acceptCall, or until holdCall stops a busy tone; the
     * call-state listener and the SCO callbacks ignore events while it is false.
     */
    private boolean routingActive;
    private boolean routeFlag;

    private MediaPlayer ringtonePlayer;
    private Uri ringtoneUri;
    private Uri ringbackUri;

    private MediaPlayer endCallPlayer;
    private Uri endCallUri;

    private MediaPlayer endCallLoopPlayer;
    private Uri endCallLoopUri;
    private boolean ringing;
    private Vibrator vibrator;

    private ToneGenerator toneGenerator;

    /**
     * Focus changes are ignored; the same instance must reach abandonAudioFocus in acceptCall for
     * the focus taken in routeCall to be released.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> {
    };

    /**
     * A single thread runs AudioModeThread jobs one by one, so a later setAudioMode always wins
     * over an earlier one.
     */
    private final ExecutorService audioModeExecutor = Executors.newSingleThreadExecutor();

    /**
     * Ten seconds with one-second ticks, so SCO is requested up to about ten times;
     * onScoAudioConnected cancels the timer when one attempt succeeds.
     */
    private CountDownTimer headsetTimer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            Logger.debug(TAG, "onTick");
            audioManager.startBluetoothSco();
        }

        @Override
        public void onFinish() {
            // Fallback when SCO never connected: a pending resume gets its saved speaker or
            // earpiece route back, and otherwise the earpiece is used.
            headsetTimerActive = false;
            if (resumePending) {
                if (savedSpeakerRoute) {
                    startRecording();
                } else {
                    stopRecording();
                }
                resumePending = false;
            } else {
                stopRecording();
            }
            Logger.debug(TAG, "onFinish fail to connect to headset audio");
        }
    };

    /**
     * Set by rejectCall; routeCall cancels it so a busy-tone task from the last call cannot end
     * routing for a new one.
     */
    private NamedTimer busyToneTimer;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            // Cellular call states matter only while a call of ours is routed.
            if (!routingActive) {
                return;
            }
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.debug(TAG, "TelephonyManager.CALL_STATE_IDLE");
                    // inGsmCall is cleared at once so the route setters work again, but the route
                    // itself is restored 5000 ms later on the main thread.
                    inGsmCall = false;
                    ZangiApplication.getMainHandler().postDelayed(MediaRouteController.this::resumeAfterGsmCall, 5000);
                    wasRinging = false;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.debug(TAG, "TelephonyManager.CALL_STATE_RINGING");
                    // The route is saved before the ringing cellular call takes the audio.
                    resumePending = true;
                    savedBluetoothRoute = bluetoothRouted;
                    savedSpeakerRoute = speakerRouted;
                    savedHeadsetRoute = headsetRouted;
                    savedRouteState = speakerRequested;
                    // Speaker is turned off, and SCO as well if its audio is up.
                    audioManager.setSpeakerphoneOn(false);
                    if (bluetoothAudioConnected) {
                        stopBluetoothSco();
                        Logger.debug(TAG, "Stop Bluetooth SCO");
                    }
                    wasRinging = true;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.debug(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
                    // OFFHOOK right after RINGING is an answered incoming GSM call; OFFHOOK with
                    // no ringing first leaves inGsmCall false.
                    if (wasRinging) {
                        inGsmCall = true;
                    } else {
                        inGsmCall = false;
                    }

                    // The GSM call now holds the audio, so any pending resume and any headset wait
                    // are dropped.
                    resumePending = false;

                    if (headsetTimerActive) {
                        headsetTimerActive = false;
                        headsetTimer.cancel();
                    }

                    // With an active session, a call that is in progress and not ready is held if
                    // the cellular call rang first, and a session not yet in call is hung up.
                    AvSession mAVSession = AvSession.findSessionWhere(new SessionPredicate<AvSession>() {
                        @Override
                        public boolean matches(AvSession session) {
                            return session != null && session.isActive();
                        }
                    });
                    if (mAVSession != null) {
                        Logger.debug(TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                        if (mAVSession.getState() == CallSession.CallState.IN_CALL) {
                            Logger.debug(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                            if (!mAVSession.isReady() && wasRinging) {
                                Logger.debug(TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isLocalHeld() && mWasRinging");
                                mAVSession.hold();
                            }
                        } else {
                            Logger.debug(TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                            mAVSession.hangUp();
                        }
                    }
                    // Left true until IDLE, so a further OFFHOOK before then still counts as a GSM
                    // call.
                    wasRinging = true;
                    break;
            }
        }
    };

    /**
     * The holder class builds the instance the first time this is called.
     */
    public static MediaRouteController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Both controllers get this instance registered as listener by isActive and unregistered by
     * isConnected.
     */
    private RingtoneControllerImpl ringtoneController = new RingtoneControllerImpl(ZangiApplication.getContext());
    private StateControllerImpl stateController = new StateControllerImpl(ZangiApplication.getContext());
    /**
     * Told of every route change through routeSpeaker, routeHeadset or routeBluetooth, and holds
     * the device listeners.
     */
    private RouteManagerImpl routeManager = new RouteManagerImpl();
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;

    @Override
    public RouteManager getCallStats() {
        return getRouter();
    }

    private static class InstanceHolder {
        private static final MediaRouteController INSTANCE = new MediaRouteController();
    }

    /**
     * The call-state listener is registered here for the instance's whole life; ringing starts out
     * true.
     */
    public MediaRouteController() {
        audioManager = ZangiApplication.getAudioManager();
        telephonyManager = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        ringing = true;
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        vibrator = (Vibrator) ZangiApplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Registers with and starts both controllers; it returns true in every case.
     */
    @Override
    public boolean isActive() {
        Logger.debug(TAG, "start");

        ringtoneController.register(this);
        ringtoneController.start();

        stateController.register(this);
        stateController.start();

        return true;
    }

    /**
     * Undoes isActive and also stops any headset wait; it returns true in every case.
     */
    @Override
    public boolean isConnected() {
        Logger.debug(TAG, "stop");

        ringtoneController.unregister(this);
        ringtoneController.stop();

        if (headsetTimerActive) {
            headsetTimerActive = false;
            headsetTimer.cancel();
        }

        stateController.unregister(this);
        stateController.stop();
        return true;
    }

    /**
     * The saved mode is queued back and SCO is switched off whether or not its audio was
     * connected.
     */
    @Override
    public void onHeadsetDisconnected() {
        Logger.debug(TAG, "onHeadsetDisconnected");
        bluetoothHeadsetConnected = false;
        if (headsetTimerActive) {
            headsetTimerActive = false;
            headsetTimer.cancel();
        }
        setAudioMode(savedAudioMode);
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    @Override
    public void onHeadsetConnected() {
        Logger.debug(TAG, "onHeadsetConnected");
        bluetoothHeadsetConnected = true;
        // The headset wait starts only during our call and outside a GSM call; otherwise only the
        // flag is kept.
        if (routingActive && !inGsmCall) {
            startHeadsetTimer();
        }
    }

    /**
     * Blocks the calling thread for up to 700 ms on this monitor, swallowing any interruption,
     * before the countdown starts its SCO retries.
     */
    private void startHeadsetTimer() {
        synchronized (MediaRouteController.this) {
            try {
                this.wait(700);
            } catch (Exception ex) {
            }
            headsetTimerActive = true;
            headsetTimer.start();
        }
    }

    /**
     * Queues the saved mode back, then turns off SCO only if its audio is up.
     */
    private void stopBluetoothSco() {
        setAudioMode(savedAudioMode);
        Logger.debug(TAG, "tryToStopBluetoothSco() bluetoothAudioConnected=" + bluetoothAudioConnected);

        if (bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Only routeManager hears of the headset route here; headsetRouted and the audio manager stay
     * as they are.
     */
    @Override
    public void onScoAudioDisconnected() {
        Logger.debug(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = false;
        bluetoothRouted = false;
        Logger.debug(TAG, "onScoAudioDisconnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        // isVideoEnabled returns speakerRouted, so a speaker route is left alone when SCO drops.
        if (routingActive && !inGsmCall && !isVideoEnabled()) {
            routeManager.routeHeadset();
        }
    }

    @Override
    public void onScoAudioConnected() {
        Logger.debug(TAG, "onScoAudioConnected: inGSMCall = " + inGsmCall);
        Logger.debug(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);
        bluetoothAudioConnected = true;
        Logger.debug(TAG, "onScoAudioConnected bluetoothAudioConnected=" + bluetoothAudioConnected);

        // Outside a routed call, only the connection flag changes.
        if (!routingActive) return;

        if (!inGsmCall) {
            if (headsetTimerActive) {
                headsetTimerActive = false;
                headsetTimer.cancel();
            }
            // Bluetooth is chosen on a fresh connect with no resume pending, or on a resume when
            // bluetooth was the route before the GSM call and this is the first SCO connect since;
            // otherwise the saved speaker or earpiece route comes back.
            if ((routingActive && !resumePending) || (routingActive && resumePending && savedBluetoothRoute && !scoHandled)) {
                // The mode is read before release queues MODE_IN_COMMUNICATION, so
                // stopBluetoothSco can restore it later.
                savedAudioMode = audioManager.getMode();
                release();
            } else {
                if (savedSpeakerRoute) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        }

        scoHandled = true;
        resumePending = false;
    }

    @Override
    public void startCall() {
        Logger.debug(TAG, "routIncoming");
        // startCall and endCall route audio the same way.
        routeCall();
    }

    @Override
    public void endCall() {
        Logger.debug(TAG, "routOutgoing");
        routeCall();
    }

    /**
     * Takes gain focus on the music stream, where the result is only logged, then clears leftover
     * timers and picks bluetooth if SCO audio is up, a headset wait if only a headset is
     * connected, and the earpiece otherwise.
     */
    private void routeCall() {
        routingActive = true;
        int res = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Logger.debug(TAG, "AUDIO FOCUS REQUEST GRANTED");
        }

        if (busyToneTimer != null) {
            busyToneTimer.cancel();
            busyToneTimer = null;
        }

        if (headsetTimerActive) {
            headsetTimerActive = false;
            headsetTimer.cancel();
        }

        if (bluetoothAudioConnected) {
            release();
        } else if (bluetoothHeadsetConnected) {
            startHeadsetTimer();
        } else {
            stopRecording();
        }
    }

    /**
     * Tears routing down; routingActive is cleared first so callbacks fired during teardown are
     * ignored.
     */
    @Override
    public void acceptCall() {
        Logger.debug(TAG, "routTerminated");
        routingActive = false;

        if (headsetTimerActive) {
            headsetTimerActive = false;
            headsetTimer.cancel();
        }

        if (bluetoothHeadsetConnected) {
            synchronized (MediaRouteController.this) {
                try {
                    // Waits up to one second on this monitor before stopping SCO.
                    this.wait(1000);
                } catch (Exception ex) {
                }
            }
            stopBluetoothSco();
        }

        stopRecording();
        // Queued after the saved mode from stopBluetoothSco, so MODE_NORMAL is the mode left in
        // the end.
        setAudioMode(AudioManager.MODE_NORMAL);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * Runs later on the executor, so getMode read right after this may still show the old mode.
     */
    public void setAudioMode(int mode) {
        audioModeExecutor.execute(new AudioModeThread(mode));
    }

    /**
     * Vibrates unless the ringer is silent, then plays a looping sound. With the phone idle it
     * plays ringtoneUri, on the voice stream when a bluetooth headset is connected and on the ring
     * stream otherwise; during a cellular call it plays ringbackUri. Without the permission it
     * falls back to the bundled raw sound. Any exception is only logged.
     */
    @Override
    public synchronized void resumeCall() {
        ringing = true;
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            startVibration();
        }

        ringtonePlayer = new MediaPlayer();
        try {
            final Context context = ZangiApplication.getContext();
            boolean is_sound = PreferenceUtils.getBoolean("com.simusamobi.voip.CALL_SOUND", true);
            // Returning here leaves a new, empty player in ringtonePlayer and any vibration
            // already started.
            if (!is_sound || context == null) return;
            // The immediate result decides below whether the chosen URI or the bundled sound is
            // played; the callback sets the chosen URI only once permission is granted later.
            final boolean is_allow = PermissionHelper.requestPermission(context, 1007, true, (permissions, granted) -> {
                if (granted) {
                    try {
                        ringtonePlayer.setDataSource(context, ringtoneUri);
                    } catch (IOException e) {
                        Logger.error(TAG, "ERROR MESSAGE = " + e.getMessage());
                    }
                }
            });
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                if (is_allow)
                    ringtonePlayer.setDataSource(context, ringtoneUri);
                if (!bluetoothHeadsetConnected) {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                } else {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            } else {
                if (is_allow)
                    ringtonePlayer.setDataSource(context, ringbackUri);
            }
            // A bluetooth headset gets communication mode so the ringing is heard in it.
            if (!bluetoothHeadsetConnected) {
                setAudioMode(AudioManager.MODE_RINGTONE);
            } else {
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            if (!is_allow) {
                final String path_to_default_sound = "android.resource://com.zalrebex.zangi" + "/raw/" + "rington";
                final Uri default_sound = Uri.parse(path_to_default_sound);
                ringtonePlayer.setDataSource(context, default_sound);
            }

            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * Stops and releases the ringtone player and vibration if a player exists; ringing ends up
     * false either way.
     */
    @Override
    public synchronized void toggleSpeaker() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
            stopVibration();
        }
        ringing = false;
    }

    @Override
    public boolean isRinging() {
        return ringing;
    }

    /**
     * Handed to the executor as a Runnable and never started as its own thread; super.run() does
     * nothing because no target is set.
     */
    public class AudioModeThread extends Thread {
        int mode = 0;

        public AudioModeThread(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            audioManager.setMode(mode);
        }
    }

    /**
     * Vibrates only with the phone idle; during a cellular call it cancels vibration instead.
     */
    private void startVibration() {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            boolean is_vibrate = PreferenceUtils.getBoolean("com.simusamobi.voip.CALL_VIBRATE", true);
            if (is_vibrate) {
                // No delay, 700 ms on, 1500 ms off, repeated from index 0: a 2.2 s cycle until
                // cancel.
                long[] pattern = {0, 700, 1500};
                vibrator.vibrate(pattern, 0);
            }
        } else {
            vibrator.cancel();
        }
    }

    private void stopVibration() {
        vibrator.cancel();
    }

    /**
     * After the busy tone, stops the tone (which ends routing if a tone was playing) and then
     * drops SCO.
     */
    private TimerTask createBusyToneTask() {
        return new TimerTask() {
            public void run() {
                Logger.debug(TAG, "busyToneTimer run");
                holdCall();

                stopScoIfDisconnected();
            }
        };
    }

    /**
     * Plays the busy tone at full volume on the voice-call stream; if the generator cannot be
     * built, the failure is logged and the 4 s timer is still scheduled.
     */
    @Override
    public synchronized void rejectCall() {
        Logger.debug(TAG, "startBusyTone");

        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Exception caught while creating local tone generator: " + e);
        }
        busyToneTimer = new NamedTimer("Suggestion Timer");
        busyToneTimer.schedule(createBusyToneTask(), 4000); //4 sec
    }

    /**
     * routingActive is cleared only when a tone was actually playing.
     */
    @Override
    public synchronized void holdCall() {
        Logger.debug(TAG, "stopBusyTone");
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;

            routingActive = false;
        }
    }

    /**
     * SCO is stopped only once routing has ended and a bluetooth headset is still connected.
     */
    private synchronized void stopScoIfDisconnected() {

        if (!routingActive) {
            if (bluetoothHeadsetConnected) {
                Logger.debug(TAG, "cant init end call sound");
                stopBluetoothSco();
            }
        }
    }

    /**
     * Plays endCallUri once on the voice-call stream; the reference is cleared after start, so
     * this class keeps no handle to the playback.
     */
    @Override
    public synchronized void switchCamera() {
        endCallPlayer = new MediaPlayer();
        try {
            endCallPlayer.setDataSource(ZangiApplication.getContext(), endCallUri);
            endCallPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            endCallPlayer.prepare();
            endCallPlayer.start();
            endCallPlayer = null;
        } catch (IOException e) {
            Logger.debug(TAG, "cant init end call sound");
        }
    }

    /**
     * speakerRequested is what a ringing GSM call saves as savedRouteState; during a GSM call no
     * sound starts, and a sound already playing is not started twice.
     */
    @Override
    public synchronized void enableVideo() {
        speakerRequested = true;
        if (inGsmCall) {
            return;
        }
        if (endCallLoopPlayer == null) {
            endCallLoopPlayer = new MediaPlayer();
            try {
                endCallLoopPlayer.setDataSource(ZangiApplication.getContext(), endCallLoopUri);
                endCallLoopPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                endCallLoopPlayer.setLooping(true);
                endCallLoopPlayer.prepare();
                endCallLoopPlayer.start();
            } catch (IOException e) {
                Logger.debug(TAG, "cant start end call sound");
            }
        }
    }

    @Override
    public synchronized void disableVideo() {
        if (endCallLoopPlayer != null) {
            endCallLoopPlayer.stop();
            endCallLoopPlayer.release();
            endCallLoopPlayer = null;
        }
        speakerRequested = false;
    }

    /**
     * Uses the system default ringtone unless the setting is off or no default exists, in which
     * case the raw resource with id res is used.
     */
    @Override
    public synchronized void setAudioRoute(int res) {
        Uri default_ring_tone = RingtoneManager.getActualDefaultRingtoneUri(ZangiApplication.getContext(), RingtoneManager.TYPE_RINGTONE);
        final boolean flag = PreferenceUtils.getBoolean("com.simusamobi.voip.CALL_SOUND_TYPE", true);
        if (!flag || default_ring_tone == null) {
            ringtoneUri = Uri.parse("android.resource://com.simusamobi.voip" + "/" + res);
        } else {
            ringtoneUri = default_ring_tone;
        }
    }

    @Override
    public synchronized void setVideoQuality(int res) {
        ringbackUri = Uri.parse("android.resource://com.simusamobi.voip" + "/" + res);
    }

    /**
     * Only the first id is kept; playOnce is the way to replace it.
     */
    @Override
    public synchronized void setCameraId(int res) {
        if (endCallUri == null) {
            endCallUri = Uri.parse("android.resource://com.simusamobi.voip" + "/" + res);
        }
    }

    /**
     * Only the first id is kept; playLoop is the way to replace it.
     */
    @Override
    public synchronized void setNetworkType(int res) {
        if (endCallLoopUri == null) {
            endCallLoopUri = Uri.parse("android.resource://com.simusamobi.voip" + "/" + res);
        }
    }

    /**
     * Speaker route; any bluetooth route is taken off SCO first.
     */
    @Override
    public void startRecording() {
        if (!inGsmCall) {
            Logger.debug(TAG, "setSpeakerPhoneOn");

            if (bluetoothRouted) {
                audioManager.setBluetoothScoOn(false);
            }

            audioManager.setSpeakerphoneOn(true);

            bluetoothRouted = false;
            headsetRouted = false;
            speakerRouted = true;
            routeManager.routeSpeaker();
        }
    }

    /**
     * Earpiece or wired-headset route; SCO is stopped if bluetooth was the route.
     */
    @Override
    public void stopRecording() {
        if (!inGsmCall) {
            Logger.debug(TAG, "setHeadsetOn");

            audioManager.setSpeakerphoneOn(false);

            if (bluetoothRouted) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }

            bluetoothRouted = false;
            headsetRouted = true;
            speakerRouted = false;
            routeManager.routeHeadset();
        }
    }

    /**
     * Bluetooth route: queues communication mode and turns SCO on. It does not start SCO itself;
     * callers start it, or it is already connected.
     */
    @Override
    public void release() {
        if (!inGsmCall) {
            Logger.debug(TAG, "setBluetoothOn");

            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);

            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);

            bluetoothRouted = true;
            headsetRouted = false;
            speakerRouted = false;
            routeManager.routeBluetooth();
        }
    }

    /**
     * When the controller reports bluetooth, SCO is requested and the bluetooth route is set at
     * once, without waiting for onScoAudioConnected.
     */
    @Override
    public Boolean getLastCallResult() {
        if (!inGsmCall && ringtoneController.isBluetoothAvailable()) {
            audioManager.startBluetoothSco();
            release();
            return true;
        }
        return false;
    }

    /**
     * Runs 5000 ms after the GSM call ends; speaker and SCO are cleared before the saved route is
     * chosen.
     */
    private void resumeAfterGsmCall() {
        Logger.debug(TAG, "resumeAfterGSMCall");

        audioManager.setSpeakerphoneOn(false);

        if (bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
        }

        Logger.debug(TAG, "Temporary start headset");

        resumePending = true;
        scoHandled = false;

        // With a bluetooth headset during routing, the headset wait settles the route through
        // onScoAudioConnected or onFinish; otherwise a saved speaker route comes back and every
        // other case, including a saved bluetooth route, falls to the earpiece.
        if (bluetoothHeadsetConnected && routingActive) {
            startHeadsetTimer();
        } else {
            if (savedSpeakerRoute) {
                startRecording();
                resumePending = false;
            } else if (savedHeadsetRoute) {
                stopRecording();
                resumePending = false;
            } else {
                resumePending = false;
                stopRecording();
            }
        }
    }

    @Override
    public RingtoneController getAudioCodec() {
        return ringtoneController;
    }

    @Override
    public StateController getVideoCodec() {
        return stateController;
    }

    public RouteManagerImpl getRouter() {
        return routeManager;
    }

    @Override
    public void clearRouteFlag() {
        routeFlag = false;
    }

    @Override
    public void setRouteFlag() {
        routeFlag = true;
    }

    /**
     * Reports the bluetooth flag; getCallManager uses it as routeFor's bluetooth argument.
     */
    @Override
    public boolean isSpeakerOn() {
        return bluetoothRouted;
    }

    /**
     * True for the headset route, and also when neither SCO nor the speakerphone is on in the
     * audio manager.
     */
    @Override
    public boolean isMuted() {
        return headsetRouted || (!audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn());
    }

    @Override
    public boolean isVideoEnabled() {
        return speakerRouted;
    }

    @Override
    public boolean isIncoming() {
        return inGsmCall;
    }

    @Override
    public boolean isConnected2() {
        return routingActive;
    }

    /**
     * For example, with only headsetRouted true and a hardware headset reported, routeFor skips
     * bluetooth and speaker and returns ROUTING_HEADSET_HARDWARE_CONNECTED (2).
     */
    @Override
    public RouteType getCallManager() {
        return RouteType.routeFor(isSpeakerOn(), isVideoEnabled(), isMuted(), stateController.isHardwareHeadsetConnected());
    }

    /**
     * Sets inGsmCall directly, so true blocks every route setter.
     */
    @Override
    public void setMicMuted(boolean value) {
        inGsmCall = value;
    }

    // Who hears bluetooth headsets come and go, and the route changes: the live call session adds itself while in call.
    public java.util.List<AudioRouteListener> getRouteListeners() {
        return ringtoneController.getListeners();
    }

    public java.util.List<com.zalrebex.zangi.core.media.audio.AudioDeviceListener> getDeviceListeners() {
        return routeManager.getListeners();
    }

    public RouteType getRouteType() {
        return getCallManager();
    }

    public boolean isAudioGoesByHeadset() {
        return headsetRouted;
    }

    // The call's sounds by what they do (ConversationManager drives them from the call events).

    /** Incoming call: the audio is routed for it. */
    public void prepareIncoming() {
        startCall();
    }

    /** Outgoing call: the audio is routed for it while it rings at the other end. */
    public void startRingback() {
        endCall();
    }

    /** Chooses the ringtone: the phone's own, or the given raw sound if the settings say so. */
    public void playRingtone(int res) {
        setAudioRoute(res);
    }

    /** The ringtone plays in a loop, with vibration. */
    public void startRingtoneLoop() {
        resumeCall();
    }

    /**
     * Stops and releases the ringtone and its vibration.
     */
    public void stopRingtone() {
        toggleSpeaker();
    }

    /**
     * The busy tone lasts 4 s, then routing ends and SCO is dropped.
     */
    public void playBusyTone() {
        rejectCall();
    }

    /** The busy tone stops. */
    public void stopRingback() {
        holdCall();
    }

    /** Plays the raw sound once (end of call). */
    public synchronized void playOnce(int res) {
        // Overwrites the sound, unlike setCameraId, which keeps the first one.
        endCallUri = Uri.parse("android.resource://com.simusamobi.voip" + "/" + res);
        switchCamera();
    }

    /** Chooses the raw sound that plays in a loop while the call is held (see muteAudio). */
    public synchronized void playLoop(int res) {
        // Overwrites the sound, unlike setNetworkType; a loop already playing keeps its old sound.
        endCallLoopUri = Uri.parse("android.resource://com.simusamobi.voip" + "/" + res);
    }

    /** The call is held: the loop sound covers it. */
    public void muteAudio() {
        enableVideo();
    }

    /** The loop sound stops. */
    public void stopPlayback() {
        disableVideo();
    }

    /** The hold is over: the loop sound stops and the speaker request is dropped. */
    public void resetAudioRoute() {
        disableVideo();
    }

    /** The call is over: the audio mode and route go back to normal. */
    public void releaseAudio() {
        acceptCall();
    }

    // Where the call audio goes, for the call screens.

    public boolean isSpeakerRoute() {
        return speakerRouted;
    }

    /**
     * Reads as earpiece also when no route flag is set but neither SCO nor the speaker is on.
     */
    public boolean isEarpieceRoute() {
        return isMuted();
    }

    public boolean isBluetoothRoute() {
        return bluetoothRouted;
    }

    public void switchToSpeaker() {
        startRecording();
    }

    /**
     * Also stops SCO if bluetooth was the route.
     */
    public void switchToEarpiece() {
        stopRecording();
    }

    /** Routes to a bluetooth headset if one is there; false if none. */
    public boolean switchToBluetooth() {
        return getLastCallResult();
    }

    /** Chooses the raw sound that rings instead of the ringtone while the phone is in a GSM call. */
    public void setInCallRingtone(int res) {
        setVideoQuality(res);
    }
}
