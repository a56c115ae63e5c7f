/*
 * Hosts the call screens of a voice and video call and swaps exactly one fragment into the main
 * layout: incoming, outgoing, in-call, video, answering, busy or call-ended. The starting screen
 * comes from a state number stored in the main activity's shared arguments, and later screens come
 * from UI-event broadcasts whose session id matches the id kept in those same arguments. Starting
 * a call either places it at once or first starts a fake call and waits for signalling
 * registration. Several timers and registration results feed connection-status notices to the
 * current fragment, and closeCall cancels every timer, releases the session and finishes the
 * activity. Timer tasks run on timer threads and share the timer fields, the current-fragment
 * pointers and the static fields with the UI thread.
 */
package com.zalrebex.zangi.screens;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.calls.CallHelper;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.PermissionHelper;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.wrapper.StatisticsListener;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.phone.AnsweringFragment;
import com.zalrebex.zangi.screens.phone.BusyFragment;
import com.zalrebex.zangi.screens.phone.CallEndedFragment;
import com.zalrebex.zangi.screens.phone.InCallFragment;
import com.zalrebex.zangi.screens.phone.IncomingCallFragment;
import com.zalrebex.zangi.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.phone.VideoCallFragment;
import com.zalrebex.zangi.screens.phone.callbacks.CallStateListener;
import com.zalrebex.zangi.screens.phone.callbacks.CallUIProcessor;
import com.zalrebex.zangi.screens.phone.callbacks.VideoCallProcessor;
import com.zalrebex.zangi.screens.phone.callbacks.VideoStateListener;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.utils.AlertDialogHelper;
import com.simusamobi.voip.R;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * One live instance is reachable through getInstance. The listener interfaces let the signalling
 * and video layers push statistics, in-call switches and video changes into whichever fragment is
 * current.
 */
public class CallingFragmentActivity extends AppModeNotifierActivity implements StatisticsListener, CallStateListener, VideoStateListener, VideoCallProcessor {

    private static String TAG = CallingFragmentActivity.class.getCanonicalName();

    /**
     * Held weakly so the static holder does not keep a destroyed activity alive. It is set in
     * onCreate and cleared in onDestroy, so getInstance returns null before creation, after
     * destruction or after garbage collection.
     */
    private static WeakReference<CallingFragmentActivity> thisWeak = new WeakReference<>(null);

    /**
     * Registered in onCreate and unregistered in onDestroy, so the ringtone is silenced on
     * screen-off for the whole life of the activity.
     */
    private BroadcastReceiver mScreenOffReceiver;
    /**
     * This receiver and the next two are registered in onResume and unregistered in onPause, so
     * they only deliver while the activity is in the foreground.
     */
    private BroadcastReceiver profileBroadcastReceiver;
    private BroadcastReceiver closeConnectingReciver;
    private BroadcastReceiver connectionStateChanged;

    /**
     * Lives from onCreate to onDestroy and drives most screen changes; it holds only a weak
     * reference back to this activity.
     */
    private UiEventReceiver uiBroadcastReceiver;

    /**
     * Set from outside through setChatFragment; the back key is forwarded to it when present.
     */
    private ConversationFragment conversationView;

    /**
     * Static, so it holds the last UI event received by any instance. closeActivity reads it to
     * decide whether to show the unavailable-call dialog and then resets it.
     */
    private static ZangiUIEventArgs currentUiEvent;

    boolean m_calledLooperAlready = false;

    /**
     * Captured in onCreate before the call screen comes to the front. closeActivity uses it to
     * send the task back when the call ends.
     */
    private boolean mStartedFromBackground;

    /**
     * Points at the fragment that gets every matching UI event after the receiver's switch. Each
     * screen change assigns it together with currentFragment.
     */
    protected CallUIProcessor currentUIProccessor = null;
    protected BaseScreenFragment currentFragment = null;

    /**
     * Non-null only while a video fragment is current; video phrases and poor-connection notices
     * are forwarded only through it.
     */
    protected VideoCallProcessor currentVideoCallProcessor = null;

    /**
     * Filled by createCallIfBundleExist from the intent's session id and may stay null.
     * getCurrentAvSession instead looks the session up again from the shared arguments on each
     * call.
     */
    private AvSession mAVSession;
    /**
     * Stored by the UI receiver before its session-id match check, so it holds the session UI of
     * the last valid event received. terminateSession reads the call id and duration from it.
     */
    private ZangiAVSessionUI mAVSessionUI;

    /**
     * All timeouts are in milliseconds. A placed call that gets no result shows a disconnected
     * notice after 7000 ms and is hung up 5000 ms later, 12000 ms after sendCall in total.
     */
    private static final long REGISTRATION_WAITING_TIMEOUT = 12000;
    public static final long CALL_RESULT_WAITING_TIMEOUT = 7000;
    public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5000;
    /**
     * CONNECTED arms the audio watchdog with the sum of this and the next value, 12000 + 1500 =
     * 13500 ms.
     */
    public static final long AUDIO_WAITING_TIMEOUT = 12000;
    public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500;

    /**
     * Delays in milliseconds before closeCall runs: 100 after TERMWAIT, TERMINATED, NO_AUDIO or a
     * timed-out request with credit; 500 after CLOSE_CALL_RESULT; 25000 after a registration
     * failure.
     */
    public static final int SUICIDE_TIME = 100;
    public static final int SUICIDE_LONG_TIME = 500;
    public static final int SUICIDE_NOT_CONNECTED_TIME = 25000;

    /**
     * Values stored under the call-screen-action key of the shared arguments. prepareNewCallState
     * treats a missing value as STATE_INCOMING.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;
    public static final int STATE_VIDEOCALL = 3;

    /**
     * Each timer is paired with the task field of the same purpose. Both are cancelled and nulled
     * together, so a non-null timer marks an armed watchdog.
     */
    private NamedTimer messageTimer;

    private NamedTimer callResultTimer;
    private NamedTimer callResultMessageTimer;
    private NamedTimer audioTimer;
    private NamedTimer mTimerSuicide;
    private NamedTimer mTimerSuicideNotCon;
    private NamedTimer mRegistrationTimer;

    /**
     * Both handlers are built on the thread that constructs the activity, the main thread, so
     * tasks posted to them run on the UI thread even when processInCall or processVideoCall is
     * called from elsewhere.
     */
    private Handler inCallHandler = new Handler();
    private Handler videoCallHandler = new Handler();

