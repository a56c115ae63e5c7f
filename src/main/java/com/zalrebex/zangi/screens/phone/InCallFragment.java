/*
 * Drives the in-call screen for an audio call. It builds the call controls, binds the UI to an
 * AvSession, and keeps a timer thread updating the call status text once per second. onCreateView
 * inflates one of two layouts depending on videoEnabled, wires the buttons, then calls
 * bindSession. bindSession picks the session, fills in the caller name and avatar, and either
 * starts the call timer or schedules a 1.5 s answering wait. processUiEvent then reacts to engine
 * events: it cancels the timers on termination or failure, and starts the call timer when audio
 * arrives or the call connects. Audio-route, headset and Bluetooth callbacks keep the speaker
 * button's icon and label in step with the route.
 */
package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteListener;
import com.zalrebex.zangi.core.media.audio.AudioSessionListener;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.SessionPredicate;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.StatisticsListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.ProximityBaseScreen;
import com.zalrebex.zangi.screens.ConversationManager;
import com.zalrebex.zangi.screens.phone.callbacks.CallScreenHost;
import com.zalrebex.zangi.screens.phone.listeners.CallScreenListener;
import com.zalrebex.zangi.utils.ViewUtils;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Listens to audio session, route and device changes and to call statistics through the interfaces
 * it implements; the call's session and hold flag live in static fields rather than in the
 * instance.
 */
public class InCallFragment extends ProximityBaseScreen implements AudioSessionListener, AudioRouteListener, AudioDeviceListener, StatisticsListener, CallScreenListener {
    private final static String TAG = InCallFragment.class.getCanonicalName();

    /**
     * Status text view that shows the connecting, answering, mm:ss duration, hold, end or failure
     * text; bindSession looks it up before checking for a session, so it is set even when no
     * session is found.
     */
    private CallTimer callTimer;
    private ImageView avatarView;
    private ImageView background;
    private View bgLayerView;
    private TextView displayName;
    private TextView displayNumber;
    private RelativeLayout optionsLayout;
    private ImageView hangupButton;
    private ImageView cameraButton;
    private ImageView messageButton;
    private TextView videoText;
    private ImageView muteButton;
    private ImageView holdButton;
    /**
     * speakerOn and headsetOn are seeded in onAttach, updated by the route and device callbacks,
     * and read when picking the speaker-button icon.
     */
    private boolean speakerOn;
    private boolean headsetOn;
    private ImageView speakerButton;
    private TextView speakerText;
    private String remoteNumber;
    private ZangiContact contact;
    private long callStartTime;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss");
    private Drawable defaultAvatar;
    private TextView bcText;
    /**
     * timerInCall runs the one-second call tick and audioWaitingTimer the single 1500 ms answering
     * wait; each is created anew when its task is scheduled, since a cancelled java.util.Timer
     * cannot schedule again.
     */
    private NamedTimer pendingTimer, timerInCall, audioWaitingTimer;
    /**
     * Public and static, so the hold state written by setHoldState is readable without an
     * instance.
     */
    public static boolean onHold;
    private boolean openedHome;
    /**
     * Records whether disableControls ran last, so the call tick only toggles the controls when
     * the wanted state differs.
     */
    private boolean controlsDisabled = false;
    /**
     * Shared by all instances; each bindSession call replaces it, and it stays null until a
     * session is found.
     */
    public static AvSession callSession;
    /**
     * Stays non-null after its one-shot run; only the cancel paths reset it to null, and the AUDIO
     * case depends on that.
     */
    private TimerTask audioWaitingTask = null;

    /**
     * Alpha for controls shown as unavailable; 1.0f restores them.
     */
    private float dimAlpha = 0.25f;

    /**
     * Non-null while the one-second tick is scheduled; startCallTimer checks it so a second tick
     * task is not created.
     */
    private TimerTask callTimerTask = null;
    /**
     * Created with the fragment and cancelled in onDestroy.
     */
    final private NamedTimer blankPacketTimer;

    private AudioManager audioManager;
    View rootView;

    /**
     * The constructor runs before attach, so videoEnabled is fixed from Constants.videoCallEnabled
     * before onCreateView chooses the layout.
     */
    public InCallFragment() {
        this.setPendingNumber(TAG);
        this.setCurrentScreen(BaseScreenFragment.ScreenType.IN_CALL);
        videoEnabled = Constants.videoCallEnabled;
        blankPacketTimer = new NamedTimer("Timer Blank Packet");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "!!!!!onCreateView");

