/*
 * Keeps one signalling connection to a server alive and turns the server's events into
 * call-session updates, recent-call entries and listener callbacks. A lazily built singleton owns
 * a NativeSignalConnection. Its start method, isActive, launches an EventTimeoutThread that
 * connects and reconnects over a rotating set of ports with timed waits and backoff. It also
 * launches an AlarmThread that checks how old the last received packet is and asks the timeout
 * thread to reconnect. ZangiWrapper calls RtmpEventHandler, which writes the connection state both
 * threads poll, wakes them, and dispatches registration and invite events. The stop method,
 * isConnected, stops both threads and joins the timeout thread; the start and stop flags are
 * guarded by AvSession.sessionLock.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.events.AppEventType;
import com.zalrebex.zangi.core.events.CallEventType;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.services.CallService;
import com.zalrebex.zangi.core.services.DatabaseService;
import com.zalrebex.zangi.core.services.RecentService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession.CallState;
import com.zalrebex.zangi.core.signal.NativeSignalConnection;
import com.zalrebex.zangi.core.signal.SignalConnection;
import com.zalrebex.zangi.core.signal.SignalConnection.ConnectionState;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.core.util.PreferenceKeys;
import com.zalrebex.zangi.core.util.SessionPredicate;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.RtmpEventListener;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.WrapperCall;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several CallService methods are implemented with bodies that differ from their names, so read
 * each override by its code. isActive starts the threads, isConnected stops them, isMuted reports
 * whether the signalling connection is up, and isSpeakerOn reports whether the network is online.
 * A maintainer changing callers should check the body rather than the interface name.
 */
public class RegistrationService extends BaseService implements CallService {
    private static final String logTag = "w";
    /**
     * Delay between failed connection attempts, starting at 3000 ms. While the app is in
     * background it doubles after each failure, but only while it is below 720000 ms, so it runs
     * 3000, 6000, … 384000, 768000 and then stays. It is volatile because the timeout thread grows
     * it while other threads call resetReconnectInterval.
     */
    private static volatile long reconnectIntervalMs = 3 * 1000;

    /**
     * The single listener for registration and invite events. Each dispatch method skips the call
     * when this is null, so events raised before a listener is set are lost.
     */
    private ZangiEventListener callback;
    /**
     * Created in isActive and set to null in isConnected. It is read by the event handler,
     * wakeFromPush and tryToSendPing, and each of these checks for null except the event handler.
     */
    AlarmThread alarmThread;
    /**
     * Created together with alarmThread in isActive, joined and cleared in isConnected. All
     * connect attempts run on this thread.
     */
    EventTimeoutThread eventTimeoutThread;
    /**
     * Main-looper handler that turns message 1 into a REGISTRATION_INPROGRESS event and any other
     * message into CONNECTION_NOK. This lets the worker thread raise UI-facing events without
     * calling the listener from its own thread.
     */
    private Handler handler;
    /**
     * Ports tried in turn by nextPort. The constructor fills it with two entries, and portCount
     * must equal its size or get(portIndex) would go out of range.
     */
    final ArrayList<Integer> ports = new ArrayList<Integer>();
    final int portCount = 2;
    /**
     * Monitor the AlarmThread waits on while paused. It also serialises pause, resume,
     * background-mode changes and writes of socketEnabledInBackground.
     */
    private final Object alarmMonitor = new Object();
    /**
     * The only signalling connection. Its connection state is the shared flag: the event handler
     * writes it on native events, the timeout thread resets it before each try, and both threads
     * poll it to decide whether to reconnect.
     */
    private final NativeSignalConnection regSession;
    /**
     * Shared lock taken around the terminate-and-dispatch steps of several call-ending events.
     * These events are already under AvSession.sessionLock, so this lock only matters against
     * other code that takes it.
     */
    static Object eventLock = new Object();
    /**
     * started, starting and stopping are tested and set under AvSession.sessionLock in isActive
     * and isConnected so that two callers cannot both start or both stop. The event handler drops
     * every event unless started is true and stopping is false.
     */
    protected boolean started = false;
    protected boolean starting = false;
    protected boolean stopping = false;
    /**
     * Set from the server's flag on registration success. When false, both threads go idle while
     * the app is in background and no AvSession exists, and the timeout values switch to the
     * shorter table in EventTimeoutThread.
     */
    private boolean socketEnabledInBackground = true;
    /**
     * Start of a 7-second window read by isVideoEnabled and getFirstCheckPhaseActualDuration. It
     * is reset on start, on a foreground reconnect after a successful registration, and by
     * setVideoEnabled(false) while disconnected.
     */
    private long lastCheckTimeMillis = System.currentTimeMillis();
    /**
     * Last value passed to setBackgroundMode. reapplyBackgroundMode resends it to the native
     * layer, and startRtmpAttempt reads it to decide whether to reset the check window.
     */
    private boolean backgroundMode = true;
    /**
     * Index into ports of the port used last; nextPort advances it before use.
     */
    private int portIndex = 0;
    /**
     * Whether the last attempt reached CONNECTED. When true, nextPort goes back to the first port
     * instead of advancing. wakeFromPush also sets it so that a push-triggered reconnect starts
     * from the first port.
     */
    private boolean lastPortWasSuccessful = false;
    /**
     * When true, nextPort returns port 80 for every attempt, ignoring the rotation. It is
     * recomputed from stored settings each time TCP connects but registration does not follow.
     */
    private boolean audioBlockCountry = false;
    /**
     * Time the last TCPCONNECTED event arrived, written on the native callback thread.
     * computeWaitTime compares it with the start of the current attempt.
     */
    private long tcpConnectedTimeMillis = 0;
    // Country codes for which the connection falls back to port 80
    static List<String> audioBlockCountryCodes = new ArrayList<String>();



    static {
        // Entries are compared with the stored value by exact string equality in
        // isAudioBlockCountry, so "212" matches only "212" and never "2120" or "+212".
        audioBlockCountryCodes.add("20");
        audioBlockCountryCodes.add("92");
        audioBlockCountryCodes.add("93");
        audioBlockCountryCodes.add("94");
        audioBlockCountryCodes.add("212");
        audioBlockCountryCodes.add("222");
        audioBlockCountryCodes.add("223");
        audioBlockCountryCodes.add("225");
        audioBlockCountryCodes.add("226");
        audioBlockCountryCodes.add("227");
        audioBlockCountryCodes.add("228");
        audioBlockCountryCodes.add("229");
        audioBlockCountryCodes.add("234");
        audioBlockCountryCodes.add("236");
        audioBlockCountryCodes.add("241");
        audioBlockCountryCodes.add("966");
        audioBlockCountryCodes.add("971");
    }


    /**
     * The event handler is registered with ZangiWrapper here, before start. Events that arrive
     * before isActive runs are still dropped, because started is false until then.
     */
    public RegistrationService() {
        ports.add(5223);
        ports.add(443);
        ZangiWrapper.setRtmpCallBack(new RtmpEventHandler(this));
        regSession = new NativeSignalConnection();
    }

    /**
     * The holder class is initialised on first access, so the instance and its native callback
     * registration are created once and lazily; the JVM makes that initialisation thread-safe.
     */
    public static RegistrationService getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Called on every background-mode change and on push wake-up, so backoff built up in
     * background does not delay the next attempt.
     */
    public static void resetReconnectInterval() {
        reconnectIntervalMs = 3 * 1000;
    }

    @Override
    public void setCallListener(ZangiEventListener e) {
        this.callback = e;
    }

    @Override
    public ZangiEventListener getCallListener() {
        return callback;
    }

    /**
     * With the rotation [5223, 443] and portIndex 0, a run of failures yields 443, 5223, 443, …
     * because the index is advanced before it is used. After a success the next call resets the
     * index to 0 and returns 5223. audioBlockCountry overrides both cases with 80, and portIndex
     * is left untouched while it is set.
     */
    private int nextPort() {
        if (audioBlockCountry) {
            return 80;
        }
        if (lastPortWasSuccessful) {
            portIndex = 0;
            return ports.get(portIndex);
        }
        ++portIndex;
        if (portIndex == portCount) {
            portIndex = 0;
        }
        return ports.get(portIndex);
    }

    // Extra wait after a TCP connect, chosen by how long the TCP connect took
    private long computeWaitTime(long connectTime) {
        // The gap is the time from starting the attempt to the TCPCONNECTED event. A gap that is
        // negative means the recorded event came from an earlier attempt, so no extra wait is
        // added. Thresholds are strict: a 4000 ms gap falls in the >3000 band and gives 8000 ms,
        // while exactly 1500 ms gives the 3000 ms floor. A slower TCP handshake therefore buys
        // more time for registration to finish.
        long millisDiff = tcpConnectedTimeMillis - connectTime;
        if (millisDiff < 0) {
            return 0;
        } else if (millisDiff > 8000) {
            return 30 * 1000;
        } else if (millisDiff > 5000) {
            return 16 * 1000;
        } else if (millisDiff > 3000) {
            return 8 * 1000;
        } else if (millisDiff > 1500) {
            return 6 * 1000;
        } else {
            return 3*1000;
        }
    }

    /**
     * Reads the stored value under the zip-code identity key; a missing or empty value means no
     * override. The boxed Boolean is unboxed when assigned to audioBlockCountry.
     */
    private Boolean isAudioBlockCountry() {
        String zipCode = getSettingsStorage().getString("IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", "");
        if (StringUtils.isNullOrEmpty(zipCode)) {
            return false;
        } else {
            Boolean result = audioBlockCountryCodes.contains(zipCode);
            Logger.d(logTag, "checking ABC connection mode = " + result);
            return result;
        }
    }