    private TimerTask mTimerTaskSuicide = null;
    private TimerTask mTimerTaskSuicideNotCon = null;
    private TimerTask messageTimeTask = null;
    private TimerTask audioTimerTask = null;
    private TimerTask mRegistrationTimerTask = null;
    private TimerTask callResultTimerTask = null;
    private TimerTask callResultMessageTimerTask = null;

    /**
     * Set through setOpenChat. When true, closeActivity leaves the task in front even if the call
     * started from the background.
     */
    private boolean openChat = false;

    /**
     * Written by terminateSession from the session UI's timestamp, or -1 when no session UI
     * arrived. closeActivity offers the rate screen only at 300000 or more.
     */
    private long callDuration = 0;

    /**
     * Stays -1 until prepareNewCallState runs; onStart and onStop compare it with STATE_INCOMING.
     */
    private int currentState = -1;

    public boolean userIntaracted = false;

    /**
     * When false, closeActivity skips the rate-share check entirely.
     */
    private boolean isRateShareInvite = Constants.optionW;
    
    /**
     * Gates the video branch of prepareNewCallState; with it false, STATE_VIDEOCALL leaves the
     * current fragment unchanged.
     */
    public final boolean isVideoCallEnable = Constants.optionE;

    private void setAVSessionUI(ZangiAVSessionUI sessionUI) {
        mAVSessionUI = sessionUI;
    }

    private ZangiAVSessionUI getAVSessionUI() {
        return mAVSessionUI;
    }

    /**
     * Synchronized with setInstance on the class, so readers on timer or broadcast threads see the
     * latest reference.
     */
    public static synchronized CallingFragmentActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(CallingFragmentActivity instance) {
        thisWeak = new WeakReference<>(instance);
    }

    /**
     * Static flag set true when video processing starts. Both onDestroy and closeActivity reset it
     * to false.
     */
    public static boolean chatScreenButtonsState = false;

    // How many incoming-call screens are started (shown).
    private static int inst = 0;

    /**
     * Per-call statistics are ignored here; only updateBCStatistic stores anything.
     */
    @Override
    public void updateStatistic(int sent, int lost, double quality, double delay, double jitter, int traffSent, int traffRecv) {
    }