        // Only the video layout has the camera button and its label, so cameraButton and videoText
        // stay null otherwise, and every later use of them is guarded by videoEnabled.
        if (videoEnabled) {
            rootView = inflater.inflate(R.layout.screen_in_call, container, false);
            cameraButton = rootView.findViewById(R.id.video_phone_camera);
            videoText = rootView.findViewById(R.id.video_phone_text);
            cameraButton.setOnClickListener(cameraListener);
            cameraButton.setAlpha(1.0f);
            videoText.setAlpha(1.0f);
        } else {
            rootView = inflater.inflate(R.layout.screen_in_call_when_video_disable, container, false);
        }
        View lowBandwidthInfo = rootView.findViewById(R.id.low_bandwidth_info);

        boolean lowBandwidthWifi = getContactManager().getBoolean(Constants.lowBandwidthModeWifiUri, false);
        boolean lowBandwidthCellular = getContactManager().getBoolean(Constants.lowBandwidthModeCellularUri, false);

        // The low-bandwidth banner uses the saved preferences and the network service's type
        // number. It shows for type 1 with the Wi-Fi preference, for type 0 with the cellular
        // preference, and for type 9 regardless of either.
        int networkType = ZangiEngine.getInstance().getNetworkService().getNetworkType();

        if ((lowBandwidthWifi && networkType == 1)) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        } else if ((lowBandwidthCellular && networkType == 0) || (networkType == 9)) {
            lowBandwidthInfo.setVisibility(View.VISIBLE);
        } else {
            lowBandwidthInfo.setVisibility(View.GONE);
        }

        Logger.d(TAG, "stopRingBackTone from in call screen");

        optionsLayout = rootView.findViewById(R.id.layout_options);
        background = rootView.findViewById(R.id.calling_screen_bg);
        // Keeps the display on for as long as the options layout is shown.
        optionsLayout.setKeepScreenOn(true);
        hangupButton = rootView.findViewById(R.id.view_call_trying_imageButton_hang);
        displayName = rootView.findViewById(R.id.incall_display_name);
        displayNumber = rootView.findViewById(R.id.incall_display_number);
        messageButton = rootView.findViewById(R.id.video_phone_message);
        bcText = rootView.findViewById(R.id.in_call_screen_bc);
        bcText.setVisibility(View.GONE);

        ViewUtils.applyTextStyle(displayName);

        avatarView = rootView.findViewById(R.id.view_call_trying_imageView_avatar);
        defaultAvatar = getResources().getDrawable(R.drawable.default_contact_avatar);
        ImageView keypad = rootView.findViewById(R.id.video_phone_keypad);
        muteButton = rootView.findViewById(R.id.video_phone_mute);
        holdButton = rootView.findViewById(R.id.video_phone_hold);
        speakerButton = rootView.findViewById(R.id.video_phone_speaker);
        speakerText = rootView.findViewById(R.id.video_phone_speaker_text);
        keypad.setAlpha(1.0f);
        holdButton.setAlpha(1.0f);
        speakerButton.setAlpha(1.0f);
        muteButton.setAlpha(1.0f);
        messageButton.setAlpha(1.0f);

        if (callSession != null && callSession.isAudioEnabled()) {
            callSession.setMuted(true);
            muteButton.setImageResource(R.drawable.mic_select);
        }

        // Restores the selected hold icon when the view is rebuilt during a held call.
        if (callSession != null && callSession.isOnHold()) {
            holdButton.setImageResource(R.drawable.hold_select);
        }

        // The route checks run in the order Bluetooth, earpiece, speaker, then headset, and a
        // later match overwrites an earlier one; so a plugged headset's icon wins over any route.
        if (getZangiApp().getAudioRouteManager().isBluetoothRoute()) {
            speakerButton.setImageResource(R.drawable.bluetooth_select);
            speakerText.setText(getString(R.string.calling_label_bluetooth));
        }

        if (getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
            if (headsetOn) {
                speakerButton.setImageResource(R.drawable.headset_select);
                speakerText.setText(getString(R.string.calling_label_headset));
            } else if (speakerOn){
              speakerButton.setImageResource(R.drawable.speaker);
              speakerText.setText(getString(R.string.calling_label_speaker));
            } else {
                speakerButton.setImageResource(R.drawable.speaker);
                speakerText.setText(getString(R.string.calling_label_speaker));
            }
        }

        if (getZangiApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }

        if (headsetOn){
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        hangupButton.setOnClickListener(hangupListener);
        // The keypad sheet gets the same hangupListener, so hanging up from the keypad goes
        // through the same timer cleanup.
        keypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeypadBottomSheet dialogFragment = new KeypadBottomSheet();
                dialogFragment.setHangupListener(hangupListener);
                dialogFragment.show(getActivity().getSupportFragmentManager(), " Keypad BottomSheet ");
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute(muteButton);
            }
        });
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleHold();
            }
        });
        // Each tap moves the audio route one step. Earpiece goes to speaker and Bluetooth goes to
        // earpiece. Speaker goes to Bluetooth when switchToBluetooth reports a device, otherwise
        // back to earpiece. With a Bluetooth device the cycle is earpiece, speaker, Bluetooth,
        // earpiece; without one it is earpiece, speaker, earpiece. The mic is unmuted on every
        // step except the speaker-to-earpiece fallback.
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AvSession session = getCurrentCallSession();
                if (getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
                    if (session != null) {
                        session.setMicMuted(false);
                    }
                    getZangiApp().getAudioRouteManager().switchToSpeaker();
                    speakerButton.setImageResource(R.drawable.speaker_select);
                    speakerText.setText(getString(R.string.calling_label_speaker));
                    // The proximity lock is turned on when leaving the earpiece, and turned off
                    // only on the speaker-to-earpiece fallback without a wired headset.
                    setProximityLock(true);
                } else if (getZangiApp().getAudioRouteManager().isBluetoothRoute()) {
                    if (session != null) {
                        session.setMicMuted(false);
                    }
                    getZangiApp().getAudioRouteManager().switchToEarpiece();
                    if (headsetOn){
                        speakerButton.setImageResource(R.drawable.headset_select);
                        speakerText.setText(getString(R.string.calling_label_headset));
                    } else {
                        speakerButton.setImageResource(R.drawable.speaker);
                        speakerText.setText(getString(R.string.calling_label_speaker));
                    }
                } else if (getZangiApp().getAudioRouteManager().isSpeakerRoute()) {
                    boolean hasBluetoothDevice = getZangiApp().getAudioRouteManager().switchToBluetooth();
                    if (hasBluetoothDevice) {
                        if (session != null) {
                            session.setMicMuted(false);
                        }
                        speakerButton.setImageResource(R.drawable.bluetooth_select);
                        speakerText.setText(getString(R.string.calling_label_bluetooth));
                    } else {
                        getZangiApp().getAudioRouteManager().switchToEarpiece();
                        if (headsetOn){
                            speakerButton.setImageResource(R.drawable.headset_select);
                            speakerText.setText(getString(R.string.calling_label_headset));
                        } else {
                            speakerButton.setImageResource(R.drawable.speaker);
                            speakerText.setText(getString(R.string.calling_label_speaker));
                            setProximityLock(false);
                        }
                    }
                }
            }
        });

        // Setting openedHome before leaving lets onDetach tell HomeActivity to show its
        // return-to-call view.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openedHome = true;
                ConversationManager.INSTANCE.closeAllScreens();
                Intent intent = new Intent(getContext(), HomeActivity.class);
                startActivity(intent);
            }
        });

        // Registered through a WeakReference, so the wrapper's registration alone does not keep
        // this fragment reachable.
        ZangiWrapper.setStatisticListener(new WeakReference<StatisticsListener>(this));

        // A null call id makes bindSession pick the first active session; the views above must
        // already be found because bindSession writes to them.
        bindSession(null, rootView);
        // Shows the last bc count saved by updateBCStatistic, or 6 when none has been saved yet.
        bcText.setText(String.format("bc: %d", getPreferences().getInt("BC_COUNT", 6)));
        return rootView;
    }

    /**
     * Flags the activity arguments to turn on local video, then hands off to the host. The
     * activity must implement CallScreenHost, or the cast throws ClassCastException.
     */
    private void startVideoCall() {
        getActivityArguments().putBoolean(Constants.turnOnLocalVideoAction, true);
        getActivityArguments().putInt(Constants.callScreenAction, 3);
        Logger.d(TAG, "ScreenInCall videoCall Button clicked");
        ((CallScreenHost) getActivity()).processVideoCall("true");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * The button is disabled first, so repeated taps cannot call hangUpCall again; onResume
     * enables it again. Both timers are stopped and their tasks nulled before the end text is
     * shown and hangUpCall runs. Nulling callTimerTask also lets startCallTimer schedule a tick
     * again later.
     */
    private View.OnClickListener hangupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hangupButton.setEnabled(false);

            if (callTimerTask != null) {
                timerInCall.cancel();
                timerInCall.purge();
                callTimerTask.cancel();
                callTimerTask = null;
            }
            if (audioWaitingTask != null) {
                audioWaitingTask.cancel();
                audioWaitingTask = null;
                audioWaitingTimer.cancel();
                audioWaitingTimer.purge();
            }

            if (callTimer != null){
                if(getContext() != null) {
                    callTimer.setCallText(getContext().getString((R.string.call_end)));
                }
            }
            hangUpCall();
        }
    };

    /**
     * Called from onCreateView with null and from the CONNECTED event with the event's id. A null
     * id selects the first active session, otherwise the session with that id. When nothing
     * matches, it returns after only finding callTimer.
     */
    private void bindSession(final String callId, View view) {

        if (callId == null)
            callSession = AvSession.findSessionWhere(new SessionPredicate<AvSession>() {
                @Override
                public boolean test(AvSession s) {
                    return s != null && s.isActive();
                }
            });
        else
            callSession = AvSession.findSession(callId);

        Logger.d(TAG, "!!!!!handleSipEventInCall avSession =" + callSession);
        callTimer = view.findViewById(R.id.view_call_trying_textView_info);

        if (callSession == null) {
            return;
        }

        remoteNumber = callSession.getRemoteId();
        contact = getContactImporter().getContactByNumber(remoteNumber);
        displayNumber.setText(remoteNumber);
        // The name text defaults to the remote id formatted without a plus sign, using the local
        // zip code. For a video call from an unknown number it becomes the alternative id when
        // that is non-empty, otherwise the session's display info.
        String cc = PhoneNumbers.getZipCode();
        String remoteId = callSession.getRemoteId();
        String rPhoneNumber = PhoneNumbers.toNumberWithoutPlus(remoteId, cc, true);

        // stays true only when the name comes from the video call's alternative id
        boolean isImage = false;

        if (contact == null) {
            if (callSession.isVideoCall()) {
                String remote1 = callSession.getAltId();
                if (remote1.length() != 0) {
                    rPhoneNumber = callSession.getAltId();
                    isImage = true;
                } else {
                    rPhoneNumber = callSession.getDisplayInfo();
                }
            } else {
                displayNumber.setVisibility(View.GONE);
            }
        }

        bgLayerView = view.findViewById(R.id.bg_layer_view);
        // loadContactAvatar returns whether an avatar was found; together with isImage, that
        // decides whether the number line stays visible.
        boolean avatarFounded = loadContactAvatar(contact, avatarView, background, bgLayerView, displayName, rPhoneNumber, 0, false);
        // Text fitting is posted so it runs after layout has measured the name view; the isAdded
        // check skips it if the fragment was removed before the post ran.
        displayName.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                fitTextSize(displayName, displayName.getTextSize());
            }
        });
        if (avatarFounded && !isImage) {
            displayNumber.setVisibility(View.GONE);
        } else {
            displayNumber.setVisibility(View.VISIBLE);
        }
        // An unanswered session gets one task after 1500 ms, which shows the answering text if the
        // session is still unanswered. The AUDIO event later cancels that task and starts the call
        // timer.
        if (!callSession.isAnswered()) {
            audioWaitingTimer = new NamedTimer("Audio Waiting Timer");
            audioWaitingTask = createAnsweringTask();
            audioWaitingTimer.schedule(audioWaitingTask, 1500);
        } else {
            startCallTimer();
        }
    }

    /**
     * Schedules the status tick at once and then every 1000 ms, but only when no tick task exists
     * and the session is connected. Every other case, including a tick that is already running,
     * just shows the connecting text, which a running tick replaces on its next run.
     */
    private void startCallTimer() {
        if (callTimerTask == null && callSession.isConnected()) {
            timerInCall = new NamedTimer("Timer In Call");
            callTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread. getString needs an attached fragment, so the tick
                    // returns early when the activity is gone or the fragment is not added, and
                    // every view change is posted to the UI thread.
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (!isAdded()) {
                        return;
                    }

                    String str = "";

                    if (callSession != null) {

                        // On own hold, the text is is_on_anoter_call_hold when the session also
                        // reports isHeld, else call_on_hold. While the route manager reports an
                        // incoming call, all controls are dimmed; otherwise only the camera is
                        // dimmed and the rest are enabled again.
                        if (callSession.isOnHold()) {
                            if (callSession.isHeld()) {
                                str = getString(R.string.is_on_anoter_call_hold);
                            } else {
                                str = getString(R.string.call_on_hold);
                            }
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (getZangiApp().getAudioRouteManager().isIncoming()) {
                                        if (!controlsDisabled) {
                                            disableControls();
                                        }
                                    } else {
                                        if (videoEnabled) {
                                            cameraButton.setEnabled(false);
                                            cameraButton.setAlpha(dimAlpha);
                                            videoText.setAlpha(dimAlpha);
                                        }
                                        if (controlsDisabled) {
                                            enableControls();
                                        }
                                    }
                                }
                            });

                        } else {
                            // Held by the other side but not on own hold: only the camera is
                            // dimmed, and the other controls keep their state.
                            if (callSession.isHeld()) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if (videoEnabled) {
                                            cameraButton.setEnabled(false);
                                            cameraButton.setAlpha(dimAlpha);
                                            videoText.setAlpha(dimAlpha);
                                        }
                                    }
                                });
                                str = getString(R.string.is_on_anoter_call_hold);
                            } else {
                                // Active call: the controls are restored, the hold UI is cleared
                                // and the text becomes the elapsed time. When callTimer is null,
                                // str stays empty.
                                if (callTimer != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            if (videoEnabled) {
                                                cameraButton.setEnabled(true);
                                                cameraButton.setAlpha(1.0f);
                                                videoText.setAlpha(1.0f);
                                            }

                                            if (controlsDisabled) {
                                                enableControls();
                                            }
                                            setHoldState(false);
                                        }
                                    });
                                    // The duration is SystemClock.elapsedRealtime() minus the
                                    // session start time, in ms. For example, 125000 ms gives 2
                                    // minutes and 125 - 120 = 5 seconds, shown as 02:05. %02d only
                                    // pads, so 100 minutes shows as 100:00.
                                    callStartTime = SystemClock.elapsedRealtime() - callSession.getStartTime();

                                    str = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(callStartTime),
                                            TimeUnit.MILLISECONDS.toSeconds(callStartTime)
                                                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(callStartTime)));
                                }
                            }
                        }
                        // Copied into a final local so the lambda can capture it; the write runs
                        // on the UI thread and is skipped if the fragment was removed in the
                        // meantime.
                        final String finalStr = str;
                        activity.runOnUiThread(() -> {
                            if (!isAdded()) {
                                return;
                            }
                            if (callTimer != null) {
                                callTimer.setCallText(finalStr);
                            }
                        });

                    }
                }
            };
            timerInCall.schedule(callTimerTask, 0, 1000);
        } else {
            if (getContext() != null) {
                callTimer.setCallText(getContext().getString((R.string.connecting)));
            }
        }
    }

    /**
     * Dims and disables speaker, mute, hold and, in the video layout, the camera; keypad, message
     * and hangup stay usable. Setting controlsDisabled stops the tick from repeating this every
     * second.
     */
    private void disableControls() {
        if (videoEnabled) {
            cameraButton.setEnabled(false);
            cameraButton.setAlpha(dimAlpha);
            videoText.setAlpha(dimAlpha);
        }
        speakerButton.setEnabled(false);
        muteButton.setEnabled(false);
        holdButton.setEnabled(false);

        speakerButton.setAlpha(dimAlpha);
        muteButton.setAlpha(dimAlpha);
        holdButton.setAlpha(dimAlpha);
        controlsDisabled = true;
    }

    /**
     * Counterpart of disableControls: it restores full alpha on the same controls and clears
     * controlsDisabled.
     */
    private void enableControls() {
        if (videoEnabled) {
            cameraButton.setEnabled(true);
            cameraButton.setAlpha(1.0f);
            videoText.setAlpha(1.0f);
        }
        speakerButton.setEnabled(true);
        muteButton.setEnabled(true);
        holdButton.setEnabled(true);

        speakerButton.setAlpha(1.0f);
        muteButton.setAlpha(1.0f);
        holdButton.setAlpha(1.0f);
        controlsDisabled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Resets the hold icon when the session is not on hold, and routes volume keys to the
     * voice-call stream while this screen is shown. It also enables hangup again after the hangup
     * listener disabled it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "!!!!!onResume" + callSession);
        if (callSession != null && !callSession.isOnHold()) {
            holdButton.setImageResource(R.drawable.hold);
        }
        getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        hangupButton.setEnabled(true);
    }

    /**
     * Cancels the call tick's timer and the blank packet timer when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        Logger.d(TAG, "ScreenInCall onDestroy()");

        super.onDestroy();

        if (timerInCall != null) {
            timerInCall.cancel();
            Logger.d(TAG, "ScreenInCall mTimerInCall.cancel()");
        }

        cancelBlankTimer();
    }

    private void cancelBlankTimer() {
        blankPacketTimer.cancel();
    }

    /**
     * Needs a non-null callSession. It resumes when on hold and holds otherwise, updating the
     * button through setHoldState without waiting for an event.
     */
    private void toggleHold() {
        if (callSession.isOnHold()) {
            callSession.resume();
            setHoldState(false);
        } else {
            callSession.hold();
            setHoldState(true);
        }
    }

    /**
     * Holding disables the mute button, and the static onHold mirrors the value; each active-call
     * tick calls this with false.
     */
    private void setHoldState(boolean value) {
        if (value) {
            holdButton.setImageResource(R.drawable.hold_select);
            muteButton.setEnabled(false);
            onHold = true;
        } else {
            holdButton.setImageResource(R.drawable.hold);
            muteButton.setEnabled(true);
            onHold = false;
        }
    }

    /**
     * Needs a non-null callSession; the new mute value and the icon are both chosen from
     * isAudioEnabled, read before the change.
     */
    private void toggleMute(android.widget.ImageView image) {
        if (callSession.isAudioEnabled()) {
            callSession.setAudioMuted(false);
            image.setImageResource(R.drawable.mic);
        } else {
            callSession.setAudioMuted(true);
            image.setImageResource(R.drawable.mic_select);
        }
    }

    /**
     * Set once in the constructor. It chooses the layout and guards every access to the camera
     * views, which exist only in the video layout.
     */
    private boolean videoEnabled;


    /**
     * The termination, no-audio and close-answering cases all cancel both timers and null their
     * tasks before showing an end or failure text, which leaves startCallTimer free to schedule
     * again.
     */
    @Override
    public void processUiEvent(ZangiUIEventArgs uiEventArgs) {
        switch (uiEventArgs.getEventType()) {
            // TERMWAIT falls through to TERMINATED, so both disable the camera, stop the timers
            // and show call_end.
            case TERMWAIT:
            case TERMINATED: {
                if(videoEnabled) {
                    cameraButton.setEnabled(false);
                }
                Logger.d(TAG, "!!!!!ScreenInCall Terminated callid=" + uiEventArgs.getCallId());

                if (callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }

                if (callTimer != null) {
                    if(getContext() != null) {
                        callTimer.setCallText(getContext().getString((R.string.call_end)));
                    }
                }
                break;
            }
            // Rebinds to the connected call by its id; bindSession then starts the call timer if
            // the session is answered, or schedules the answering wait again.
            case CONNECTED: {
                String callId = uiEventArgs.getCallId();
                bindSession(callId, rootView);
                break;
            }
            case NO_AUDIO:
                Logger.d(TAG, "PING-PONG processUIEvent NO_AUDIO");
                if (callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (getContext() != null) {
                    callTimer.setCallText(getContext().getString(R.string.call_failed));
                }
                break;
            // Acts only while the answering wait exists. Because audioWaitingTask stays set after
            // its one-shot run, audio arriving after 1500 ms still switches to the call timer. An
            // AUDIO event after any cancel path is ignored.
            case AUDIO:
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                    startCallTimer();
                }
                break;
            case CLOSE_ANSWERING_INCOMING:
                Logger.d(TAG, "PING-PONG processUIEvent CLOSE_ANSWERING_INCOMING");
                if (callTimerTask != null) {
                    timerInCall.cancel();
                    timerInCall.purge();
                    callTimerTask.cancel();
                    callTimerTask = null;
                }
                if (audioWaitingTask != null) {
                    audioWaitingTask.cancel();
                    audioWaitingTask = null;
                    audioWaitingTimer.cancel();
                    audioWaitingTimer.purge();
                }
                if (callTimer != null) {
                    callTimer.setCallText(getString(R.string.call_failed));
                }
                break;
            // Brings the call screen back to the front when a remote resume arrives while the app
            // is in the background.
            case REMOTE_RESUME:
                if (ZangiApplication.isAppInBackground()) {
                    getNavigator().showCallScreen();
                }
                break;
            // With no session the call is closed. Otherwise, a session that is still rendering
            // video is handed back to the host activity as a video call.
            case LOCAL_RESUME_OK:
                if (callSession == null) {
                    closeCall();
                    break;
                }

                if (callSession.isOnHold()) {
                    holdButton.setImageResource(R.drawable.hold_select);
                    onHold = false;
                    muteButton.setEnabled(true);
                    speakerButton.setEnabled(true);
                }
                if (callSession.isRendering() && getActivity() != null) {
                        ((CallScreenHost)getActivity()).processVideoCall("true");
                }
                break;
            default:
                break;
        }
    }

    /**
     * requestPermission, with request code 1009, can start the video call in two ways: directly
     * when it returns true, or from its callback when granted arrives true. A denial does nothing.
     */
    private View.OnClickListener cameraListener = v -> {
        if (PermissionHelper.requestPermission(getActivity(), 1009, true, (permissions, granted) -> {
            if(granted){
                startVideoCall();
            }
        })) {
            startVideoCall();
        }
    };

    /**
     * The task checks the session and activity again when it fires, since the call may have been
     * answered or the fragment detached during the 1500 ms wait; the view update runs on the UI
     * thread.
     */
    private TimerTask createAnsweringTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (callSession != null && !callSession.isAnswered() && getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        if (callTimer != null) {
                            if (getContext() != null) {
                                callTimer.setCallText(getContext().getString(R.string.answering));
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Maps a button tag to the digit string sent to the session; for example, tag "10" sends *,
     * "11" sends # and "7" sends 7.
     */
    private View.OnClickListener keypadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (callSession != null) {
                int key = StringUtils.parseInt(v.getTag().toString(), -1);
                String keystr = (key == 10 ? "*" : (key == 11 ? "#" : Integer.toString(key)));
                callSession.sendDigit(keystr);
            }
        }
    };

    /**
     * Clears speakerOn. The icon still shows as selected if the route manager reports the speaker
     * route, and the label is the speaker label either way.
     */
    @Override
    public void onSpeakerOff() {
        speakerOn = false;
        if (getZangiApp().getAudioRouteManager().isSpeakerRoute()) {
            speakerButton.setImageResource(R.drawable.speaker_select);
            speakerText.setText(getString(R.string.calling_label_speaker));
        } else {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    @Override
    public void onSpeakerOn() {
        speakerOn = true;
    }

    /**
     * Clears headsetOn and, only on the earpiece route, swaps the headset icon back to the plain
     * speaker icon.
     */
    @Override
    public void onHeadsetUnplugged() {
        headsetOn = false;
        if (getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
            speakerButton.setImageResource(R.drawable.speaker);
            speakerText.setText(getString(R.string.calling_label_speaker));
        }
    }

    /**
     * Sets headsetOn and, only on the earpiece route, shows the headset icon and label; on other
     * routes the flag is read at the next icon choice.
     */
    @Override
    public void onHeadsetPlugged() {
        headsetOn = true;
        if (getZangiApp().getAudioRouteManager().isEarpieceRoute()) {
            speakerButton.setImageResource(R.drawable.headset_select);
            speakerText.setText(getString(R.string.calling_label_headset));
        }
    }

    /**
     * Shows the Bluetooth icon and label whatever the route manager currently reports.
     */
    @Override
    public void onBluetoothConnected() {
        speakerButton.setImageResource(R.drawable.bluetooth_select);
        speakerText.setText(getString(R.string.calling_label_bluetooth));
    }

    /**
     * Registers with the route manager's device listeners and both codecs, and seeds speakerOn and
     * headsetOn. onAttach runs before onCreateView, so those flags are already set when the
     * speaker icon is chosen; onDetach undoes each registration.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getZangiApp().getAudioRouteManager().getDeviceListeners().add(this);
        getZangiApp().getAudioRouteManager().getVideoCodec().register(this);
        getZangiApp().getAudioRouteManager().getAudioCodec().register(this);
        speakerOn = getZangiApp().getAudioRouteManager().isSpeakerRoute();
        headsetOn = getZangiApp().getAudioRouteManager().getVideoCodec().isHardwareHeadsetConnected();
    }

    /**
     * If the message button sent the user home, HomeActivity is told to show its return-to-call
     * view. Then the three registrations from onAttach are removed, so callbacks stop reaching the
     * detached fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (openedHome) {
            openedHome = false;
            if (HomeActivity.getInstance() != null) {
                HomeActivity.getInstance().returnToCallSetVisibility();
            }
        }
        getZangiApp().getAudioRouteManager().getDeviceListeners().remove(this);
        getZangiApp().getAudioRouteManager().getVideoCodec().unregister(this);
        getZangiApp().getAudioRouteManager().getAudioCodec().unregister(this);
        Logger.d(TAG, "!!!!!Detach");
    }

    /**
     * Traffic statistics are ignored; only the bc statistics reach the screen.
     */
    @Override
    public void updateStatistic(int receivedBytes, int sendBytes, double receivedBytes2, double sendBytes2, double lastMessureTime, int receivedBytes3, int at_connect) {

    }

    /**
     * The text update goes through runOnUiThread, so any calling thread works. The times are
     * divided by 1000 with integer division; for example, 4500 becomes 4. The count is saved as
     * BC_COUNT even without an activity, and onCreateView shows it the next time the screen opens.
     */
    @Override
    public void updateBCStatistic(final int bcCount, final int lastMeasurementTime, final int bcTime) {
        Logger.d("statisticsBCHandler", "ScreenInCall");
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    bcText.setText(String.format("bc: %d, %d, %d", bcCount, lastMeasurementTime / 1000, bcTime / 1000));
                }
            });
        }
        getPreferences().putInt("BC_COUNT", bcCount);
    }

    /**
     * These session and contact callbacks have no effect on this screen.
     */
    @Override
    public void onCreateContactRequested() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onSessionIdle() {

    }

    @Override
    public void onSessionClosed() {

    }

    /**
     * Passes connectivity changes to the status text view, which stays null until bindSession has
     * run.
     */
    public void onConnectionStatusChanged(boolean isOffline, Boolean internetFail) {
        if (callTimer != null) {
            callTimer.connectionStatusChanged(isOffline, internetFail);
        }
    }

    /**
     * Refreshes the name and avatar from getCurrentCallSession rather than the static callSession,
     * using the same number rules as bindSession. The local displayNumber holds text and hides the
     * TextView field of the same name, whose visibility is not changed here.
     */
    public void updateCallerInfo() {
        AvSession avSession = getCurrentCallSession();
        if (avSession == null) {
            return;
        }
        String remoteId = avSession.getRemoteId();
        ZangiContact contact = getContactImporter().getContactByNumber(remoteId);
        String cc = PhoneNumbers.getZipCode();
        String formated_number = PhoneNumbers.toNumberWithoutPlus(avSession.getRemoteId(), cc, true);
        String displayNumber = formated_number;

        if (contact == null) {
            if (avSession.isVideoCall()) {
                String remote1 = avSession.getAltId();
                if (remote1.length() != 0) {
                    displayNumber = avSession.getAltId();
                } else {
                    displayNumber = avSession.getDisplayInfo();
                }
            }
        }
        loadContactAvatar(contact, avatarView, background, bgLayerView, displayName, displayNumber, 0, false);
    }
}