    /**
     * Starts the service despite its name. The test-and-set of starting happens under sessionLock,
     * so a second caller that arrives while a start is in progress returns true without starting
     * more threads. Every path returns true.
     */
    @Override
    public boolean isActive() {
        Logger.d(logTag, "start()");
        synchronized (AvSession.sessionLock) {
            if (started || starting) {
                return true;
            }
            starting = true;
        }

        Logger.d(logTag, "starting...");
        // Raised before the threads exist, so the listener sees "in progress" even if the first
        // connect attempt is slow to begin.
        dispatchRegistrationEvent(new ZangiRegistrationEventArgs(AppEventType.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
        lastCheckTimeMillis = System.currentTimeMillis();
        Logger.d(logTag, "CHECK_PHASE start() lastCheckTimeMillis = " + lastCheckTimeMillis);

        // createHandler binds to the main looper, so the handler exists after this call on
        // whatever thread isActive runs.
        if (handler == null) {
            createHandler();
        }

        if (handler == null) {
            Looper.prepare();
            createHandler();
            Looper.loop();
        }

        // The timeout thread must exist before the AlarmThread, which keeps a reference to it and
        // calls onConnectingRequested and setBackgroundMode on it.
        eventTimeoutThread = new EventTimeoutThread(handler);
        eventTimeoutThread.start();

        alarmThread = new AlarmThread(eventTimeoutThread);
        alarmThread.start();

        // These flags are written outside sessionLock, after both threads have been started.
        starting = false;
        started = true;
        return true;
    }

    @Override
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
        Logger.d(logTag, "setBackgroundMode");
        RegistrationService.resetReconnectInterval();
        if (eventTimeoutThread != null) {
            eventTimeoutThread.setBackgroundMode(backgroundMode);
        }
        if (alarmThread != null) {
            alarmThread.setBackgroundModeAlarm(backgroundMode);
        }
    }

    /**
     * Called after a successful registration so the native layer learns the current foreground or
     * background state on the new connection.
     */
    public void reapplyBackgroundMode() {
        setAppState(backgroundMode);
    }

    @Override
    public void setAppState(final boolean backgroundMode) {
        ZangiApplication.getMainExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                if (ZangiWrapper.isConnected() > 0) {
                    Logger.d(logTag, "!!!!!SET APP STATE " + backgroundMode);
                    ZangiWrapper.setAppState(backgroundMode);
                }
            }
        });
    }

    @Override
    public void networkChange() {
        if (eventTimeoutThread != null) {
            eventTimeoutThread.onNetworkChange();
        }
        Logger.d(logTag, "networkChange()");
    }

    @Override
    public void acceptCall() {
        if (eventTimeoutThread != null) {
            eventTimeoutThread.onConnectingRequested();
        }
        Logger.d(logTag, "networkChange()");
    }

    @Override
    public void wakeFromPush() {
        Logger.d(logTag, "wakeFromPush()");
        lastPortWasSuccessful = true;
        if (alarmThread != null) {
            eventTimeoutThread.wakeFromPush = true;
            alarmThread.resumeThread(true);
        }
    }

    /**
     * One-shot check started after a close-call-result event to see whether the signalling link
     * still answers. If it is down or no ping was sent, it forces a push-style reconnect.
     * Otherwise it waits 4 s for a newer packet: a newer packet leads to a "close connecting"
     * broadcast, and no packet leads to a forced reconnect.
     */
    class CallFailedCheckThread extends Thread {

        /**
         * The thread whose wakeFromPush is triggered. It is captured at construction, so it can be
         * null if the service was stopped when the check began.
         */
        private EventTimeoutThread eventTimeoutThread;

        public CallFailedCheckThread(EventTimeoutThread eventTimeoutThread) {
            super("CallFailedConnectionCheckThread");
            this.eventTimeoutThread = eventTimeoutThread;
            Logger.d(logTag, "CFCCThread CallFailedConnectionCheckThread()  isConnected=" + ZangiWrapper.isConnected());
        }

        @Override
        public void run() {
            Logger.i(logTag, "==========================Starting CFCCThread  =========================");
            try {
                Logger.d(logTag, "CFCCThread run() pauseThread() isConnected=" + ZangiWrapper.isConnected());
                sendPingCheck();
            } catch (InterruptedException e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            Logger.i(logTag, "==========================Stop CFCCThread =========================");
        }

        private void sendPingCheck() throws InterruptedException {
            Logger.d(logTag, "CFCCThread tryToSendPing sendPing()  isConnected=" + ZangiWrapper.isConnected());
            sendPing();
        }

        private void sendPing() throws InterruptedException {
            Logger.d(logTag, "CFCCThread sendPing()  isConnected=" + ZangiWrapper.isConnected());
            // Goes straight to a forced reconnect when the connection is down (isMuted false) or
            // the native layer reports no ping sent. Only a connected link with a ping in flight
            // waits for a reply.
            if (!isMuted() || !ZangiWrapper.isPingSent()) {
                Logger.d(logTag, "CFCCThread sendPing tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else {
                onPingSent();
            }
        }

        private void onPingSent() throws InterruptedException {
            Logger.d(logTag, "CFCCThread pingSent isConnected=" + ZangiWrapper.isConnected());
            if (!isPingReceived()) {
                Logger.d(logTag, "CFCCThread pingSent tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
                tryToWakeFromPush();
            } else {
                broadcastCloseConnecting();
            }
        }

        private void tryToWakeFromPush() {
            Logger.d(logTag, "CFCCThread tryToWakeFromPush() isConnected=" + ZangiWrapper.isConnected());
            eventTimeoutThread.wakeFromPush();
        }

        /**
         * Packet times are compared before and after a 4000 ms wait on this thread's own monitor.
         * No code here keeps a reference to the thread, so the wait normally runs its full length.
         * Only a strictly newer packet time counts as a reply, so equal times before and after
         * mean no reply.
         */
        private boolean isPingReceived() throws InterruptedException {
            long lastPacketReceivedBeforeWait = ZangiWrapper.getLastPacketTime();
            Logger.d(logTag, "CFCCThread pingReceived() lastPacketReceivedBeforeWait =" + lastPacketReceivedBeforeWait + " isConnected=" + ZangiWrapper.isConnected());
            synchronized (this) {
                wait(4000);
            }
            long lastPacketReceivedAfterWait = ZangiWrapper.getLastPacketTime();
            Logger.d(logTag, "CFCCThread pingReceived() lastPacketReceivedAfterWait =" + lastPacketReceivedAfterWait + " isConnected=" + ZangiWrapper.isConnected());
            return lastPacketReceivedAfterWait > lastPacketReceivedBeforeWait;
        }
    }

    /**
     * Watchdog that sleeps on alarmMonitor until resumed. When resumed, it reconnects if the last
     * packet is over 120 s old or the connection is not CONNECTED, and pauses again otherwise. It
     * is resumed by registration success, by tryToSendPing and by wakeFromPush.
     */
    class AlarmThread extends Thread {

        /**
         * running is set by start and cleared by stopThread. paused makes the loop wait at the top
         * of the next iteration.
         */
        private AtomicBoolean running = new AtomicBoolean(false);
        private AtomicBoolean backgroundMode = new AtomicBoolean(true);
        private AtomicBoolean paused = new AtomicBoolean(false);
        private EventTimeoutThread cycleThread;
        /**
         * Set by each resumeThread call. True lets the loop skip the "socket disabled in
         * background" wait once, so a push can force a check while the app is backgrounded.
         */
        private Boolean resumedFromBackground = false;

        public AlarmThread(EventTimeoutThread cycleThread) {
            super("AlarmThread");
            this.cycleThread = cycleThread;

            Logger.d(logTag, "Socket AThread()  background = " + backgroundMode + " isConnected=" + ZangiWrapper.isConnected());
        }

        @Override
        public void run() {
            Logger.i(logTag, "==========================Starting AlarmThread check Thread =========================");
            try {
                // A thread launched before the connection is registered pauses at once, so its
                // first check waits for a resume, normally the one sent on registration success.
                if (regSession.getConnectionState() != SignalConnection.ConnectionState.CONNECTED) {
                    Logger.d(logTag, "AThread run() pauseThread()  background = " + backgroundMode + " isConnected=" + ZangiWrapper.isConnected());
                    pauseThread();
                }

                backgroundMode.set(ZangiEngine.getInstance().isInBackground());
                while (running.get()) {
                    // The wait is not in a loop. Any notify, including stopThread's, lets the rest
                    // of the iteration run before running is tested again, so a stopped thread may
                    // still make one reconnect request.
                    if (paused.get()) {
                        synchronized (alarmMonitor) {
                            Logger.d("tlog", "   ");
                            Logger.d("tlog", "wait 1");
                            Logger.d("tlog", "   ");
                            Logger.d(logTag, "AThread run() wait()  background = " + backgroundMode + " isConnected=" + ZangiWrapper.isConnected());
                            alarmMonitor.wait();
                        }
                    }
                    // Idles while the server has disabled the background socket and the app is in
                    // background, unless the last resume came from a push.
                    if (!socketEnabledInBackground && ZangiApplication.isAppInBackground() && !resumedFromBackground) {
                        synchronized (alarmMonitor) {
                            Logger.d("tlog", "   ");
                            Logger.d("tlog", "wait 2");
                            Logger.d("tlog", "   ");
                            Logger.d(logTag, "AThread APPLICATION IS IN BACKGROUND AND SOCKET IS DISABLED IN BACKGROUND NO ALARM!!!!!!");
                            alarmMonitor.wait();
                        }
                    }

                    // Age of the last received packet in ms. For example, a packet 150 s ago leads
                    // to a reconnect request, while a packet 30 s ago on a CONNECTED link puts the
                    // thread back to sleep until the next resume.
                    long delta = System.currentTimeMillis() - ZangiWrapper.getLastPacketTime();
                    if (delta > 120000 || regSession.getConnectionState() != SignalConnection.ConnectionState.CONNECTED) {
                        tryToReconnect();
                        Logger.d("tlog", "TRY TO RECONNECT");
                    } else {
                        Logger.d(logTag, "AThread pauseThread() delta < 120 sec");
                        pauseThread();
                        Logger.d("tlog", "PAUSE THREAD");
                    }
                }
            } catch (InterruptedException e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            Logger.i(logTag, "==========================Stop AThread check Thread =========================");
        }

        /**
         * Marks the connection CONNECTING and wakes the timeout thread, then pauses. The watchdog
         * stays asleep until something resumes it; it is not woken by the reconnect itself.
         */
        private void tryToReconnect() {
            Logger.d(logTag, "AThread tryToReconnect() background = " + backgroundMode + " isConnected=" + ZangiWrapper.isConnected());
            cycleThread.onConnectingRequested();
            pauseThread();
        }

        /**
         * A single notify is enough because only this thread waits on alarmMonitor; the other
         * holders take it briefly and never wait.
         */
        public void stopThread() {
            running.set(false);
            Logger.d(logTag, "AThread stopThread()");
            synchronized (alarmMonitor) {
                alarmMonitor.notify();
            }
        }

        @Override
        public void start() {
            synchronized (alarmMonitor) {
                Logger.d(logTag, "AThread start()");
                if (!running.get()) {
                    running.set(true);
                    super.start();
                }
            }
        }

        /**
         * Only sets the flag; the actual wait happens when the loop next reaches the paused check.
         */
        public void pauseThread() {
            Logger.d(logTag, "AThread pauseThread()");
            synchronized (alarmMonitor) {
                paused.set(true);
            }
        }

        /**
         * The flag is written before the lock is taken and the thread is notified, so the woken
         * loop reads the new value.
         */
        public void resumeThread(boolean resumedFromBackground) {
            Logger.d(logTag, "AThread resumeThread()");
            this.resumedFromBackground = resumedFromBackground;
            synchronized (alarmMonitor) {
                Logger.d("tlog", "   ");
                Logger.d("tlog", "notify 1");
                Logger.d("tlog", "   ");
                paused.set(false);
                alarmMonitor.notify();
            }
        }

        /**
         * Forwards the mode to the timeout thread while holding alarmMonitor, so that thread's
         * monitor is taken inside this one. A paused watchdog is not woken; only a running one is
         * notified so it re-checks at once.
         */
        public void setBackgroundModeAlarm(boolean backgroundMode) {
            synchronized (alarmMonitor) {
                Logger.d(logTag, "!!!!! AThread setBackgroundMode = " + backgroundMode);
                this.backgroundMode.set(backgroundMode);
                cycleThread.setBackgroundMode(backgroundMode);
                if (!paused.get()) {
                    Logger.d("tlog", "   ");
                    Logger.d("tlog", "notify 2");
                    Logger.d("tlog", "   ");
                    alarmMonitor.notify();
                }
            }
        }

        /**
         * Writes the outer field under alarmMonitor. EventTimeoutThread reads the same field
         * without this lock.
         */
        public void setEnabledInBackgroundMode(boolean socketEnabledInBackground) {
            synchronized (alarmMonitor) {
                Logger.d(logTag, "!!!!! AThread setEnabledInBackgroundMode = " + socketEnabledInBackground);
                RegistrationService.this.socketEnabledInBackground = socketEnabledInBackground;
            }
        }
    }

    /**
     * Connection loop. Each pass picks one branch from the push flag, the background-socket rule,
     * the connection state, the native connection flag and the packet age. It may run
     * startRtmpAttempt, then waits on this thread's monitor for a notify from network change,
     * connect request, push, TCP disconnect or stop. When the loop ends, the connection is
     * terminated with restart requested.
     */
    class EventTimeoutThread extends Thread {

        /**
         * Idle limit chosen from two flags. With the socket enabled it is 600000 ms in background
         * and 60000 ms in foreground; with it disabled it is 120000 ms in background and 180000 ms
         * in foreground.
         */
        private long timeoutMs = 60000;
        private static final long THREAD_TIMEOUT = 60000;

        private boolean running = false;
        /**
         * Counts attempts since the last success; every path that reaches CONNECTED resets it to
         * 0.
         */
        private int attemptCount = 0;
        private boolean backgroundState = true;
        /**
         * Starts true so that the first pass connects at once through the push branch. It is
         * cleared only by this thread after reaching CONNECTED.
         */
        private boolean wakeFromPush = true;
        private final Handler handler;

        public EventTimeoutThread(Handler handler) {
            super("EventTimeOutThread");
            this.handler = handler;
        }

        /**
         * Returns the first session whose isActive is true, or null. It is used to wake threads
         * waiting on an ongoing call when the app goes to background.
         */
        private AvSession findActiveSession() {
            return AvSession.findSessionWhere(new SessionPredicate<AvSession>() {
                @Override
                public boolean matches(AvSession item) {
                    return item != null && item.isActive();
                }

            });
        }

        @Override
        public void run() {
            Logger.i(logTag, "==========================Starting CCThread =========================");
            try {

                backgroundState = ZangiApplication.isAppInBackground();
                // For example, with the socket enabled and the app in foreground at start,
                // timeoutMs becomes 60000.
                timeoutMs = socketEnabledInBackground ? backgroundState ? 10 * 60 * 1000 : THREAD_TIMEOUT : backgroundState ? 2 * 60 * 1000 : 3 * 60 * 1000;
                while (running) {

                    long delta = System.currentTimeMillis() - ZangiWrapper.getLastPacketTime();
                    Logger.d(logTag, "CCThread delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                    // If the attempt returns without CONNECTED, for example because the link
                    // dropped during its closing 30 s wait, the pass restarts at once.
                    // startRtmpAttempt does its own waiting between tries, so this loop does not
                    // spin.
                    if (wakeFromPush) {
                        Logger.d(logTag, "CCThread if (wakeFromPush) delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                        startRtmpAttempt();
                        if (getConnectionState() == ConnectionState.CONNECTED) {
                            Logger.d(logTag, "CCThread if (wakeFromPush) ConnectionState.CONNECTED) delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                            wakeFromPush = false;
                            attemptCount = 0;
                        } else {
                            Logger.d(logTag, "CCThread if (wakeFromPush) } else { delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                            continue;
                        }

                    } else if (!socketEnabledInBackground && ZangiApplication.isAppInBackground() && AvSession.getSessionCount() == 0) {
                        Logger.d("tlog", "SLEEPING 5000 ms");
                        Thread.sleep(5000);
                        // Any of the three conditions having changed during the sleep sends the
                        // loop back to the branch selection.
                        if (socketEnabledInBackground || !ZangiApplication.isAppInBackground() || AvSession.getSessionCount() != 0) {
                            Logger.d("tlog", "countinue");
                            continue;
                        }
                        synchronized (this) {
                            Logger.d("tlog", "CCTHREAD waiting1");
                            wait(90000);
                            Logger.d("tlog", "CCTHREAD waiting2");
                        }

                        Logger.d(logTag, "CCThread if (wakeFromPush) if(!socketEnabledInBackgroundMode){ delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                        // Still in background and not woken by a push after 90 s, so the
                        // connection is terminated without restart and the thread waits with no
                        // timeout. A notify from push, network change, connect request or stop
                        // ends that wait.
                        if (backgroundState && !wakeFromPush) {
                            stopRtmp(false);
                            synchronized (this) {
                                wait();
                            }
                        }
                        continue;

                    } else if (getConnectionState() != ConnectionState.CONNECTED) {
                        Logger.d(logTag, "CCThread !ConnectionState.CONNECTED");
                        startRtmpAttempt();
                        if (getConnectionState() == ConnectionState.CONNECTED) {
                            Logger.d(logTag, "CCThread if ConnectionState.CONNECTED  delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                            wakeFromPush = false;
                            attemptCount = 0;
                        }
                        continue;
                    } else {

                        // The connection object says CONNECTED but the native layer reports no
                        // link, so it reconnects anyway.
                        if (ZangiWrapper.isConnected() == 0) {
                            Logger.d(logTag, "AppWrapper.isConnected() == 0");
                            startRtmpAttempt();
                            if (getConnectionState() == ConnectionState.CONNECTED) {
                                Logger.d(logTag, "CCThread if ConnectionState.CONNECTED  delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                                wakeFromPush = false;
                                attemptCount = 0;
                            }
                        } else if (delta >= timeoutMs + 30000) {
                            Logger.d(logTag, "delta >= THREAD_TIMEOUT :::: delta=" + delta + " background = " + backgroundState);
                            startRtmpAttempt();
                            if (getConnectionState() == ConnectionState.CONNECTED) {
                                Logger.d(logTag, "CCThread if ConnectionState.CONNECTED  delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                                wakeFromPush = false;
                                attemptCount = 0;
                            }
                        }

                    }
                    // running is checked while holding the same monitor that stopThread takes to
                    // clear it and notify. A stop cannot slip in between the check and the wait
                    // and be missed.
                    synchronized (this) {
                        if (!running) {
                            break;
                        }
                        // Recomputed because setBackgroundMode or a new registration may have
                        // changed either flag during the pass.
                        timeoutMs = socketEnabledInBackground ? backgroundState ? 10 * 60 * 1000 : THREAD_TIMEOUT : backgroundState ? 2 * 60 * 1000 : 3 * 60 * 1000;
                        if (!socketEnabledInBackground) {
                            // A timed wait applies only when the socket is disabled. With it
                            // enabled, the thread sleeps until notified, and the periodic
                            // stale-packet check then relies on the alarm thread's reconnect
                            // requests.
                            wait(timeoutMs);
                        } else {
                            long waitTime = timeoutMs - delta + 30000;
                            Logger.d(logTag, "CCThread waitTime = " + waitTime + " delta Time=" + delta + " background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                            wait();
                        }
                    }
                }
            } catch (InterruptedException e) {
                Logger.e(logTag, e.getMessage(), e);
            }
            // Runs after a normal stop and after an interrupt alike, so the connection is always
            // terminated with restart requested when this thread ends.
            stopRtmp(true);
            Logger.i(logTag, "==========================Stop CCThread =========================");
        }

        /**
         * Repeats tries until one reaches CONNECTED, running is cleared, or the device is offline
         * in background without a push. Each try resets the state to NONE, connects on the next
         * port, waits up to 8 s and then possibly the extra time from computeWaitTime, and judges
         * success only by the state reaching CONNECTED. A failure waits reconnectIntervalMs, with
         * doubling in background; a success waits 30 s and returns.
         */
        private void startRtmpAttempt() throws InterruptedException {
            ++attemptCount;
            Logger.d("tlog", "rtmp1 started");
            // After a successful registration, a reconnect in foreground clears the static marker
            // and reopens the 7-second check window, so isVideoEnabled returns true for the next 7
            // s.
            if (lastConnectionState == SignalConnection.ConnectionState.CONNECTED && !backgroundMode) {
                lastConnectionState = SignalConnection.ConnectionState.NONE;
                lastCheckTimeMillis = System.currentTimeMillis();
                Logger.d(logTag, "startRtmp1() lastCheckTimeMillis = " + lastCheckTimeMillis);
                Logger.d("tlog", "lastConnectionState = " + lastConnectionState);
                Logger.d("tlog", "lastCheckTimeMillis = " + lastCheckTimeMillis);
            }
            boolean result;
            Logger.d(logTag, "startRtmp1 network online = " +  getCallStorage().isOnline());
            Logger.d("tlog", "startRtmp1 network online = " +  getCallStorage().isOnline());
            // Posts message 1, which the main-thread handler turns into a REGISTRATION_INPROGRESS
            // event.
            handler.sendEmptyMessage(1);
            Boolean tcpConnected = false;
            while (running) {
                Logger.d(logTag, "CCThread startRtmp1() while (started) { background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                Logger.d("tlog", "setting connection to none");
                // Clears the state left by earlier tries so that the checks after the waits see
                // only what this try produced.
                regSession.setConnectionState(ConnectionState.NONE);
                Logger.d("tlog", "getNetworkService().isOnline() = " +  getCallStorage().isOnline());
                // Offline: the session is stopped and message 0 raises CONNECTION_NOK. In
                // background the thread waits until notified; in foreground it waits
                // reconnectIntervalMs. Afterwards it retries if a push is pending or the app is in
                // foreground, and otherwise returns to the outer loop.
                if (!getCallStorage().isOnline()) {
                    Logger.d(logTag, "CCThread startRtmp1() while (started) {   if (!mNetworkService.isOnline()) { background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                    regSession.stop();
                    Logger.d("tlog", "stop registration session");
                    synchronized (this) {
                        handler.sendEmptyMessage(0);
                        Logger.d("tlog", "set broadcast reg is not ok");
                        if (backgroundState) {
                            Logger.d("tlog", "using xmpp server, is in background state, start waiting");
                            wait();
                        } else {
                            Logger.d("tlog", "using xmpp server, is NOT background state, start waiting 3 sec");
                            wait(reconnectIntervalMs);
                        }
                        if (wakeFromPush || !backgroundState) {
                            continue;
                        } else {
                            Logger.d("tlog", "is not wake from push and is in background, return from here");
                            return;
                        }
                    }
                } else {
                    // When online, waits at most 100 ms before connecting; any notify ends the
                    // wait early.
                    synchronized (this) {
                        Logger.d("tlog", "using xmpp server, start waiting 100 ms");
                        wait(100);
                    }
                }
                // Start time of this try, compared later with the TCPCONNECTED time in
                // computeWaitTime.
                long currentTimeMillis = System.currentTimeMillis();
                int port = nextPort();
                // A connection used before is redirected to the new port with hangupWithCode. A
                // fresh one goes through startRtmp with the stored credentials. Either result is
                // later overwritten by the state check.
                if (regSession.isActive()) {
                    Logger.d(logTag, "Reconnecting with port " + port);
                    Logger.d("tlog", "mRegSession.isFirstTimeStarted() = " + regSession.isActive());
                    Logger.d("tlog", "reconnecting to port " + port);
                    result = regSession.hangupWithCode(port) ? true : false;
                    Logger.d("tlog", "reconnec result = " + result);
                } else {
                    Logger.d(logTag, "Starting with port " + port);
                    Logger.d("tlog", "Starting with port " + port);
                    Logger.d("tlog", "backgroundState = " + backgroundState);
                    result = startRtmp(backgroundState, port);
                    Logger.d("tlog", "Starting with port reslut = " + result);
                }
                // Allows up to 8 s for native events. A notify, such as from TCP disconnect or
                // network change, cuts the wait short, and the state is judged straight away.
                synchronized (this) {
                    wait(8000);
                    Logger.d("tlog", "waiting 800 ms");
                }

                tcpConnected = false;
                ConnectionState mRegState = regSession.getConnectionState();
                Logger.d("tlog", "mRegSession.getConnectionState() = " + mRegState);
                // TCP is up but registration has not finished, so the thread waits longer, by
                // computeWaitTime, before reading the state again. A 4000 ms TCP handshake, for
                // example, adds 8000 ms.
                if (mRegState == SignalConnection.ConnectionState.TCPCONNECTED) {
                    tcpConnected = true;
                    Logger.d("tlog", "tcpConnected =  " + tcpConnected);
                    synchronized (this) {
                        wait(computeWaitTime(currentTimeMillis));
                        Logger.d("tlog", "waiting ##" + computeWaitTime(currentTimeMillis));
                    }
                    mRegState = regSession.getConnectionState();
                    Logger.d("tlog", "mRegSession.getConnectionState() = " + mRegState);
                }

                // Success means only that the state is CONNECTED. A request that was sent but did
                // not lead to registration in time counts as a failure.
                if (mRegState == SignalConnection.ConnectionState.CONNECTED) {
                    result = true;
                    Logger.d("tlog", "Connection state is CONNECTED");
                } else {
                    Logger.d("tlog", "Connection state is NOT CONNECTED");
                    // TCP connected while registration did not, so the stored-country rule is
                    // re-evaluated. If it matches, all later tries use port 80; if the stored
                    // value changes, the override drops back.
                    if (tcpConnected) {
                        Logger.d(logTag, "ABC TCP is connected");
                        audioBlockCountry = isAudioBlockCountry();
                        Logger.d("tlog", "TCP is connected");
                    }
                    Logger.d("tlog", "result = false");
                    result = false;
                }

                Logger.d(logTag, "startRtmp1 result  " + result);
                // Feeds nextPort: success restarts the rotation at the first port, and failure
                // moves to the next one.
                if (result) {
                    lastPortWasSuccessful = true;
                    Logger.d("tlog", "lastPortWasSuccessful = true");
                } else {
                    Logger.d("tlog", "lastPortWasSuccessful = false");
                    lastPortWasSuccessful = false;
                }

                // Failure path. The wait is skipped once running is false. In background the
                // interval doubles while it is below 12 minutes; in foreground it stays where it
                // is until reset.
                if (result == false) {
                    synchronized (this) {
                        if (running) {
                            Logger.d(logTag, "CCThread wait(RTMP_RECONNECT_INTERVAL) isConnected=" + ZangiWrapper.isConnected());
                            Logger.d("tlog", "waiting ^^^" + reconnectIntervalMs +" ms");
                            wait(reconnectIntervalMs);
                            if (backgroundState) {
                                Logger.d("tlog", "is in bacground state");
                                if (reconnectIntervalMs < 12 * 60 * 1000) {
                                    reconnectIntervalMs += reconnectIntervalMs;
                                }
                                Logger.d("tlog", "RTMP_RECONNECT_INTERVAL = " + reconnectIntervalMs);
                            }
                        }
                    }
                } else {
                    Logger.d(logTag, "CCThread startRtmp1() while (started) {   if (result) { background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                    Logger.d("tlog", "result is true");
                    synchronized (this) {
                        if (running) {
                            Logger.d(logTag, "CCThread wait(30000) isConnected=" + ZangiWrapper.isConnected());
                            Logger.d("tlog", "waiting 30 secconds");
                            wait(30000);
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Clears running and notifies under the monitor. Any wait in run or startRtmpAttempt then
         * returns, and both loops exit at their next running check.
         */
        public synchronized void stopThread() {
            Logger.d(logTag, "CCThread stopThread() background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
            running = false;
            notify();
        }

        /**
         * Wakes the thread without changing the state; the caller, the TCP disconnect handler, has
         * already set TERMINATED, so the woken code sees a non-CONNECTED state.
         */
        void wakeWaiting() {
            synchronized (this) {
                notify();
            }
        }

        @Override
        public synchronized void start() {
            Logger.d(logTag, "CCThread start() background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
            if (!running) {
                running = true;
                super.start();
            }
        }

        /**
         * Gives the native layer the new reachability code and marks the link CONNECTING. If an
         * attempt is waiting, notifyAll ends the wait, the state check fails, and the attempt
         * retries after the reconnect interval. Otherwise the next pass takes the not-connected
         * branch.
         */
        public synchronized void onNetworkChange() {
            Logger.d(logTag, "CCThread !!!!!networkChange() background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
            ZangiWrapper.onNetChange(NetworkReachability.getReachability().getCode());
            regSession.setConnectionState(SignalConnection.ConnectionState.CONNECTING);
            this.notifyAll();
        }

        /**
         * Resets backoff, so the next failure wait is 3000 ms. It then sets the push flag so the
         * next pass takes the push branch, and wakes every wait on this monitor.
         */
        public synchronized void wakeFromPush() {
            RegistrationService.resetReconnectInterval();
            Logger.d(logTag, "CCThread wakeFromPush() background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
            wakeFromPush = true;
            regSession.setConnectionState(SignalConnection.ConnectionState.CONNECTING);
            this.notifyAll();
        }

        /**
         * Marking CONNECTING ensures that the woken loop does not treat the link as up.
         */
        public synchronized void onConnectingRequested() {
            regSession.setConnectionState(SignalConnection.ConnectionState.CONNECTING);
            this.notifyAll();
        }

        /**
         * Acts only when the mode changes. On a switch from foreground to background it wakes
         * threads waiting on an active call session and recomputes timeoutMs, which is computed
         * before backgroundState changes and so gets the foreground figure until the run loop
         * recomputes it. Every change ends by resuming the alarm thread, which takes alarmMonitor
         * while this monitor is held.
         */
        public synchronized void setBackgroundMode(boolean backgroundMode) {
            Logger.d(logTag, "CCThread setBackgroundMode background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
            Logger.d(logTag, "!!!!!setBackgroundMode=" + backgroundMode);
            if (backgroundMode != backgroundState) {
                if (!backgroundState) {
                    Logger.d(logTag, "CCThread if (!backgroundState) { background = " + backgroundState + " isConnected=" + ZangiWrapper.isConnected());
                    AvSession activeSession = findActiveSession();
                    if (activeSession != null) {
                        synchronized (activeSession) {
                            Logger.d(logTag, "!!!!!Notify activeSession");
                            activeSession.notifyAll();
                        }
                    }
                    timeoutMs = socketEnabledInBackground ? backgroundState ? 10 * 60 * 1000 : THREAD_TIMEOUT : backgroundState ? 2 * 60 * 1000 : 3 * 60 * 1000;
                    this.notifyAll();
                }
                backgroundState = backgroundMode;
                tryToSendPing();
            }
        }
    }

    /**
     * Sends the connect request and returns whether it was sent, not whether registration
     * succeeded. It returns false at once without network. On first use it generates and stores a
     * random UDID and stores the server host from ZangiWrapper. Screen size falls back to 480×640.
     */
    public boolean startRtmp(boolean isBackgroundMode, int port) {

        if (!ZangiApplication.isNetworkConnected()) {
            return false;
        }

        Logger.i(logTag, "prepare()");

        Logger.d(logTag, "startRtmp bgMode=" + isBackgroundMode);

        String sipHost = getSettingsStorage().getString("SIP_HOST.com.beint.zangi.core.c.b", "");
        String login = getSettingsStorage().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
        String password = getSettingsStorage().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.EMPTY_KEY);
        String udid = getSettingsStorage().getString("PHONE_UDID.com.beint.zangi.core.c.b", null);

        // The UDID is generated once and committed, so every later connect sends the same
        // identifier.
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            getSettingsStorage().putStringAndCommit("PHONE_UDID.com.beint.zangi.core.c.b", udid, true);
        }

        int realWidth = getSettingsStorage().getInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", 480);
        int realHeight = getSettingsStorage().getInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", 640);
        String rtmpHost = getSettingsStorage().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null);
        Logger.d(logTag, "!!!!!rtmpHost before " + rtmpHost);

        // The host is written to settings first and then read back, so later calls use the stored
        // value rather than asking ZangiWrapper again.
        if (rtmpHost == null) {
            getSettingsStorage().putStringAndCommit("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal()), true);
            rtmpHost = getSettingsStorage().getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal()));
        }
        Logger.d(logTag, "!!!!!rtmpHost=" + rtmpHost);

        // The two flags passed to connect are the values setStatusFlag returns for the current
        // configuration value and the stored online-status preference, whose default is true.
        boolean joinPushEnabled = ZangiEngine.getInstance().getStorageService().setStatusFlag(Constants.joinPushKey, ZangiEngine.getInstance().getConfigurationService().getBoolean(Constants.joinPushKey, Constants.joinPushDefault));
        boolean isInDnd = ZangiEngine.getInstance().getStorageService().setStatusFlag("SHOW_ONLINE_STATUS", getSettingsStorage().getBoolean("SHOW_ONLINE_STATUS", true));

        // A false return is logged and reported as failure. The caller then moves to the next port
        // after the reconnect interval.
        if (!regSession.connect(rtmpHost, port, udid, sipHost, login, password, "",
                realWidth, realHeight, isInDnd, joinPushEnabled, isBackgroundMode)) {
            Logger.e(logTag, "!!!!!Failed to send Prepare request");
            return false;
        }
        return true;
    }

    /**
     * Set to CONNECTED on registration success and cleared by the next foreground attempt. It is
     * static, so it is shared by every instance.
     */
    private static SignalConnection.ConnectionState lastConnectionState = SignalConnection.ConnectionState.NONE;

    /**
     * Receives every native event on the caller's thread and handles it under
     * AvSession.sessionLock, the same lock isActive and isConnected use for their flags. It
     * returns -1 for a null type or when the service is not running, and 0 after handling. For
     * most call events it looks up the session by id and ignores missing or TERMINATED sessions,
     * which makes repeated events harmless.
     */
    static class RtmpEventHandler implements RtmpEventListener {

        private final RegistrationService owner;

        /**
         * Replaced with a new RecentCallService each time an incoming call is rejected as busy.
         */
        protected RecentService callHistory;

        private RtmpEventHandler(RegistrationService service) {
            this.owner = service;
        }

        @Override
        public int onRtmpEvent(RtmpEvent e) {
            synchronized (AvSession.sessionLock) {
                RtmpEventType type = e.getEventType();
                if (type != null) {
                    String sessionId = e.getCallId();
                    // The event's boolean payload, read once and used under two meanings. VIDEO_ON
                    // passes it on as a string, and registration success takes it as the
                    // background-socket flag.
                    boolean enabledInBackgroundMode = e.isbData();
                    String number = e.getCallNumber();
                    String displayName = e.getDisplayName();
                    long callTime = e.getCallTime();

                    Logger.d(logTag, String.format("!!!!! OnRtmpEvent (%s,%s, %s)", "Register", sessionId, type));
                    Logger.d(logTag, "PING-PONG OnRtmpEvent sessionId= " + sessionId);

                    // Events that arrive before start, during stop or after stop are logged and
                    // dropped.
                    if (!owner.started || owner.stopping) {
                        Logger.d(logTag, String.format("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! SIGNALLING IS STOPPED BUT RECEIVING EVENTS type=%s", type));
                        return -1;
                    }

                    switch (type) {
                        // The boolean payload travels to the listener as "true" or "false" in the
                        // event's text field.
                        case RTMP_STATUS_EVENT_VIDEO_ON:
                            Logger.d(logTag, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + type);
                            Logger.d(logTag, "AppSignaligService!!!!!!!!! +++ VIDEO_ON +++++ " + enabledInBackgroundMode);
                            AvSession sessionVideo = AvSession.findSession(sessionId);
                            if (sessionVideo == null || sessionVideo.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionVideo.getSessionId(), CallEventType.VIDEO_ON, sessionVideo.getMediaType(), String.valueOf(enabledInBackgroundMode)));
                            break;
                        // The state must be CONNECTED before the alarm thread is resumed, because
                        // that thread reconnects whenever it sees anything else. The server
                        // settings JSON is parsed in two separate try blocks, so a missing
                        // "reseller" key does not undo the sticker values. A missing "stShare"
                        // skips the later keys in the first block. A null settings string is
                        // caught by the NullPointerException branch.
                        case RTMP_REG_EVENT_TYPE_REGISTRATION_SUCCESS:
                            if (owner.regSession != null) {
                                ZangiEngine.setRegisterTime(e.getRegisterTime());
                                ZangiEngine.onRegistrationSuccess();
                                owner.regSession.setConnectionState(ConnectionState.CONNECTED);
                                owner.reapplyBackgroundMode();
                                owner.alarmThread.setEnabledInBackgroundMode(enabledInBackgroundMode);
                                if (!enabledInBackgroundMode) {
                                    Logger.e(logTag, "!!!!!!!!!!!!!!!!!!!!  SOCKET IN BG MODE FALSE from SERVER");
                                }
                                owner.alarmThread.resumeThread(false);
                                lastConnectionState = SignalConnection.ConnectionState.CONNECTED;
                                ZangiWrapper.onNetChange(NetworkReachability.getReachability().getCode());
                                try {
                                    JSONObject jobject = new JSONObject(e.getSettings());
                                    ZangiEngine.getInstance().getConfigurationService().putInt(Constants.stickerShareAvailableAction, jobject.getInt("stShare"));
                                    ZangiEngine.getInstance().getConfigurationService().putInt(Constants.stickerInviteAvailableAction, jobject.getInt("stInvite"));
                                    ZangiWrapper.setAudioBlockCountry(jobject.getInt("abc"));
                                } catch (JSONException | NullPointerException e1) {
                                    ThrowableExtension.printStackTrace(e1);
                                }

                                try {
                                    JSONObject jsonObject = new JSONObject(e.getSettings());
                                    String reseller = jsonObject.getString("reseller");
                                    if (reseller != null) {
                                        ZangiEngine.getInstance().getStorageService().updateContactNumber(Constants.referralCodeExtra, reseller);
                                    }
                                } catch (JSONException | NullPointerException e1) {
                                    ThrowableExtension.printStackTrace(e1);
                                }
                                ZangiEngine.getInstance().getConfigurationService().putBoolean(Constants.firstLoginSuccessKey, true);
                                // REGISTRATION_OK reaches the listener only when the event carries
                                // a non-empty message.
                                if (!StringUtils.isNullOrEmpty(e.getMessageType())) {
                                    owner.dispatchRegistrationEvent(new ZangiRegistrationEventArgs(AppEventType.REGISTRATION_OK, (short) 1, e.getMessageType()));
                                }
                            }
                            break;
                        // Only a message containing "401 Unauthorized", in any letter case, resets
                        // the state to NONE and raises REGISTRATION_NOK. Every other failure is
                        // ignored here, and the timeout thread's own state checks handle it.
                        case RTMP_REG_EVENT_TYPE_REGISTRATION_FAILURE:

                            String message = e.getMessageType();
                            if (message != null && message.toLowerCase().contains("401 Unauthorized".toLowerCase())) {
                                if (owner.regSession != null) {
                                    owner.regSession.setConnectionState(ConnectionState.NONE);
                                    owner.dispatchRegistrationEvent(new ZangiRegistrationEventArgs(AppEventType.REGISTRATION_NOK, (short) 1, e.getMessageType()));
                                }
                                break;
                            }
                            break;
                        // TERMINATED makes both threads treat the link as down on their next
                        // check.
                        case RTMP_REG_EVENT_TYPE_UNREGISTRATION_SUCCESS:
                            if (owner.regSession != null) {
                                owner.regSession.setConnectionState(ConnectionState.TERMINATED);
                                owner.dispatchRegistrationEvent(new ZangiRegistrationEventArgs(AppEventType.UNREGISTRATION_OK, (short) 1, "Register"));
                            }
                            break;
                        // A late TCPCONNECTED does not downgrade an already CONNECTED link. The
                        // arrival time is recorded in either case, for computeWaitTime.
                        case RTMP_STATUS_EVENT_TCPCONNECTED:
                            if (owner.regSession != null) {
                                Logger.d(logTag, "TCP CONNECTED!!!");
                                if (owner.regSession.getConnectionState() != ConnectionState.CONNECTED) {
                                    owner.regSession.setConnectionState(ConnectionState.TCPCONNECTED);
                                }
                                owner.tcpConnectedTimeMillis = System.currentTimeMillis();
                            }
                            break;
                        // Marks the link TERMINATED and ends any timed wait in the timeout thread,
                        // so an attempt in progress judges failure at once instead of waiting out
                        // its 8 s.
                        case RTMP_STATUS_EVENT_TCPDISCONNECTED:
                            if (owner.regSession != null) {
                                Logger.d(logTag, "TCP DISCONNECTED!!!");
                                owner.regSession.setConnectionState(ConnectionState.TERMINATED);
                                owner.eventTimeoutThread.wakeWaiting();
                            }
                            break;
                        // Needs at least one of number and display name; a missing one is copied
                        // from the other. A missed call for an id that already has a session is
                        // ignored. Otherwise a temporary incoming session is built only to get the
                        // party number and duration. A MISSED entry is then recorded, and the
                        // session is terminated, removed and its waiters woken.
                        case RTMP_CALL_EVENT_TYPE_MISSEDCALL:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent MISSEDCALL sessionId=" + sessionId);
                            if (number == null && displayName == null) {
                                break;
                            } else if (number == null) {
                                number = displayName;
                            } else if (displayName == null) {
                                displayName = number;
                            }

                            AvSession sessionMissed = AvSession.findSession(sessionId);
                            if (sessionMissed != null) {
                                Logger.d(logTag, "PING-PONG OnRtmpEvent MISSEDCALL: ERROR active session already exist with sessionId=" + sessionId);
                                break;
                            }

                            RecentCallEntry details = new RecentCallEntry();
                            sessionMissed = AvSession.createIncoming(new WrapperCall(sessionId), RtmpMediaType.rtmp_media_audiovideo, number, displayName);

                            String idStr = sessionMissed.getRemotePartyNumber();
                            if (idStr == null) {
                                break;
                            }

                            if (idStr.startsWith("87") || idStr.startsWith("+87")) {
                                ZangiContact local = ZangiEngine.getInstance().getContactService().getContactByNumber(sessionMissed.getRemotePartyNumber());
                                DatabaseService db = ZangiEngine.getInstance().getStorageService();
                                if (local != null || db.getRecentByJid(sessionMissed.getRemotePartyNumber()) != null || db.getMessagesPage(sessionMissed.getRemotePartyNumber(), 1, 0).size() > 0) {
                                    idStr = sessionMissed.getRemotePartyNumber();
                                }
                            }

                            details.setLabel(sessionMissed.getRemotePartyNumber());
                            details.setDisplayName(idStr);
                            details.setExtra(sessionId);
                            // A missing or non-positive call time from the event falls back to the
                            // temporary session's duration.
                            details.setDate(callTime <= 0 ? sessionMissed.getDuration() : callTime);
                            details.setCallType(CallType.MISSED);
                            owner.updateRecentList(details);
                            sessionMissed.setCallState(CallState.TERMINATED);
                            AvSession.removeSession(sessionMissed);
                            synchronized (sessionMissed) {
                                sessionMissed.notifyAll();
                            }
                            break;
                        // The media type is fixed to audio-video, so only the first case group
                        // runs. An existing session for the id is unmuted and hung up if already
                        // TERMINATED. Otherwise, if another session exists or the phone is not
                        // idle, the call is logged as MISSED and hung up. If neither holds, a new
                        // session is created, INCOMING is dispatched and dialCall is invoked.
                        case RTMP_CALL_EVENT_TYPE_INCOMING:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent INCOMING sessionId = " + sessionId);
                            AvSession session = null;
                            RtmpMediaType type1;
                            type1 = RtmpMediaType.rtmp_media_audiovideo;
                            switch (type1) {
                                case rtmp_media_audio:
                                case rtmp_media_video:
                                case rtmp_media_audiovideo: {
                                    if (number == null) {
                                        number = displayName;
                                    }
                                    // For numbers starting with "87" and a non-empty display name,
                                    // the display name replaces the number when it matches a
                                    // contact, a recent entry or at least one message.
                                    if (number.startsWith("87") && !"".equals(e.getDisplayName())) {
                                        ZangiContact local = ZangiEngine.getInstance().getContactService().getContactByNumber(e.getDisplayName());
                                        DatabaseService db = ZangiEngine.getInstance().getStorageService();
                                        if (local != null ||
                                                db.getRecentByJid(e.getDisplayName()) != null ||
                                                db.getMessagesPage(e.getDisplayName(), 1, 0).size() > 0) {
                                            number = e.getDisplayName();
                                        }
                                        Logger.e(logTag, "Local contact " + local);
                                    }
                                    session = AvSession.findSession(sessionId);
                                    if (session != null) {
                                        session.setWrapperMuted(false);
                                        switch (session.getCallState()) {
                                            case TERMINATED: //terminated call from push
                                                Logger.e(logTag, "Terminated call from push");
                                                Logger.d(logTag, "PING-PONG Terminated call from push sessionId = " + sessionId);
                                                session.hangUp();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    TelephonyManager mgr = (TelephonyManager) ZangiApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);

                                    // Busy check: a call is already in progress in this app, or
                                    // the phone's telephony state is ringing or off-hook.
                                    if (AvSession.getSessionCount() > 0 || mgr.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE) {
                                        session = AvSession.createIncoming(new WrapperCall(sessionId), type1, number, displayName);
                                        callHistory = new RecentCallService();
                                        RecentCallEntry detailss = new RecentCallEntry();
                                        detailss.setDisplayName(session.getRemotePartyDisplayName());
                                        detailss.setExtra(sessionId);
                                        detailss.setDate(session.getDuration());
                                        detailss.setCallType(CallType.MISSED);
                                        // The badge broadcast is sent only when addRecent reports
                                        // the entry as added.
                                        if (callHistory.addRecent(detailss, true)) {
                                            ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.ScreenRecent.badge"));
                                        }
                                        Logger.d(logTag, "PING-PONG releaseSession sessionId = " + sessionId);
                                        AvSession.removeSession(session);
                                        session.hangUp();
                                        break;
                                    } else {
                                        session = AvSession.createIncoming(new WrapperCall(sessionId), type1, number, displayName);
                                        Logger.e(logTag, "!!!!! Incoming session " + session);
                                        Logger.d(logTag, "PING-PONG Broadcast INCOMING sessionId = " + sessionId);
                                        owner.dispatchInviteEvent(new ZangiInviteEventArgs(session.getSessionId(), CallEventType.INCOMING, session.getMediaType(), "Register"));
                                        session.dialCall();
                                        break;
                                    }
                                }
                                default:
                                    Logger.e(logTag, "Invalid media type");
                                    return 0;
                            }
                            break;
                        // isRemoteHeld guards against a repeated hold event dispatching
                        // REMOTE_HOLD twice; unhold below uses the opposite test.
                        case RTMP_CALL_EVENT_TYPE_REMOTE_HOLD:
                            Logger.d(logTag, "PING-PONG REMOTE_HOLD sessionId = " + sessionId);
                            AvSession s = AvSession.findSession(sessionId);
                            if (s == null || s.getConnectionState() == SignalConnection.ConnectionState.TERMINATED || s.isRemoteHeld()) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG REMOTE_HOLD REMOTE_HOLD=TRUE sessionId = " + sessionId);
                            s.remoteHold();
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(s.getSessionId(), CallEventType.REMOTE_HOLD, s.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_REMOTE_UNHOLD:
                            Logger.d(logTag, "PING-PONG REMOTE_RESUME sessionId = " + sessionId);
                            AvSession s2 = AvSession.findSession(sessionId);
                            if (s2 == null || s2.getConnectionState() == SignalConnection.ConnectionState.TERMINATED || !s2.isRemoteHeld()) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG REMOTE_HOLD REMOTE_RESUME=TRUE sessionId = " + sessionId);
                            s2.remoteUnHold();
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(s2.getSessionId(), CallEventType.REMOTE_RESUME, s2.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK:
                            Logger.d(logTag, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK sessionId = " + sessionId);
                            AvSession s3 = AvSession.findSession(sessionId);
                            if (s3 == null || s3.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_HOLD_OK broadcastInviteEvent sessionId = " + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(s3.getSessionId(), CallEventType.LOCAL_HOLD_OK, s3.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK:
                            Logger.d(logTag, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK sessionId = " + sessionId);
                            AvSession s4 = AvSession.findSession(sessionId);
                            if (s4 == null || s4.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG RTMP_CALL_EVENT_TYPE_LOCAL_RESUME_OK broadcastInviteEvent sessionId = " + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(s4.getSessionId(), CallEventType.LOCAL_RESUME_OK, s4.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_RINGING_WM:
                        case RTMP_CALL_EVENT_TYPE_RINGING:
                            Logger.d(logTag, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING sessionId = " + sessionId);
                            AvSession s5 = AvSession.findSession(sessionId);
                            if (s5 == null || s5.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG RTMP_CALL_EVENT_TYPE_RINGING broadcastInviteEvent sessionId = " + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(s5.getSessionId(), CallEventType.RINGING, s5.getMediaType(), "Register"));
                            break;
                        case RTMP_STATUS_EVENT_INITMEDIA:
                            Logger.d(logTag, "PING-PONG RTMP_STATUS_EVENT_INITMEDIA sessionId = " + sessionId);
                            AvSession s6 = AvSession.findSession(sessionId);
                            if (s6 == null || s6.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            s6.startRendering();
                            break;
                        // Ignored if the session was already marked answered by an AUDIO event.
                        // Otherwise the connection becomes CONNECTED and the session pending,
                        // CONNECTED is dispatched and rendering starts. Video calls move to
                        // ANSWERING and audio calls go straight to IN_CALL.
                        case RTMP_CALL_EVENT_TYPE_ACCEPTED:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED sessionId = " + sessionId);
                            AvSession session2 = AvSession.findSession(sessionId);
                            if (session2 == null || session2.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            if (session2.isAnswered()) {
                                break;
                            }

                            Logger.d(logTag, "Connection State = " + session2.getConnectionState());
                            session2.setConnectionState(ConnectionState.CONNECTED);
                            session2.setCallPending(true);
                            Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_CALL_EVENT_TYPE_ACCEPTED broadcastInviteEvent sessionId = " + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.CONNECTED, session2.getMediaType(), "Register"));
                            session2.startRendering();

                            if (session2.isVideoCall()) {
                                session2.setCallState(CallState.ANSWERING);
                            } else {
                                session2.setCallState(CallState.IN_CALL);
                            }
                            break;
                        case RTMP_EVENT_RESULT_CALL:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_EVENT_RESULT_CALL sessionId=" + sessionId);
                            AvSession session1 = AvSession.findSession(sessionId);
                            if (session1 == null || session1.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.RESULT_CALL, session1.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_OUTGOINGCALL:
                            // Does not look up the event's session id. It takes the first active
                            // session that is held by neither side and uses its media type, and
                            // dispatches nothing if there is none.
                            AvSession session0 = AvSession.findSessionWhere(new SessionPredicate<AvSession>() {
                                @Override
                                public boolean matches(AvSession item) {
                                    return item != null && item.isActive() && !item.isLocalHeld() && !item.isRemoteHeld();
                                }
                            });
                            if (session0 != null) {
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.OUTGOING, session0.getMediaType(), "Register"));
                            }
                            break;
                        // Three ending events share one path. Under eventLock, both states become
                        // TERMINATED, the native traffic byte count is stored as the recent
                        // entry's last activity, and the entry is saved. The event's local flag is
                        // then passed to setHeadsetFlag before TERMINATED is dispatched.
                        case RTMP_CALL_EVENT_TYPE_CLOSED:
                        case RTMP_CALL_EVENT_TYPE_CANCELED:
                        case RTMP_CALL_EVENT_TYPE_NOSUCHCALL:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                            AvSession session4 = AvSession.findSession(sessionId);
                            if (session4 == null || session4.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                            synchronized (eventLock) {
                                Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                session4.setConnectionState(ConnectionState.TERMINATED);
                                session4.setCallState(CallState.TERMINATED);
                                RecentCallEntry detailsTmp = session4.getRecentCall();
                                detailsTmp.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                                owner.updateRecentList(detailsTmp);
                                Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                session4.setHeadsetFlag(e.isLocal());
                                Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.TERMINATED, session4.getMediaType(), "Call Ending..."));
                            }
                            break;
                        // The text is "User Busy" for a decline and "Call Ending..." for
                        // busy-here. Both are dispatched as BUSY after the session is terminated
                        // and its recent entry is saved with traffic bytes.
                        case RTMP_CALL_EVENT_TYPE_DECLINE:
                        case RTMP_CALL_EVENT_TYPE_BUSY_HERE:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent BUSY sessionId = " + sessionId);
                            AvSession session5 = AvSession.findSession(sessionId);
                            if (session5 == null || session5.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            String callState = type.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED) || type.equals(RtmpEventType.RTMP_CALL_EVENT_TYPE_DECLINE) ? "User Busy" : "Call Ending...";
                            session5.setConnectionState(ConnectionState.TERMINATED);
                            session5.setCallState(CallState.TERMINATED);
                            RecentCallEntry detailsBusy1 = session5.getRecentCall();
                            detailsBusy1.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                            owner.updateRecentList(detailsBusy1);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.BUSY, session5.getMediaType(), callState));
                            break;
                        case RTMP_CALL_EVENT_TYPE_INCOMPLETEADDRESS:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED sessionId = " + sessionId);
                            AvSession session6 = AvSession.findSession(sessionId);
                            if (session6 == null || session6.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF sessionId = " + sessionId);
                            synchronized (eventLock) {
                                Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF synchronized sessionId=" + sessionId);
                                session6.setConnectionState(ConnectionState.TERMINATED);
                                session6.setCallState(CallState.TERMINATED);
                                RecentCallEntry detailsTmp1 = session6.getRecentCall();
                                detailsTmp1.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                                owner.updateRecentList(detailsTmp1);
                                Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF setLocalCall sessionId= " + sessionId);
                                session6.setHeadsetFlag(e.isLocal());
                                Logger.d(logTag, "PING-PONG OnRtmpEvent TERMINATED IF broadcastInviteEvent sessionId=" + sessionId);
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.INCOMPLETEADDRESS, session6.getMediaType(), "Call Ending..."));
                            }
                            break;
                        // A no-audio report ends the call only when neither side holds it, since a
                        // held call carries no audio.
                        case RTMP_STATUS_EVENT_NOAUDIO:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_NOAUDIO sessionId=" + sessionId);
                            AvSession session7 = AvSession.findSession(sessionId);
                            if (session7 == null || session7.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            if (!session7.isRemoteHeld() && !session7.isLocalHeld()) {
                                session7.setConnectionState(ConnectionState.TERMINATED);
                                session7.setCallState(CallState.TERMINATED);
                                RecentCallEntry detailsNoDdio = session7.getRecentCall();
                                detailsNoDdio.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                                owner.updateRecentList(detailsNoDdio);
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.NO_AUDIO, session7.getMediaType(), "Register"));
                            }
                            break;
                        // Sets only the call state to TERMINATED; the connection state is left as
                        // it was, unlike the other ending events.
                        case RTMP_CALL_EVENT_TYPE_REQUESTTIMEOUT:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT sessionId=" + sessionId);
                            AvSession session10 = AvSession.findSession(sessionId);
                            if (session10 == null || session10.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            session10.setCallState(CallState.TERMINATED);
                            owner.updateRecentList(session10.getRecentCall());
                            Logger.d(logTag, "PING-PONG OnRtmpEvent REQUEST_TIME_OUT broadcastInviteEvent sessionId=" + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.REQUEST_TIME_OUT, session10.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_NOT_FOUND:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent NOT_FOUND sessionId=" + sessionId);
                            AvSession session12 = AvSession.findSession(sessionId);
                            if (session12 == null || session12.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            session12.setCallState(CallState.TERMINATED);
                            RecentCallEntry detailsNotFound = session12.getRecentCall();
                            detailsNotFound.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                            owner.updateRecentList(detailsNotFound);
                            Logger.d(logTag, "PING-PONG OnRtmpEvent NOT_FOUND broadcastInviteEvent sessionId=" + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.NOT_FOUND, session12.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_NOTENOUGHCREDIT:
                            AvSession sessionNoCredit = AvSession.findSession(sessionId);
                            if (sessionNoCredit == null || sessionNoCredit.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            sessionNoCredit.setConnectionState(ConnectionState.TERMINATED);
                            sessionNoCredit.setCallState(CallState.TERMINATED);
                            owner.updateRecentList(sessionNoCredit.getRecentCall());
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.NOCREDIT, sessionNoCredit.getMediaType(), "Register"));
                            break;
                        case RTMP_CALL_EVENT_TYPE_NOT_ACCEPTABLE_HERE:
                        case RTMP_CALL_EVENT_TYPE_TEMPORARILY_UNAVAILABLE:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent UNAVAILABLE sessionId=" + sessionId);
                            AvSession session13 = AvSession.findSession(sessionId);
                            if (session13 == null || session13.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            session13.setCallState(CallState.TERMINATED);
                            RecentCallEntry details2 = session13.getRecentCall();
                            details2.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                            owner.updateRecentList(details2);
                            Logger.d(logTag, "PING-PONG OnRtmpEvent UNAVAILABLE broadcastInviteEvent sessionId=" + sessionId);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.UNAVAILABLE, session13.getMediaType(), "Register"));
                            break;
                        // Maps the reason code to an event type: 503 gives UNAVAILABLE, 600 gives
                        // BUSY, 504 gives SERVER_FAILURE, and any other code gives OTHER. For
                        // example, reason 600 terminates the call and dispatches BUSY.
                        case RTMP_CALL_EVENT_TYPE_RESPONSE:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent EVENT_TYPE_RESPONSE sessionId=" + sessionId);
                            CallEventType eventType = CallEventType.OTHER;
                            int reason = e.getReason();
                            switch (reason) {
                                case 503:
                                    eventType = CallEventType.UNAVAILABLE;
                                    break;
                                case 600:
                                    eventType = CallEventType.BUSY;
                                    break;
                                case 504:
                                    eventType = CallEventType.SERVER_FAILURE;
                                    break;
                            }
                            AvSession sResponse = AvSession.findSession(sessionId);
                            if (sResponse == null || sResponse.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            sResponse.setCallState(CallState.TERMINATED);
                            RecentCallEntry detailsResponse = sResponse.getRecentCall();
                            detailsResponse.setLastActivity(ZangiWrapper.getLastCallTrafficBytes());
                            owner.updateRecentList(detailsResponse);

                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, eventType, sResponse.getMediaType(), "Register"));
                            break;
                        // Unlike the other ending events, the recent entry is saved without the
                        // traffic byte count.
                        case RTMP_CALL_EVENT_TYPE_FAILED:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent FAILED sessionId=" + sessionId);
                            AvSession session13s = AvSession.findSession(sessionId);
                            if (session13s == null || session13s.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            session13s.setConnectionState(ConnectionState.TERMINATED);
                            session13s.setCallState(CallState.TERMINATED);
                            RecentCallEntry detailsFailed = session13s.getRecentCall();
                            owner.updateRecentList(detailsFailed);
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.FAILED, session13s.getMediaType(), "Register"));
                            break;
                        // The event's message text is stored on the session as call info before
                        // INFO is dispatched.
                        case RTMP_CALL_EVENT_TYPE_STATUS:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent INFO sessionId=" + sessionId);
                            AvSession session15 = AvSession.findSession(sessionId);
                            if (session15 == null || session15.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            Logger.d(logTag, "RTMP_CALL_EVENT_TYPE_STATUS Session" + session15);
                            Logger.d(logTag, "RTMP_CALL_EVENT_TYPE_STATUS Session Id" + session15.getSessionId());
                            session15.setCallInfo(e.getMessageType());
                            Logger.d(logTag, "RTMP_CALL_EVENT_TYPE_STATUS INFO" + e.getMessageType());
                            owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.INFO, session15.getMediaType(), "Register"));
                            break;

                        case RTMP_STATUS_CLOSE_ANSWERING:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_ANSWERING sessionId=" + sessionId);
                            AvSession session19 = AvSession.findSession(sessionId);
                            if (session19 == null || session19.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            synchronized (eventLock) {
                                session19.setConnectionState(ConnectionState.TERMINATED);
                                session19.setCallState(CallState.TERMINATED);
                                owner.updateRecentList(session19.getRecentCall());
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.CLOSE_ANSWERING, session19.getMediaType(), "Register"));
                            }
                            break;
                        // Marking the session answered makes a later ACCEPTED event for it be
                        // ignored.
                        case RTMP_STATUS_EVENT_AUDIO:
                            session = AvSession.findSession(sessionId);
                            if (session != null && session.getConnectionState() != SignalConnection.ConnectionState.TERMINATED) {
                                Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_STATUS_EVENT_AUDIO sessionId=" + sessionId);
                                session.setAnswered(true);
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.AUDIO, session.getMediaType(), "Register"));
                            }
                            break;
                        // Besides terminating the call, this starts a CallFailedCheckThread to
                        // test whether the signalling link still answers.
                        case RTMP_STATUS_CLOSE_CALL_RESULT:
                            Logger.d(logTag, "PING-PONG OnRtmpEvent RTMP_STATUS_CLOSE_CALL_RESULT sessionId=" + sessionId);
                            AvSession session22 = AvSession.findSession(sessionId);
                            if (session22 == null || session22.getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
                                break;
                            }
                            synchronized (eventLock) {
                                session22.setConnectionState(ConnectionState.TERMINATED);
                                session22.setCallState(CallState.TERMINATED);
                                owner.updateRecentList(session22.getRecentCall());
                                owner.startCallFailedCheck();
                                owner.dispatchInviteEvent(new ZangiInviteEventArgs(sessionId, CallEventType.CLOSE_CALL_RESULT, session22.getMediaType(), "Register"));
                            }
                            break;
                        default:
                            break;
                    }
                    // Runs after every handled event that reaches the end of the switch. For a
                    // session that still exists and is audio-only, the recent call type becomes
                    // INCOMING or OUTGOING for a short code and ZANGI_OUT otherwise. Sessions
                    // removed above, such as missed calls, are skipped.
                    AvSession finalSession = AvSession.findSession(sessionId);

                    if (finalSession != null && finalSession.isAudioOnly()) {
                        boolean isShortCode = PhoneNumbers.isShortCode(AvSession.findSession(sessionId).getRemotePartyDisplayName());
                        if (isShortCode) {
                            finalSession.getRecentCall().setCallType(finalSession.isIncoming() ? CallType.INCOMING : CallType.OUTGOING);
                        } else {
                            finalSession.getRecentCall().setCallType(CallType.ZANGI_OUT);
                        }
                    }
                    return 0;
                } else {
                    Logger.e(logTag, "ERROR: Received unsopported Event type");
                    Logger.e(logTag, "ERROR: Received unsopported Event type");
                    Logger.e(logTag, "ERROR: Received unsopported Event type");
                }
            }
            return -1;
        }
    }

    @Override
    public boolean isMuted() {
        return regSession != null && regSession.isConnected();
    }

    /**
     * Falls back to NONE if there is no connection object.
     */
    public SignalConnection.ConnectionState getConnectionState() {
        if (regSession != null) {
            return regSession.getConnectionState();
        }
        return SignalConnection.ConnectionState.NONE;
    }

    /**
     * Bound to the main looper, so registration events posted by the timeout thread reach the
     * listener on the main thread.
     */
    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    dispatchRegistrationEvent(new ZangiRegistrationEventArgs(AppEventType.REGISTRATION_INPROGRESS, (short) 1, "Trying to login"));
                } else {
                    dispatchRegistrationEvent(new ZangiRegistrationEventArgs(AppEventType.CONNECTION_NOK, (short) 1, "Connection lost"));
                }
            }
        };
    }

    @Override
    public boolean isConnected() {
        Logger.d(logTag, "stop()");
        synchronized (AvSession.sessionLock) {
            if (!started || stopping) {
                return true;
            }
            stopping = true;
        }
        Logger.i(logTag, "stopping...");
        if (eventTimeoutThread != null) {
            eventTimeoutThread.stopThread();
            // The alarm thread is only signalled, not joined, so it may still finish an iteration
            // after this method returns.
            alarmThread.stopThread();
            alarmThread = null;
            try {
                eventTimeoutThread.join();
            } catch (InterruptedException e) {
                ThrowableExtension.printStackTrace(e);
            }
            eventTimeoutThread = null;
        } else {
            stopRtmp(true);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        stopping = false;
        started = false;
        return true;
    }

    /**
     * needRestart is passed through to terminate: true on stop and at the end of the timeout
     * thread, false when idling in background.
     */
    public boolean stopRtmp(boolean needRestart) {
        return regSession.terminate(needRestart);
    }

    private void dispatchRegistrationEvent(ZangiRegistrationEventArgs args) {
        if (callback != null) {
            callback.onRegistration(args);
        }
    }

    private void dispatchInviteEvent(ZangiInviteEventArgs args) {
        if (callback != null) {
            callback.onInvite(args, 0);
        }
    }

    private static class InstanceHolder {
        private static final RegistrationService INSTANCE = new RegistrationService();
    }

    /**
     * Skipped when no application context is available.
     */
    private void broadcastCloseConnecting() {
        Intent closeConn = new Intent("close connecting");
        if (ZangiApplication.getContext() != null) {
            ZangiApplication.getContext().sendBroadcast(closeConn);
        }
    }

    /**
     * Passes whichever timeout thread is current at the time of the call.
     */
    private void startCallFailedCheck() {
        new CallFailedCheckThread(eventTimeoutThread).start();
    }

    /**
     * Null entries are ignored, and both UI broadcasts are sent only when the recent service
     * reports the entry as added.
     */
    private void updateRecentList(RecentCallEntry recentEntry) {
        if (recentEntry != null &&
                ZangiEngine.getInstance().getRecentService().addRecent(recentEntry, true)) {
            ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.UPDATE_RECENT_LIST_UI_KEY"));
            ZangiApplication.getContext().sendBroadcast(new Intent("com.simusamobi.voip.ScreenRecent.badge"));
        }
    }

    @Override
    public boolean isSpeakerOn() {
        return getCallStorage().isOnline();
    }

    @Override
    public void setVideoEnabled(boolean state) {
        if (!isMuted() && !state) {
            lastCheckTimeMillis = System.currentTimeMillis();
            Logger.d(logTag, "CHECK_PHASE setBackgroundMode lastCheckTimeMillis = " + lastCheckTimeMillis);
        }
    }

    @Override
    public boolean isVideoEnabled() {
        return new Date().getTime() - lastCheckTimeMillis < 7 * 1000;
    }

    @Override
    public long getFirstCheckPhaseActualDuration() {
        long actualDuration = lastCheckTimeMillis + 7 * 1000 - new Date().getTime();
        Logger.d(logTag, "CHECK_PHASE actualDuration = " + actualDuration);
        if (actualDuration <= 0 || actualDuration > 7 * 1000) {
            return 1;
        }
        return actualDuration;
    }

    @Override
    public long getSecondCheckPhaseActualDuration() {
        return getFirstCheckPhaseActualDuration() + 5 * 1000;
    }

    @Override
    public ConnectionState getCallState() {
        if (regSession != null) {
            return regSession.getConnectionState();
        }
        return SignalConnection.ConnectionState.NONE;
    }

    @Override
    public void tryToSendPing() {
        Logger.d(logTag, "ALARM RECEIVER tryToSendPing()");
        if (alarmThread != null) {
            alarmThread.resumeThread(false);
        }
    }


    /** Signed in to the signalling server (isMuted() answers it: the connection is up). */
    public boolean isRegistered() {
        return isMuted();
    }

    /** The connection to the signalling server is being made. */
    public boolean isRegistering() {
        // CONNECTING and TCPCONNECTED count as registering. CONNECTED, NONE and TERMINATED return
        // false, so this and isRegistered are never both true from the same state.
        ConnectionState state = getConnectionState();
        return state == ConnectionState.CONNECTING || state == ConnectionState.TCPCONNECTED;
    }
}