    /**
     * Volume keys stop the ringtone and report the key consumed only if a ringtone was playing, so
     * otherwise the normal volume change goes through. Back is always consumed and is forwarded to
     * the chat fragment when one is set, so it never leaves the call screen through this path.
     * Every other key returns false.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent ev) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return stopRingTone();
            case KeyEvent.KEYCODE_VOLUME_UP:
                return stopRingTone();
            case KeyEvent.KEYCODE_BACK:
                if (getChatFragment() != null) {
                    getChatFragment().consumeBackPress(true);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate; it is the launching intent that createCallIfBundleExist uses
        // to start the call.
        Intent intent = getIntent();
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.right_in_call, R.anim.fade_out_short);
        setInstance(this);
        Logger.debug(TAG,"PING-PONG onCreate");
        // Passed as a weak reference so the statistics source does not hold the activity after it
        // is destroyed.
        ZangiWrapper.setStatisticListener(new WeakReference<StatisticsListener>(this));
        // Lets the call screen appear over the lock screen, wake and keep on the display, and
        // ignore touches from the cheek while the phone is held to the ear.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        setContentView(R.layout.base_fragment_activity);

        // On Lollipop and newer the toolbar shadow view is hidden as well, if the layout has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadowView = findViewById(R.id.toolbar_shadow);
            if (shadowView != null) {
                shadowView.setVisibility(View.GONE);
            }
        }

        View toolbar = findViewById(R.id.layout_top);
        toolbar.setVisibility(View.GONE);

        // Must be read here, before this activity comes to the front, or it would report the
        // foreground state the call screen itself causes.
        mStartedFromBackground = getEngine().isInBackground();

        // Call Screen
        prepareNewCallState();

        uiBroadcastReceiver = new UiEventReceiver(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.simusamobi.voip.ACTION_UI_EVENT");

        Logger.debug(TAG,"PING-PONG onCreate registerReceiver");
        // Registered before createCallIfBundleExist starts the call, so events the call produces
        // have a receiver in place.
        registerAppReceiver(uiBroadcastReceiver, intentFilter);

        createCallIfBundleExist(intent);

        // Each receiver is built only once per instance. The screen-off one is registered at the
        // end of onCreate; the other two are registered in onResume.
        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(TAG,"mScreenOffReceiver");
                    if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        stopRingTone();
                    }
                }
            };
        }
        if (closeConnectingReciver == null) {
            closeConnectingReciver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any such broadcast is reported as connected and registered. Because the
                    // connection flag is true, connectionStatusChanged does not ask signalling to
                    // accept the call.
                    connectionStatusChanged(true, true, true);
                }

            };

        }
        if (connectionStateChanged == null) {
            connectionStateChanged = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the result extra counts as connected. Reconnect is
                    // false, so a false result only updates the fragment and never triggers
                    // acceptCall.
                    Boolean state = intent.getBooleanExtra("result", true);
                    connectionStatusChanged(state, true, false);
                }
            };
        }

        // Requests the call permissions with request code 1001; the result callback does nothing.
        PermissionHelper.requestPermissions(this, 1001, true, (grantResults, isGranted) -> {});
        // System screen-off broadcasts are registered directly rather than through
        // registerAppReceiver and stay registered until onDestroy.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // Only builds the profile receiver; onResume registers it, and onResume always runs after
        // onCreate.
        initProfileReceiver();
    }

    /**
     * A new intent is acted on only when it carries a session id that still maps to a known
     * session. In that case the screen is rebuilt from the shared arguments and the call is
     * started, just as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bundle = intent.getExtras();

        if (bundle == null)
            return;

        String sessionId = bundle.getString("com.simusamobi.voip.AV_SESSION_ID");

        if (sessionId == null)
            return;

        AvSession avSession =  AvSession.findSession(sessionId);

        if (avSession == null)
            return;

        prepareNewCallState();

        createCallIfBundleExist(intent);

        Logger.debug(TAG, "PING-PONG onNewIntent");
    }

    /**
     * Builds the screen for the state in the shared arguments and records that state in
     * currentState. Every branch commits with executePendingTransactions, so the new fragment is
     * attached before the caller goes on to feed it events.
     */
    private void prepareNewCallState() {
        int callScreenAction = MainZangiActivity.getArguments().getInt(Constants.callScreenAction, STATE_INCOMING);

        currentState = callScreenAction;

        switch (callScreenAction) {
            case STATE_INCOMING: {
                // An incoming screen already on the back stack or found by its tag is reused, and
                // in that case the current pointers are left as they were. A fresh one is created
                // only when neither exists.
                if (!getSupportFragmentManager().popBackStackImmediate("INCOMING", 0) && getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                    IncomingCallFragment incomingCallFragment = new IncomingCallFragment();
                    currentUIProccessor = incomingCallFragment;
                    currentFragment = incomingCallFragment;
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incomingCallFragment, "INCOMING").commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
            break;
            case STATE_OUTGOING: {
                // The pointers are set before the session check. With no session the activity
                // finishes, and they stay on a fragment that was never attached.
                OutgoingCallScreen outgoingCallScreen = new OutgoingCallScreen();
                currentUIProccessor = outgoingCallScreen;
                currentFragment = outgoingCallScreen;
                AvSession avSession = getCurrentAvSession();
                if (avSession == null) {
                    finish();
                    return;
                }
                outgoingCallScreen.setAvSession(avSession.buildUi());
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingCallScreen).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                // Starts a profile load for the remote party so the outgoing screen can show their
                // details.
                getUserProfileIfnotContact(avSession.getRemotePartyNumber());
                
            }
            break;
            case STATE_INCALL: {
                InCallFragment fragment = (InCallFragment) Fragment.instantiate(this, InCallFragment.class.getName());
                currentUIProccessor = fragment;
                currentFragment = fragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
            }
            break;
            // Skipped entirely when video calls are disabled, leaving whichever fragment was
            // current in place.
            case STATE_VIDEOCALL: {
                if (isVideoCallEnable) {
                    VideoCallFragment fragment = (VideoCallFragment) Fragment.instantiate(this, VideoCallFragment.class.getName());
                    currentUIProccessor = fragment;
                    currentFragment = fragment;
                    currentVideoCallProcessor = fragment;
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
            break;
        }
    }

    /**
     * Runs on the application's shared executor. The number is normalised to a form without a plus
     * using the stored zip code, a null result loads nothing, and the load task's completion
     * callback does nothing here.
     */
    private static void getUserProfileIfnotContact(final String number){
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String phoneNumber = PhoneNumbers.toNumberWithoutPlus(number, PhoneNumbers.getZipCode(), true);
                if (phoneNumber != null) {
                    new com.zalrebex.zangi.core.services.impl.ProfileServiceImpl.ProfileLoadTask(phoneNumber, () -> { }).executeOnExecutor(ZangiApplication.getMainExecutorService());
                }
            }
        });
    }

    /**
     * Does nothing unless the intent names a session that exists and is active. With video enabled
     * on the call service, the real call is placed at once. Otherwise a fake call starts and two
     * timers run: the message timer reports a lost connection after the first check phase, and the
     * registration timer closes the fake call after the second. A REGISTRATION_OK before either
     * fires cancels both and places the real call through sendCall.
     */
    private void createCallIfBundleExist(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null)
            return;

        String sessionId = bundle.getString("com.simusamobi.voip.AV_SESSION_ID");
        if (sessionId != null) {
            mAVSession = AvSession.findSession(sessionId);
            if (mAVSession != null && mAVSession.isActive()){
                if(NotificationEngine.getInstance().getCallService().isVideoEnabled()) {
                    sendCall(0);
                } else {
                    mAVSession.startFakeCall();
                    // When already registered, the disconnected notice is delayed by the first
                    // check phase; when not registered, it is shown at once and signalling is
                    // asked to accept the call.
                    if(getSignalingService().isRegistered()) {
                        messageTimer = new NamedTimer("Message Timer");
                        messageTimeTask = getMessageTimerTask();
                        messageTimer.schedule(messageTimeTask, getSignalingService().getFirstCheckPhaseActualDuration());
                        Logger.debug(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignalingService().getFirstCheckPhaseActualDuration());
                    } else {
                        connectionStatusChanged(false, false, true);
                    }
                    // Armed in both cases, so an unregistered client still gets the fake call
                    // closed once the second check phase ends.
                    mRegistrationTimer = new NamedTimer("Registration timer");
                    mRegistrationTimerTask = getRegistrationTimerTask();
                    mRegistrationTimer.schedule(mRegistrationTimerTask, getSignalingService().getSecondCheckPhaseActualDuration());
                    Logger.debug(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignalingService().getSecondCheckPhaseActualDuration());
                    Logger.debug(TAG,"PING-PONG FakeCallCreated");
                }
            }
        }
    }

    public boolean isStartedFromBackground() {
        return mStartedFromBackground;
    }

    /**
     * Returns whether a ringtone was playing when called. processKeyDown relies on this to decide
     * whether it consumed the volume key.
     */
    private boolean stopRingTone() {
        boolean isPlaying = NotificationEngine.getInstance().getAudioRouteManager().isRinging();
        if (isPlaying) {
            NotificationEngine.getInstance().getAudioRouteManager().stopRingtone();
        }
        return isPlaying;
    }

    /**
     * Tears down what onCreate and the call flow set up: it clears the static instance and chat
     * flag, cancels the suicide, message, registration and call-result timers, unregisters the two
     * receivers registered in onCreate and cancels the call notifications.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        setInstance(null);
        Logger.debug(TAG,"PING-PONG onDestroy");
        chatScreenButtonsState = false;
        // The task is cancelled as well as the timer. Timer.cancel discards scheduled tasks, and
        // purge removes cancelled ones from its queue.
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }
        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }
        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }

        if (mScreenOffReceiver != null) {
            this.unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        // The call-result tasks are assigned together with their timers, so a non-null timer
        // implies a non-null task here.
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null) {
            callResultMessageTimer.cancel();
            callResultMessageTimer.purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }

        unregisterReceiver(uiBroadcastReceiver);

        long time = System.currentTimeMillis();
        Logger.debug(TAG,"!!!!!On destroy time = " + time);

        ((NotificationEngine)NotificationEngine.getInstance()).cancelCallNotifications();
        Logger.debug(TAG,"PING-PONG onDestroy sInstance=null");
        Logger.debug(TAG, "!!!!!Destroy finished = " + (System.currentTimeMillis() - time));
    }

    /**
     * The phrase "true" means video turned on. If the video screen is not visible, a video
     * fragment is posted unless one is already current, and the backend is asked to show the call
     * screen in video state when the app is in the background or no video fragment is current,
     * unless the session is already rendering. Any other phrase, while the video screen is visible
     * and the live session has video off, switches back to the in-call screen. Each phrase then
     * goes to the current video processor, if any.
     */
    @Override
    public void processVideoCall(String phrase) {

        Logger.debug(TAG,"PING-PONG processVideoCall MEDIA_UPDATED");
        // Set for every phrase, including one that switches video off.
        chatScreenButtonsState = true;

        if ("true".equalsIgnoreCase(phrase)) {
            if (!VideoCallFragment.screenVisible) {
                if (!(currentUIProccessor instanceof VideoCallFragment)) {
                    // Posted rather than run here, so the new fragment becomes the video processor
                    // only later. This phrase is forwarded at the end only to a processor that
                    // already existed.
                    videoCallHandler.post(new VideoFragmentTask(this));
                }

                if ((ZangiApplication.isAppInBackground() || !(currentUIProccessor instanceof VideoCallFragment))
                        && (mAVSession == null || !mAVSession.isRendering())) {
                    MainZangiActivity.getArguments().putInt(Constants.callScreenAction, STATE_VIDEOCALL);
                    Logger.debug(TAG,"PING-PONG processVideoCall showCallScreen !!!!!");
                    ((NotificationEngine)NotificationEngine.getInstance()).getBackend().showCallScreen();
                }
            }
        } else {
            if (VideoCallFragment.screenVisible) {
                AvSession session = AvSession.getLiveSession();
                if (session != null && !session.isVideoOn()) {
                    Logger.debug(TAG,"PING-PONG processVideoCall SCREEN IN CALL !!!!!");
                    MainZangiActivity.getArguments().putInt(Constants.callScreenAction, STATE_INCALL);
                    InCallFragment inCallFragment = (InCallFragment) Fragment.instantiate(this, InCallFragment.class.getName());
                    currentUIProccessor = inCallFragment;
                    currentFragment = inCallFragment;
                    // Cleared so the forwarding step below skips this phrase once the in-call
                    // screen replaces the video screen.
                    currentVideoCallProcessor = null;
                    // Leaving video with the speaker on routes audio back to the earpiece and
                    // unmutes the live session's microphone.
                    if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                        ZangiEngine.getInstance().getAudioRouteManager().switchToEarpiece();
                        AvSession avSession = AvSession.getLiveSession();
                        if (avSession != null) {
                            avSession.setMicMuted(false);
                        }
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }

        if (currentVideoCallProcessor != null) {
            currentVideoCallProcessor.processVideoCall(phrase);
        }
    }

    /**
     * Poor-connection notices are dropped unless a video fragment is current.
     */
    @Override
    public void processVideoCallConnection(String poorConnection) {
        if (currentVideoCallProcessor != null) {
            currentVideoCallProcessor.processVideoCallConnection(poorConnection);
        }
    }

    /**
     * Posted to the main-thread handler, so it may be called from any thread. speakerOff decides
     * whether an active speakerphone is switched back to the earpiece.
     */
    @Override
    public void processInCall(boolean speakerOff) {
        inCallHandler.post(new InCallTask(this, speakerOff));
    }

    /**
     * Unlike the outgoing branch of prepareNewCallState, it attaches no session to the screen and
     * starts no profile load.
     */
    public void processOutgoingCall() {
        OutgoingCallScreen outgoingCallScreen = new OutgoingCallScreen();
        currentUIProccessor = outgoingCallScreen;
        currentFragment = outgoingCallScreen;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingCallScreen).commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public ConversationFragment getChatFragment() {
        return conversationView;
    }

    public void setChatFragment(ConversationFragment conversationView) {
        this.conversationView = conversationView;
    }

    /**
     * Only the total count is stored, under BC_COUNT in the configuration service; the daily and
     * lost counts are ignored.
     */
    @Override
    public void updateBCStatistic(int totalBC, int bcToday, int lost_bc) {
        Logger.debug("statisticsBCHandler", "CallingFragmentActivity");
        getConfigurationService().putInt("BC_COUNT", totalBC);
    }

    /**
     * Records the interaction locally and reports the app as active to signalling.
     */
    public void setUserInterated() {
        userIntaracted = true;
        getSignalingService().setAppState(true);
    }

    /**
     * REGISTRATION_OK reports the client connected, cancels the not-connected suicide timer and
     * the fake-call message and registration timers, then places the real call if the session is
     * still in its fake state. Every other listed state, in-progress ones included, arms the 25000
     * ms suicide timer once. Example: a REGISTRATION_NOK at 0 s and a REGISTRATION_INPROGRESS at
     * 10 s leave the first timer running, so closeCall runs at 25 s unless REGISTRATION_OK arrives
     * first.
     */
    public void actionRegistrationEvent(ZangiRegistrationEventArgs args) {

        switch (args.getType()) {

            case REGISTRATION_OK: {
                Logger.info(TAG, " REGISTRATION_OK");
                connectionStatusChanged(true, true, true);

                if (mTimerTaskSuicideNotCon != null) {
                    mTimerTaskSuicideNotCon.cancel();
                    mTimerTaskSuicideNotCon = null;
                }
                if (mTimerSuicideNotCon != null) {
                    mTimerSuicideNotCon.cancel();
                    mTimerSuicideNotCon.purge();
                    mTimerSuicideNotCon = null;
                }

                if (messageTimeTask != null) {
                    messageTimeTask.cancel();
                    messageTimeTask = null;
                }

                if (messageTimer != null) {
                    messageTimer.cancel();
                    messageTimer.purge();
                    messageTimer = null;
                }

                if (mRegistrationTimer != null) {
                    mRegistrationTimer.cancel();
                    mRegistrationTimer.purge();
                    mRegistrationTimer = null;
                }

                if (mRegistrationTimerTask != null) {
                    mRegistrationTimerTask.cancel();
                    mRegistrationTimerTask = null;
                }

                // Only a fake call is upgraded here; a call already placed is not sent a second
                // time.
                if (mAVSession != null && mAVSession.isFakeCallState()) {
                    sendCall(0);
                }

                break;
            }
            case UNREGISTRATION_OK:
            case REGISTRATION_INPROGRESS:
            case UNREGISTRATION_INPROGRESS:
            case UNREGISTRATION_NOK:
            case CONNECTION_NOK:
            case REGISTRATION_NOK: {
                Logger.debug(TAG, " REGISTRATION_NOK");

                // The null check keeps repeated failures from restarting the countdown. Only
                // REGISTRATION_OK, closeCall or onDestroy clear it.
                if (mTimerTaskSuicideNotCon == null) {
                    Logger.debug(TAG, "init mTimerTaskSuicideNotCon");
                    mTimerTaskSuicideNotCon = getTimerTaskSuicide();
                    mTimerSuicideNotCon = new NamedTimer("REGISTRATION_NOK suicide timer");
                    mTimerSuicideNotCon.schedule(mTimerTaskSuicideNotCon, SUICIDE_NOT_CONNECTED_TIME);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * When the connection is lost and a reconnect is requested, signalling is asked to accept the
     * call on the calling thread. The status is then posted to the UI thread, where only the
     * incoming, outgoing and in-call screens handle it and other fragments ignore it.
     */
    private void connectionStatusChanged(final boolean connection, final boolean registration, boolean reconnect) {
        if (!connection && reconnect) {
            getSignalingService().acceptCall();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof IncomingCallFragment){
                     ((IncomingCallFragment)currentFragment).onConnectionStatusChanged(connection, registration);
                } else if (currentFragment instanceof OutgoingCallScreen) {
                     ((OutgoingCallScreen)currentFragment).onConnectionStatusChanged(connection, registration);
                } else if (currentFragment instanceof InCallFragment) {
                    ((InCallFragment)currentFragment).onConnectionStatusChanged(connection, registration);
                }
            }
        });
    }

    /**
     * Needs mAVSession to be non-null. It places the call with the given peer id and arms the 7000
     * ms call-result watchdog that RESULT_CALL and BUSY cancel.
     */
    private void sendCall(int mPeerId) {
        Logger.debug(TAG, "CHECK_PHASE sendCall() = ");
        mAVSession.startCall(mPeerId);
        callResultTimer = new NamedTimer("Call Result Timer");
        callResultTimerTask = getCallResultTimerTask();
        callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

    /**
     * Runs on the timer thread 7000 ms after sendCall. If the session still exists, it reports a
     * lost connection, which also asks signalling to accept the call, and arms the 5000 ms message
     * timer that hangs up with a result.
     */
    private TimerTask getCallResultTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = getCurrentAvSession();
                if(session != null) {
                    connectionStatusChanged(false, false, true);
                    Logger.debug(TAG, "CHECK_PHASE getCallResultTimerTask()");
                    callResultMessageTimer = new NamedTimer("Call Result Message Timer");
                    callResultMessageTimerTask = getCallResultMessageTimerTask();
                    callResultMessageTimer.schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
                }
            }
        };
    }

    /**
     * When run, asks signalling to try a ping, but only while a current session exists and the
     * signalling service is available.
     */
    private TimerTask getPingSenderTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = getCurrentAvSession();
                if(session != null && getSignalingService() != null) {
                    Logger.debug(TAG, "CHECK_PHASE getPingSenderTimerTask");
                    getSignalingService().tryToSendPing();
                }
            }
        };
    }
    /**
     * The last step of the call-result watchdog, about 12000 ms after sendCall: it hangs up the
     * session with a result if the session still exists.
     */
    private TimerTask getCallResultMessageTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = getCurrentAvSession();
                Logger.debug(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
                if(session != null) {
                    session.hangUpResult();
                }
            }
        };
    }

    /**
     * Fires 13500 ms after CONNECTED unless an AUDIO event cancels it first. It hangs up only a
     * session that is still unanswered.
     */
    private TimerTask getAudioTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                AvSession session = getCurrentAvSession();
                if(session != null) {
                    if(!session.isAnswered()){
                        session.hangUpAnswering();
                    }
                }
            }
        };
    }

    /**
     * Each suicide timer ends the whole call through closeCall, running on that timer's own
     * thread.
     */
    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            @Override
            public void run() {
                closeCall();
            }
        };
    }

    /**
     * Fired after the first check phase of a fake call; it shows a lost connection and asks
     * signalling to accept the call.
     */
    private TimerTask getMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "PING-PONG getMessageTimerTask()()");
                connectionStatusChanged(false, false, true);
            }

        };
    }

    /**
     * Fired after the second check phase; closes the fake call if registration never succeeded.
     */
    private TimerTask getRegistrationTimerTask() {
        return  new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "PING-PONG getRegistrationTimerTask()");
                closeFakeCall();
            }
        };
    }

    /**
     * Cancels every watchdog, the audio timer included, so none can fire after the call ends. It
     * unmutes the microphone if the audio route is in incoming mode, then terminates the session
     * before closing the activity. The order matters because terminateSession sets the
     * callDuration that closeActivity reads.
     */
    public void closeCall() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        if (mTimerTaskSuicide != null) {
            mTimerTaskSuicide.cancel();
            mTimerTaskSuicide = null;
        }
        if (mTimerSuicide != null) {
            mTimerSuicide.cancel();
            mTimerSuicide.purge();
            mTimerSuicide = null;
        }
        if (mTimerTaskSuicideNotCon != null) {
            mTimerTaskSuicideNotCon.cancel();
            mTimerTaskSuicideNotCon = null;
        }
        if (mTimerSuicideNotCon != null) {
            mTimerSuicideNotCon.cancel();
            mTimerSuicideNotCon.purge();
            mTimerSuicideNotCon = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
            // The audio task is cancelled after its timer because both are assigned together on
            // CONNECTED.
            audioTimerTask.cancel();
            audioTimerTask = null;
        }

        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null) {
            callResultMessageTimer.cancel();
            callResultMessageTimer.purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }

        if (NotificationEngine.getInstance().getAudioRouteManager().isIncoming()) {
            NotificationEngine.getInstance().getAudioRouteManager().setMicMuted(false);
        }
        terminateSession();

        closeActivity();
    }

    /**
     * Stops only the two fake-call timers and hangs up the session if it is still in the fake
     * state. It does not finish the activity, so the screen stays until a later event ends it.
     */
    public void closeFakeCall() {
        Logger.debug(TAG, "PING-PONG closeFakeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }

        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }

        // Each getCurrentAvSession call looks the session up again from the shared arguments.
        if (getCurrentAvSession() != null && getCurrentAvSession().isFakeCallState()) {
            getCurrentAvSession().hangUpFake();
        }
    }

    /**
     * Disables calls, clears the stored call-out flag and the static screen flags, then finishes.
     * A call that started from the background sends the task back first, unless a chat is being
     * opened.
     */
    protected void closeActivity() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallHelper.setCallsEnabled(false);
        NotificationEngine.getInstance().getPreferences().putBoolean("CALL_OUT_ACTION", false);
        chatScreenButtonsState = false;
        VideoCallFragment.screenVisible = false;

        if (isStartedFromBackground() && !openChat) {
            moveTaskToBack(true);
        }

        finish();
        Logger.debug(TAG,"!!!!!Activity finish");
        // After an UNAVAILABLE event, the unavailable-call dialog is posted to the main looper and
        // shown on whichever of three screens is on top of the running task, if that screen's
        // instance still exists. The event is then cleared so the dialog is not shown again.
        if (currentUiEvent != null && currentUiEvent.getEventType() == UiEventType.UNAVAILABLE) {
            String currentActivity = ((android.app.ActivityManager.RunningTaskInfo) ZangiMainApplication.getActivityManager().getRunningTasks(1).get(0)).topActivity.getClassName();
            Handler handler = new Handler(Looper.getMainLooper());
            if (currentActivity.equals("com.zalrebex.zangi.screens.HomeActivity")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (HomeActivity.getInstance() != null) {
                            AlertDialogHelper.showMessageById(HomeActivity.getInstance(), com.simusamobi.voip.R.string.unvalable_call, true);
                        }
                    }
                });
            } else if (currentActivity.equals("com.zalrebex.zangi.screens.phone.ScreenDialerActivity")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ScreenDialerActivity.sInstance != null && ScreenDialerActivity.sInstance.get() != null) {
                            AlertDialogHelper.showMessageById(ScreenDialerActivity.sInstance.get(), com.simusamobi.voip.R.string.unvalable_call, true);
                        }
                    }
                });
            } else if (currentActivity.equals("com.zalrebex.zangi.screens.ContactInfoActivity")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ContactInfoActivity.InstanceHolder.getInstance() != null && ContactInfoActivity.InstanceHolder.getInstance().get() != null) {
                            AlertDialogHelper.showMessageById(ContactInfoActivity.InstanceHolder.getInstance().get(), com.simusamobi.voip.R.string.unvalable_call, true);
                        }
                    }
                });
            }
            currentUiEvent = null;
        }

        Logger.debug(TAG, "closeActivity() Call_Duration = " + callDuration);
        String state = "0";
        long lastTime = 0;
        // Example: with callDuration 300000 or more, a stored state of "1" and a last-shown time
        // more than 24 * 3600 * 1000 = 86,400,000 ms ago, the rate-share screen starts. A duration
        // of -1, from a missing session UI, never qualifies, and the parse calls throw if either
        // stored string is not a number.
        if (isRateShareInvite && callDuration >= 300000) {
            state = NotificationEngine.getInstance().getSettings().getString(Constants.rateShareInviteScreenStateKey, "0");
            lastTime = Long.parseLong(NotificationEngine.getInstance().getSettings().getString(Constants.rateShareInviteLastTimeKey
                    , "0"));
            if (Integer.valueOf(state) >= 0 && Integer.valueOf(state) <= 2 && (System.currentTimeMillis() - lastTime) >= 24 * 3600 * 1000) {
                Intent intent = new Intent(CallingFragmentActivity.this, RateShareInviteActivity.class);
                startActivity(intent);
                Logger.debug(TAG, "startActivity()  RateShareInviteActivity");
            }
        }
    }

    /**
     * Takes the duration and call id from the last session UI, or sets the duration to -1 and
     * stops when there is none. A session already gone from the registry is left alone. Otherwise
     * the call is closed unless the headset flag is set, closed again if the session is still
     * fake, and then released.
     */
    protected void terminateSession() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        ZangiAVSessionUI sessionUI = getAVSessionUI();

        if (sessionUI == null) {
            callDuration = -1;
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
            return;
        }

        String sessionId =  sessionUI.getCallId();
        callDuration = sessionUI.getTimestamp();
        Logger.debug(TAG,  "Call_Duration = " + callDuration);
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        AvSession session = AvSession.findSession(sessionId);
        if (session == null) {
            Logger.debug(TAG, "Session is already closed");
            return;
        }
        if (!session.isHeadsetFlag()) {
            Logger.debug(TAG,"!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
            session.closeCall();
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
        }
        if (session.isFakeCallState()) {
            session.closeCall();
        }

        AvSession.closeAndRelease(session);
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
    }

    /**
     * Looks up the current session, finds it again by its own id and hangs up its fake call. The
     * second lookup is assumed to succeed once the first one has.
     */
    protected void terminateFakeSession() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        AvSession avSession = getCurrentAvSession();

        if (avSession == null) {
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session Is Null");
            return;
        }

        String sessionId =  avSession.getSessionId();
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);
        AvSession session = AvSession.findSession(sessionId);
        session.hangUpFake();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each registration here is paired with an unregistration in onPause.
        registerAppReceiver(profileBroadcastReceiver, new IntentFilter("com.simusamobi.voip.PROFILE_PICTURE_INTENT"));
        registerAppReceiver(closeConnectingReciver, new IntentFilter("close connecting"));
        registerAppReceiver(connectionStateChanged, new IntentFilter("connection_state_changed"));
    }

    /**
     * On API 33 and newer, RECEIVER_NOT_EXPORTED makes the receiver take only broadcasts sent from
     * inside this app. Older versions use the two-argument form, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Reacts only when the broadcast names the current session's remote number. It then refreshes
     * the caller details on the incoming, outgoing or in-call screen, whichever is current.
     */
    private void initProfileReceiver() {
        profileBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.simusamobi.voip.PROFILE_PICTURE_USER_NUMBER");
                AvSession session = getCurrentAvSession();
                if(session != null && number != null && number.equals(session.getRemotePartyNumber())){
                    if (currentFragment instanceof IncomingCallFragment){
                        ((IncomingCallFragment)currentFragment).showCallInfo("");
                    } else if (currentFragment instanceof OutgoingCallScreen) {
                         ((OutgoingCallScreen)currentFragment).refreshCallScreen();
                    } else if (currentFragment instanceof InCallFragment) {
                        ((InCallFragment)currentFragment).updateCallerInfo();
                    }
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(profileBroadcastReceiver);
        unregisterReceiver(closeConnectingReciver);
        unregisterReceiver(connectionStateChanged);
    }


    /**
     * Returns null when the shared arguments hold no session id or the session is no longer known.
     * The value is never cached.
     */
    protected AvSession getCurrentAvSession() {
        Bundle arguments = MainZangiActivity.getArguments();
        String sessionId = arguments.getString("com.simusamobi.voip.AV_SESSION_ID");

        if (sessionId != null) {
            return AvSession.findSession(sessionId);
        }
        return null;
    }

    /**
     * Static and weakly linked, so the registered receiver does not keep the activity alive;
     * events arriving after the activity is collected are dropped.
     */
    private static class UiEventReceiver extends  BroadcastReceiver {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public UiEventReceiver(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Drops broadcasts with the wrong action, no event args, no session id, no session UI, or
         * a session id different from the one in the shared arguments. The rest are mapped to a
         * screen change or a timer change. Afterwards the event is always forwarded to the current
         * UI processor, which may be the fragment the switch has just installed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive");
            CallingFragmentActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            final String action = intent.getAction();

            if (!"com.simusamobi.voip.ACTION_UI_EVENT".equals(action)) {
                return;
            }

            final ZangiUIEventArgs eventArgs = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_EVENT_ARGS);
            // Stored before the null check, so a broadcast without args resets the static event to
            // null.
            currentUiEvent = eventArgs;
            Logger.error(TAG, "event args");

            if (eventArgs == null) {
                Logger.error(TAG, "Invalid event args");
                return;
            }

            final String sessionId = eventArgs.getSessionId();

            if (sessionId == null) {
                Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
                return;
            }

            final ZangiAVSessionUI sessionUI = eventArgs.getAvSessionUI();

            if (sessionUI == null) {
                Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive sessionUI is null");
                return;
            }

            // Done before the session-id comparison, so terminateSession later uses the session UI
            // of this event even when the event is then ignored.
            activity.setAVSessionUI(sessionUI);

            Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);

            String currentSessionId = MainZangiActivity.getArguments().getString("com.simusamobi.voip.AV_SESSION_ID");

            Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive currentSessionId=" + currentSessionId);

            if (currentSessionId == null || !currentSessionId.equals(sessionId)) {
                Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive NOT EQUALS");
                return;
            }

            Logger.debug(TAG, "EventType = " + eventArgs.getEventType());

            switch (eventArgs.getEventType()) {
                case INCOMING:
                    Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive INCOMING");
                    boolean isIncomingCallOnStack = false;

                    // popBackStackImmediate throws IllegalStateException once the activity's state
                    // is saved. It is caught so the fallback below can still add a fresh incoming
                    // screen.
                    try {
                        isIncomingCallOnStack = activity.getSupportFragmentManager().popBackStackImmediate("INCOMING", 0);
                    } catch (IllegalStateException e) {
                        Logger.error(TAG, e.getMessage());
                    }

                    if (!isIncomingCallOnStack && activity.getSupportFragmentManager().findFragmentByTag("INCOMING") == null) {
                        IncomingCallFragment incomingFragment = new IncomingCallFragment();
                        activity.currentUIProccessor = incomingFragment;
                        activity.currentFragment = incomingFragment;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, incomingFragment, "INCOMING").commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                    }
                    // Calls are disabled while an incoming call is shown, and a profile load
                    // starts for the caller's username.
                    CallHelper.setCallsEnabled(false);
                    getUserProfileIfnotContact(sessionUI.getUsername());
                break;
                case MEDIA_UPDATED:
                    // Video events are handled only when this option is set.
                    if (Constants.optionE) {
                        Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
                        final String phrase = eventArgs.getPhrase();
                        Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + phrase);
                        activity.processVideoCall(phrase);
                    }
                    break;
                case POOR_CONNECTION:
                    if (Constants.optionE) {
                        final String phrase = eventArgs.getPhrase();
                        activity.processVideoCallConnection(phrase);
                        Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + phrase);
                    }
                    break;
                case CLOSE_ANSWERING_OUTGOING: {
                    AnsweringFragment answeringFragment = new AnsweringFragment();
                    answeringFragment.setSession(sessionUI);
                    activity.currentUIProccessor = answeringFragment;
                    activity.currentFragment = answeringFragment;
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answeringFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();

                    break;
                }
                // Arriving audio cancels the 13500 ms watchdog that CONNECTED armed, so an
                // unanswered session is not hung up.
                case AUDIO:
                    if (activity.audioTimer != null) {
                        activity.audioTimer.cancel();
                        activity.audioTimer.purge();
                        activity.audioTimer = null;
                        activity.audioTimerTask.cancel();
                        activity.audioTimerTask = null;
                    }
                    break;
                case CLOSE_ANSWERING_INCOMING: {
                    Logger.debug(TAG, "!!!!!Terminated call");
                    AnsweringFragment answeringFragment = new AnsweringFragment();
                    answeringFragment.setSession(sessionUI);
                    activity.currentUIProccessor = answeringFragment;
                    activity.currentFragment = answeringFragment;
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answeringFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                    break;
                }
                // Closes the call after 500 ms, giving the result screen a short time on display.
                case CLOSE_CALL_RESULT: {

                    Logger.debug(TAG, "!!!!!Terminated call");

                    activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                    activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                    activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_LONG_TIME);

                    break;
                }
                // A call result stops both call-result watchdogs, reports the client connected and
                // registered, and resets the session's own suicide timer.
                case RESULT_CALL:
                    Logger.debug(TAG,"RESULT_CALL");
                    if (activity.callResultTimer != null) {
                        activity.callResultTimer.cancel();
                        activity.callResultTimer.purge();
                        activity.callResultTimer = null;
                        activity.callResultTimerTask.cancel();
                        activity.callResultTimerTask = null;
                    }
                    if (activity.callResultMessageTimer != null) {
                        activity.callResultMessageTimer.cancel();
                        activity.callResultMessageTimer.purge();
                        activity.callResultMessageTimer = null;
                        activity.callResultMessageTimerTask.cancel();
                        activity.callResultMessageTimerTask = null;
                    }
                    activity.connectionStatusChanged(true, true, true);
                    if (activity.mAVSession != null) {
                        activity.mAVSession.resetSuicideTimer();
                    }
                    break;
                case NO_AUDIO: {
                    Logger.debug(TAG, "!!!!!Terminated call");

                    activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                    activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                    activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                    break;
                }
                case CONNECTED:
                    // Only calls that are not internal get the audio watchdog. Every connected
                    // call then switches to the in-call screen without forcing the speaker off.
                    if (!sessionUI.isInternal()) {
                        activity.audioTimer = new NamedTimer("Audio Timer");
                        activity.audioTimerTask = activity.getAudioTimerTask();
                        activity.audioTimer.schedule(activity.audioTimerTask, AUDIO_WAITING_TIMEOUT + AUDIO_WAITING_MESSAGE_TIMEOUT);
                    }
                    activity.processInCall(false);
                break;
                case BUSY: {
                    Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive BUSY sessionId=" + sessionId);
                    BusyFragment answeringFragment = new BusyFragment();
                    answeringFragment.setSession(sessionUI);
                    activity.currentUIProccessor = answeringFragment;
                    activity.currentFragment = answeringFragment;
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, answeringFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();

                    // The call-result watchdogs are stopped so a busy call is not also hung up
                    // with a result later.
                    if (activity.callResultTimer != null) {
                        activity.callResultTimer.cancel();
                        activity.callResultTimer.purge();
                        activity.callResultTimer = null;
                        activity.callResultTimerTask.cancel();
                        activity.callResultTimerTask = null;
                    }
                    if (activity.callResultMessageTimer != null) {
                        activity.callResultMessageTimer.cancel();
                        activity.callResultMessageTimer.purge();
                        activity.callResultMessageTimer = null;
                        activity.callResultMessageTimerTask.cancel();
                        activity.callResultMessageTimerTask = null;
                    }
                    break;
                }
                case FAILED:
                    // Only a blocked callee gets the busy screen. Any other failure keeps the
                    // current fragment, which still receives the event below.
                    if (sessionUI.isBlocked()) {
                        BusyFragment busyFragment = new BusyFragment();
                        busyFragment.setSession(sessionUI);
                        activity.currentUIProccessor = busyFragment;
                        activity.currentFragment = busyFragment;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, busyFragment).commitAllowingStateLoss();
                        activity.getSupportFragmentManager().executePendingTransactions();
                    }
                    break;
                case NOT_FOUND: {
                    CallEndedFragment endedFragment = new CallEndedFragment();
                    Logger.debug(TAG,"PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                    endedFragment.setSessionUI(sessionUI);
                    // Unlike the shared ended-screen case below, this screen is told the event was
                    // NOT_FOUND.
                    endedFragment.setEventType(UiEventType.NOT_FOUND);
                    activity.currentUIProccessor = endedFragment;
                    activity.currentFragment = endedFragment;
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, endedFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();

                    break;
                }
                case INCOMPLETEADDRESS: {
                    BusyFragment busyFragment = new BusyFragment();
                    busyFragment.setSession(sessionUI);
                    activity.currentUIProccessor = busyFragment;
                    activity.currentFragment = busyFragment;
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, busyFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                    break;
                }
                case REQUEST_TIME_OUT: {
                    // A timed-out request with credit changes no screen and closes after 100 ms.
                    if (sessionUI.isHasCredit()) {
                        activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                        activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                        activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                        break;
                    }
                    // without credit the call-ended screen below is shown
                }
                // These cases share a call-ended screen with no event type. An UNAVAILABLE event
                // also leaves currentUiEvent set, so closeActivity later shows the unavailable
                // dialog.
                case OTHER:
                case UNAVAILABLE:
                case  SERVER_FAILURE:{
                    CallEndedFragment endedFragment = new CallEndedFragment();
                    endedFragment.setSessionUI(sessionUI);
                    activity.currentUIProccessor = endedFragment;
                    activity.currentFragment = endedFragment;
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, endedFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();

                    break;
                }
                case TERMWAIT: {
                    Logger.debug(TAG, "!!!!!Terminated call");
                    activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                    activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                    activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                    break;
                }
                case TERMINATED: {
                    Logger.debug(TAG, "!!!!!Terminated call");
                    activity.mTimerTaskSuicide = activity.getTimerTaskSuicide();
                    activity.mTimerSuicide = new NamedTimer("outgoing call suicide timer");
                    activity.mTimerSuicide.schedule(activity.mTimerTaskSuicide, SUICIDE_TIME);
                    break;
                }
                default:
                    break;
            }

            // Runs for every matching event, including ones that changed no screen, such as AUDIO
            // or FAILED for a callee that is not blocked.
            if (activity.currentUIProccessor != null) {
                Logger.error(TAG, "currentInviteProcessor processInviteEvent(args) called");
                activity.currentUIProccessor.processInviteEvent(eventArgs);
            }
        }
    }

    @Override
    public void setOpenChat(boolean openChat){
        this.openChat = openChat;
    }

    /**
     * Counts started incoming screens in the static counter. The check uses currentState at the
     * moment of the call.
     */
    @Override
    protected void onStart() {
        if (currentState == STATE_INCOMING) {
            inst++;
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Mirrors onStart, decrementing only when currentState is still the incoming state.
        if (currentState == STATE_INCOMING) {
            inst--;
        }
        super.onStop();
    }

    /**
     * Runs on the main-thread handler and installs a new video fragment as the current UI,
     * fragment and video processor. Exceptions from the transaction are logged instead of thrown.
     */
    private static final class VideoFragmentTask implements Runnable {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public VideoFragmentTask(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = activityRef.get();

                if (activity == null) {
                    return;
                }
                VideoCallFragment fragment = new VideoCallFragment();
                activity.currentUIProccessor = fragment;
                activity.currentFragment = fragment;
                activity.currentVideoCallProcessor = fragment;
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, fragment).commitAllowingStateLoss();
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Decides between video and audio after a call connects. A stored video request switches the
     * shared arguments to the video state with local video on and goes through
     * processVideoCall("true"). Otherwise it installs the in-call screen with local video off.
     */
    private static final class InCallTask implements Runnable {

        private final WeakReference<CallingFragmentActivity> activityRef;
        private boolean speakerOff;

        public InCallTask(CallingFragmentActivity activity, boolean speakerOff) {
            this.activityRef = new WeakReference<>(activity);
            this.speakerOff = speakerOff;
        }

        @Override
        public void run() {
            try {
                CallingFragmentActivity activity = activityRef.get();

                if (activity == null) {
                    return;
                }
                // Mode 0 is private mode; the preference file name and the key both come from the
                // constants.
                SharedPreferences sh = activity.getSharedPreferences(Constants.callVideoAction, 0);
                if (sh.getBoolean(Constants.callVideoExtra, false)) {
                    MainZangiActivity.getArguments().putBoolean(Constants.turnOnLocalVideoAction, true);
                    MainZangiActivity.getArguments().putInt(Constants.callScreenAction, STATE_VIDEOCALL);
                    activity.processVideoCall("true");
                    chatScreenButtonsState = true;
                } else {
                    MainZangiActivity.getArguments().putInt(Constants.callScreenAction, STATE_INCALL);
                    MainZangiActivity.getArguments().putBoolean(Constants.turnOnLocalVideoAction, false);
                    InCallFragment inCallFragment = new InCallFragment();
                    activity.currentUIProccessor = inCallFragment;
                    activity.currentFragment = inCallFragment;
                    // The earpiece switch and unmute happen only when the caller asked for
                    // speakerOff and the speakerphone is actually on.
                    if (speakerOff && ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                        ZangiEngine.getInstance().getAudioRouteManager().switchToEarpiece();
                        AvSession avSession = AvSession.getLiveSession();
                        if (avSession != null) {
                            avSession.setMicMuted(false);
                        }
                    }
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, inCallFragment).commitAllowingStateLoss();
                    activity.getSupportFragmentManager().executePendingTransactions();
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            }
        }
    }
}
