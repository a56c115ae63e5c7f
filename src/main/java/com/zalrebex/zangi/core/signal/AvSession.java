/*
 * Models one audio/video call. It keeps a static registry of live sessions keyed by session id,
 * and a native call wrapper that carries the signalling. Factory methods register new sessions.
 * Each construction schedules a timer that fails the call if it has not reached IN_CALL in time.
 * `setState` starts or releases the audio and video producers and consumers, and adds or removes
 * this session as an audio-route listener; the media objects exist only after `startRendering` has
 * run `initMedia`. Codec lists sent with each call depend on device computing power, network
 * reachability and a country flag, and teardown calls to the wrapper are serialized on one lock
 * shared by all sessions.
 */
package com.zalrebex.zangi.core.signal;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.media.AudioConsumer;
import com.zalrebex.zangi.core.media.AudioProducer;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.media.MyProxyVideoProducerPreview;
import com.zalrebex.zangi.core.media.VideoConsumer;
import com.zalrebex.zangi.core.media.VideoProducer;
import com.zalrebex.zangi.core.media.audio.AudioDeviceListener;
import com.zalrebex.zangi.core.media.audio.AudioRouteListener;
import com.zalrebex.zangi.core.media.video.NativeGL20RendererYUV;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;
import com.zalrebex.zangi.core.services.impl.RouteType;
import com.zalrebex.zangi.core.util.DeviceAudioSettings;
import com.zalrebex.zangi.core.util.ListUtils;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.MapEntry;
import com.zalrebex.zangi.core.util.NamedTimer;
import com.zalrebex.zangi.core.util.NetworkReachability;
import com.zalrebex.zangi.core.util.SessionPredicate;
import com.zalrebex.zangi.core.util.SessionRegistry;
import com.zalrebex.zangi.core.wrapper.AudioSender;
import com.zalrebex.zangi.core.wrapper.CallIdHolder;
import com.zalrebex.zangi.core.wrapper.CallWrapper;
import com.zalrebex.zangi.core.wrapper.RtmpMediaType;
import com.zalrebex.zangi.core.wrapper.VideoSender;
import com.zalrebex.zangi.core.wrapper.WrapperCall;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.TimerTask;

/**
 * Receives route and device callbacks only between entering IN_CALL, where `setState` adds it to
 * the audio device's listener lists, and TERMINATED, where it is removed.
 */
public class AvSession extends CallSession implements AudioRouteListener, AudioDeviceListener, Serializable {

    private static final String TAG = AvSession.class.getCanonicalName();
    /**
     * Created once per session in the constructor with the media type, the wrapper's call id as
     * extra and the wall-clock creation time as date.
     */
    private final RecentCallEntry recentCall;
    /**
     * Never null after construction, because the constructor substitutes a fresh WrapperCall when
     * none is given.
     */
    private WrapperCall wrapper;

    /**
     * The four media objects are created together by `initMedia`, stay null until then, and are
     * set back to null on TERMINATED; every use checks for null first.
     */
    private AudioProducer audioProducer;
    private AudioConsumer audioConsumer;
    private VideoProducer videoProducer;
    private VideoConsumer videoConsumer;

    /**
     * Makes `initMedia` run once; it is not cleared on TERMINATED, so after release a later
     * `initMedia` returns true without recreating the media objects.
     */
    private boolean initialized;
    /**
     * Last value given to `setVideoOn`; `stopVideo` also clears it but does not notify
     * ZangiWrapper.
     */
    private boolean videoOn;

    private CallInfo callInfo;
    /**
     * Raw JSON from `setCallInfo`, kept even when parsing into `callInfo` fails.
     */
    private String callInfoJson;


    /**
     * Static, so hang-up, fail and close calls of every session are serialized against each other,
     * not just calls on one session.
     */
    public static final Object sessionLock = new Object();

    @Override
    protected CallIdHolder getCallIdHolder() {
        // The superclass gets its call id from the WrapperCall.
        return getWrapper();
    }

    protected CallWrapper getWrapper() {
        return wrapper;
    }


	/**
	 * Keyed by `getIpAddress()`; every access in this class happens inside `synchronized
	 * (sessions)`.
	 */
	private static final SessionRegistry<String, AvSession> sessions = new SessionRegistry<String, AvSession>(true);

    /**
     * Scheduled in the constructor; nulled by its own task or by `resetSuicideTimer`.
     */
    private NamedTimer suicideTimer;
    /**
     * Set only by `resetSuicideTimer`; while non-null, the first suicide task does not fail the
     * call.
     */
    private NamedTimer suicideTimerExtended = null;

    private boolean headsetFlag = false;
    private boolean fakeCallState = false;
    private boolean fakeCallStarted = false;
    /**
     * Copied into the UI object's internal flag by `buildUi`.
     */
    private boolean answered2 = false;
        private boolean callPending = false;

    @Override
    public int compareTo(SignalConnection other) {
        // `compareSessions` returns 0, so every pair of sessions compares as equal.
        return compareSessions((SignalConnection) other);
    }

    /**
     * Dial timeout in milliseconds; the suicide timer gets 50 s more, e.g. 30000 gives 80000 ms
     * and an incoming session (timeout 0) gets 50000 ms.
     */
    protected AvSession(WrapperCall w, MediaType m, CallSession.CallState state, long timeout) {
        wrapper = w == null ? new WrapperCall() : w;
        recentCall = new RecentCallEntry();
        recentCall.setMedia(m);
        recentCall.setExtra(wrapper.getCallId());
        recentCall.setDate(System.currentTimeMillis());
        // Start time uses the monotonic clock, while the recent-call date above uses wall-clock
        // time.
        setStartTime(SystemClock.elapsedRealtime());
        media = m;
        // Calls the superclass directly, bypassing the override, so construction changes no audio
        // mode, adds no listeners and sends no change notification.
        super.setState(state);
        suicideTimer = new NamedTimer("AV session suicide timer");
        suicideTimer.schedule(suicideTask, timeout + 50000);
    }

    /**
     * Maps the RTMP media kind to MediaType; an unknown kind returns null before any session or
     * timer is created.
     */
    public static AvSession createIncoming(WrapperCall w, RtmpMediaType m, String remoteId, String displayInfo) {

        synchronized (sessions) {
            MediaType mediaType;
            switch (m) {
                case rtmp_media_audio:
                    mediaType = MediaType.Audio;
                    break;
                case rtmp_media_video:
                    mediaType = MediaType.Video;
                    break;
                case rtmp_media_audiovideo:
                    mediaType = MediaType.AudioVideo;
                    break;
                default:
                    return null;
            }

            AvSession ret = new AvSession(w, mediaType, CallState.INCOMING, 0);

            Logger.d(TAG, "!!!!!Take incoming session= " + ret);

            // Remote id and display info get a "+" prefix, the display name keeps the bare id;
            // with a null remoteId none of the three is set.
            if (remoteId != null) {
                ret.setRemoteId("+" + remoteId);
                ret.setDisplayInfo("+" + displayInfo);
                ret.setDisplayName(remoteId);
            }
            sessions.put(ret.getIpAddress(), ret);
            return ret;
        }
    }

    @Override
    public void setConnectionState(SignalConnection.ConnectionState state) {
        Logger.d(TAG, "setConnectionState to =" + state + "From Av Session");
        connectionState = state;
    }

    /**
     * The native call is prepared before the session is built, so a negative result returns null
     * without scheduling a timer or registering anything.
     */
    public static AvSession createOutgoing(MediaType m, String remoteId, long timeout) {
        Logger.d(TAG, "!!!!!Create out session" + m);
        synchronized (sessions) {
            WrapperCall w = new WrapperCall();
            if (ZangiWrapper.prepareCall_(w.getCallId()) < 0) {
                Logger.d(TAG, "!!!!!Create out session" + m);
                return null;
            }
            // State NONE is what lets a later `startCall` actually dial.
            AvSession ret = new AvSession(w, m, CallState.NONE, timeout);

            Logger.d(TAG, "!!!!!Out session created " + ret.getIpAddress());

            sessions.put(ret.getIpAddress(), ret);
            // The video flag is set whatever media type was asked for.
            ret.setVideo(true);
            ret.setDisplayName(remoteId);
            return ret;
        }
    }

    /**
     * Like `createOutgoing`, but audio-only media and the wrapper's voip flag set, which makes
     * `isAudioOnly` true and picks the audio-only codec list.
     */
    public static AvSession createFakeOutgoing(String remoteId, long timeout) {
        synchronized (sessions) {
            WrapperCall w = new WrapperCall();
            w.setVoip(true);
            if (ZangiWrapper.prepareCall_(w.getCallId()) < 0) {
                return null;
            }
            AvSession ret = new AvSession(w, MediaType.Audio, CallState.NONE, timeout);

            sessions.put(ret.getIpAddress(), ret);
            ret.setVideo(true);
            ret.setDisplayName(remoteId);
            return ret;
        }
    }

    /**
     * A null or unregistered session is ignored; otherwise the key is read, the reference
     * released, and the entry removed, all under the registry lock.
     */
    public static void removeSession(AvSession sess) {
        synchronized (sessions) {
            if (sess == null || (sessions.containsKey(sess.getIpAddress()) == false)) {
                return;
            }
            String ipAddress = sess.getIpAddress();
            sess.releaseRef();
            sessions.remove(ipAddress);
        }
    }

    /**
     * With a null argument it targets the first active session instead; hangUp runs before
     * removal, and nothing happens if no session is active.
     */
    public static void closeAndRelease(AvSession sess) {
        Logger.d(TAG, "CLOSE AND RELEASE SESSION " + sess);
        if (sess != null) {
            sess.hangUp();
            removeSession(sess);
        } else {
            AvSession lifeSession = getLiveSession();
            if (lifeSession != null) {
                lifeSession.hangUp();
                removeSession(lifeSession);
            }
        }
    }

    /**
     * Snapshot for the call screens; if a getter throws NullPointerException, the object built so
     * far is returned with the remaining fields unset.
     */
    public ZangiAVSessionUI buildUi() {
        ZangiAVSessionUI ret = null;
        try {

            ret = new ZangiAVSessionUI();
            ret.setCallId(getIpAddress());
            ret.setUsername(getRemoteId());
            ret.setEnabled(isVideoCall() ? true: false);
            ret.setHasCredit(isAudioOnly());
            ret.setCallNumber(getDisplayInfo());
            ret.setBlocked(isVideo());
            ret.setCallInfoJson(callInfoJson);
            ret.setInternal(answered2);
            // Difference of the recent call's duration field and its date, e.g. 61000 and 1000
            // give 60000.
            ret.setTimestamp(getRecentCall().getDuration() - getRecentCall().getDate());

        } catch (NullPointerException err) {
            Logger.e(TAG, err.getMessage());
        }
        return ret;
    }

    /**
     * Drops every non-TERMINATED session from the registry without hanging up or releasing it,
     * keeps terminated ones, and always returns true.
     */
    public static boolean removeLiveSessions() {
        synchronized (sessions) {
            List<AvSession> list = sessions.values();
            for (AvSession s : list) {
                if (s.isActive()) {
                    sessions.remove(s.getIpAddress());
                }
            }
            return true;
        }
    }

    public boolean isAudioRunning() {
        return (audioProducer != null && audioProducer.isEnabled());
    }

    public void setMuted(boolean muted) {
        if (audioProducer != null) {
            audioProducer.setMuted(muted);
        }
    }

    /**
     * Returns null when no session has that id.
     */
    public static AvSession findSession(String sessionId) {
        synchronized (sessions) {
            if (sessions.containsKey(sessionId) == true) {
                return sessions.get(sessionId);
            }
            return null;
        }
    }

    /**
     * The predicate runs while the registry lock is held.
     */
    public static AvSession findSessionWhere(SessionPredicate<AvSession> pr) {
        synchronized (sessions) {
            return ListUtils.findFirst(sessions.values(), pr);
        }
    }

    public static int getSessionCount() {
        synchronized (sessions) {
            return sessions.size();
        }
    }

    /**
     * Active means any state other than TERMINATED, so NONE and INCOMING sessions count.
     */
    public static boolean hasLiveSession() {
        synchronized (sessions) {
            List<AvSession> list = sessions.values();
            for (AvSession s : list) {
                if (s.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the first active session in the registry's value order, or null.
     */
    public static AvSession getLiveSession() {
        synchronized (sessions) {
            List<AvSession> list = sessions.values();
            for (AvSession s : list) {
                if (s.isActive()) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Turns a pending fake call into a started one, then dials only from state NONE; switching to
     * IN_PROGRESS first makes any repeat call a no-op.
     */
    public void startCall(final int callForwarding) {

        Logger.d(TAG, "CHECK_PHASE startCall() ");
        if (fakeCallState) {
            Logger.d(TAG, "CHECK_PHASE startCall() inFakeCallState ");
            fakeCallState = false;
            fakeCallStarted = true;
        }

        final MapEntry<String, String> codecPair = getCodecPair();
        final boolean twoG = NetworkReachability.ReachabilityState.TBIReachableVia2G.equals(NetworkReachability.getReachability());

        Logger.d(TAG, "CHECK_PHASE startCall() startCallThread run()");
        String networkName = null;
        // The network name is fetched only on API level 23 and above; older devices send null.
        if(Build.VERSION.SDK_INT > 22) {
            networkName = ZangiEngine.getInstance().getNetworkService().getNetworkName();
        }

        if (state == CallSession.CallState.NONE) {
            setState(CallSession.CallState.IN_PROGRESS);
            // Video and AudioVideo place a video call, everything else an audio call; both pass
            // the audio codec list as key and the video list as value.
            switch (getMedia()) {
                case AudioVideo:
                case Video:
                    Logger.d(TAG, "CHECK_PHASE startCall() startCallThread run() Video");
                    boolean resultVideo = wrapper.callVideo(getCallTarget(), codecPair.getKey(), codecPair.getValue(), networkName, callForwarding);
                    Logger.d(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultVideo=" + resultVideo);
                    break;
                case Audio:
                default:
                    Logger.d(TAG, "CHECK_PHASE startCall() startCallThread run() Audio");
                    boolean resultAudio =  wrapper.callAudio(getCallTarget(), codecPair.getKey(), codecPair.getValue(), networkName, callForwarding);
                    Logger.d(TAG, "CHECK_PHASE startCall() startCallThread run() Video resultAudio=" + resultAudio);
                    break;
            }
        }
    }


    /**
     * The flag is set before the thread starts, so a `startCall` that follows sees it and marks
     * the fake call as started.
     */
    public void startFakeCall() {
        fakeCallState = true;

        Thread startFKThread = new Thread("startFakeCallThread") {
            @Override
            public void run() {
                final MapEntry<String, String> codecPair = getCodecPair();
                final boolean twoG = NetworkReachability.ReachabilityState.TBIReachableVia2G.equals(NetworkReachability.getReachability());
                // Only the audio codec list is passed, with 1 when the network is reachable via 2G
                // and 0 otherwise.
                wrapper.fakeCall(getCallTarget(), codecPair.getKey(), twoG ? 1 : 0, 0);
            }
        };

        startFKThread.start();
    }

    /**
     * Sends the trying message with the current codec lists; no state is checked or changed.
     */
    public void dialCall() {
        final MapEntry<String, String> codecPair = getCodecPair();
        String networkName = null;
        if(Build.VERSION.SDK_INT > 22) {
            networkName = ZangiEngine.getInstance().getNetworkService().getNetworkName();
        }

        wrapper.tryingCall(codecPair.getKey(), codecPair.getValue(), networkName);
    }

    @Override
    public RecentCallEntry getRecentCall() {
        return recentCall;
    }

    /**
     * Returns false and creates nothing for Video-only media; otherwise builds all four media
     * objects once and tags the audio ones with this session's id.
     */
    private boolean initMedia() {

        Logger.i(TAG, "initializeConsumersAndProducers()");

        if (initialized) {
            return true;
        }



        if (media != MediaType.Audio && media != MediaType.AudioVideo) {
            return false;
        }

        audioConsumer = new AudioConsumer(new com.zalrebex.zangi.core.wrapper.AudioReceiver());
        audioConsumer.setSessionId(super.getIpAddress());
        audioProducer = new AudioProducer(new AudioSender());
        audioProducer.setSessionId(super.getIpAddress());

        videoConsumer = new VideoConsumer(new com.zalrebex.zangi.core.wrapper.VideoReceiver());
        videoProducer = new VideoProducer(new VideoSender());

        initialized = true;
        return true;
    }



    /**
     * No effect until `initMedia` has created the video consumer.
     */
    public final void attachRenderer(Context ctx, NativeGL20RendererYUV renderer) {
        if (videoConsumer != null) {
            videoConsumer.setRenderer(ctx, renderer);
        }
    }

    /**
     * Hands the preview to the producer and starts it right away; no effect before `initMedia`.
     */
    public final void attachVideoProducer(MyProxyVideoProducerPreview preview, Context ctx) {
        if (videoProducer != null) {
            videoProducer.setPreview(preview, ctx);
            videoProducer.startPreview();
        }
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    /**
     * The producer is stopped only on a true-to-false change and ZangiWrapper is told only when
     * the value changes, so repeating the current value only reassigns it.
     */
    public void setVideoOn(boolean on){
        if(videoProducer != null && videoOn && !on){
            videoProducer.stop();
        }
        if(videoOn != on){
            ZangiWrapper.videoOn(on);
        }
        videoOn = on;
    }

    public void setVideoPaused(boolean paused) {
        if (videoProducer != null) {
            videoProducer.setPaused(paused);
        }
    }

    public boolean isVideoProducing() {
        return videoProducer != null && videoProducer.isProducing();
    }

    /**
     * Returns 0 when no video producer exists.
     */
    public int queryVideo(boolean siganlCapture, int camera) {
        if (videoProducer != null) {
            return videoProducer.queryCamera(siganlCapture, camera);
        }
        return 0;
    }

    /**
     * Mutes both directions: the producer's microphone and the consumer's playback.
     */
    public void setMicMuted(boolean mute) {
        if (audioProducer != null) {
            audioProducer.setMicMuted(mute);
        }
        if (audioConsumer != null) {
            audioConsumer.setMuted(mute);
        }
    }

    /**
     * IN_COMMUNICATION is set when the call enters IN_CALL; NORMAL only when a caller passes
     * false.
     */
    public void setAudioMode(boolean incall) {
        AudioManager am = ZangiApplication.getAudioManager();
        if (incall) {
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public boolean isActive() {
        return state != CallSession.CallState.TERMINATED;
    }

    @Override
    public void setState(CallState cs) {
        if (state == cs) {
            return;
        }
        super.setState(cs);
        switch(cs){
            case IN_CALL:
                setAudioMode(true);

                RouteType routeType = ZangiEngine.getInstance().getAudioDevice().getRouteType();
                Logger.d(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routeType);
                ZangiEngine.getInstance().getAudioDevice().getRouteListeners().add(this);
                ZangiEngine.getInstance().getAudioDevice().getDeviceListeners().add(this);
                Logger.d(TAG, "AUDIO-ROUT Listeners Added");

                // Audio starts only if `initMedia` ran before this transition: the route is pushed
                // to the producer, then the consumer is prepared and started, then the producer.
                if (audioProducer != null && audioConsumer != null) {
                    int route = ZangiEngine.getInstance().getAudioDevice().getRouteType().getValue();
                    audioProducer.setRoute(route);
                    audioConsumer.prepare();
                    audioConsumer.start();
                    audioProducer.start();
                }
                if (videoProducer != null) {
                    videoProducer.start();
                }
                break;
            case TERMINATED:
                ZangiEngine.getInstance().getAudioDevice().getRouteListeners().remove(this);
                ZangiEngine.getInstance().getAudioDevice().getDeviceListeners().remove(this);
                Logger.d(TAG, "AUDIO-ROUT Listeners Removed");

                // Only the audio consumer is null-checked; the other three are used directly
                // because `initMedia` creates all four together.
                if (audioConsumer != null) {
                    audioConsumer.release();
                    audioConsumer = null;
                    audioProducer.stop();
                    audioProducer = null;

                    videoConsumer.release();
                    videoConsumer = null;
                    videoProducer.stop();
                    videoProducer = null;
                }
                clearTimers();
            break;
        }
        super.notifySessionChanged(this);
    }

    /**
     * Stops video media but keeps the objects, so rendering and production can restart, unlike
     * TERMINATED, which nulls them.
     */
    public void stopVideo() {
        videoOn = false;
        if (videoConsumer != null) {
            videoConsumer.release();
        }
        if (videoProducer != null) {
            videoProducer.stop();
        }
    }

    /**
     * Returns the wall-clock creation time stored in the recent-call entry by the constructor.
     */
    public long getDuration() {
        return recentCall.getDate();
    }

    /**
     * Returns false once the connection state is TERMINATED, otherwise the wrapper's result for a
     * new call with fresh codec lists.
     */
    public boolean redial() {

        if (getConnectionState() == SignalConnection.ConnectionState.TERMINATED) {
            return false;
        }

        final MapEntry<String, String> codecPair = getCodecPair();
        String networkName = null;
        if(Build.VERSION.SDK_INT > 22) {
            networkName = ZangiEngine.getInstance().getNetworkService().getNetworkName();
        }

        return wrapper.makeCall(codecPair.getKey(), codecPair.getValue(), networkName);
    }

    /**
     * Power tiers: below 3,000,000 only "vp8.1", below 5,000,000 "vp8;vp8.1", otherwise the full
     * list; e.g. 4,000,000 gives "vp8;vp8.1".
     */
    private String chooseVideoCodecs(int power) {
        String codecs = "vp8.5;vp8.4;vp8.5_2g;vp8;vp8.1";
        if (power < 3000000) {
            codecs = "vp8.1";
        } else if (power < 5000000) {
            codecs = "vp8;vp8.1";
        }

        final NetworkReachability.ReachabilityState reachability = NetworkReachability.getReachability();
        // On 2G, power of at least 5,000,000 switches to the list led by the 2G variant; lower
        // tiers keep their list. The case falls through into an empty default.
        switch(reachability){
            case TBIReachableVia2G:
                codecs = power < 5000000 ? codecs : "vp8.5_2g;vp8;vp8.1";
            default:
        }

        return codecs;
    }

    /**
     * A nonzero block-country value moves the abc variants to the front and skips the network and
     * audio-only overrides below.
     */
    private String chooseAudioCodecs(int power) {
        int blockCountry = ZangiWrapper.getAudioBlockCountry();
        String codecs = blockCountry == 0 ? "opus16_16;opus16_8;opus8_16;opus8_8;gsm;gsm_2g;opus_abc;gsm_abc;speex" : "opus_abc;gsm_abc;opus16_16;opus16_8;opus8_8;opus8_16;gsm;gsm_2g;speex" ;
        if (power < 3000000) {
            codecs = blockCountry == 0 ? "opus16_8;opus8_8;opus_abc;gsm;gsm_2g;gsm_abc;speex" : "opus_abc;gsm_abc;gsm;gsm_2g;speex";
        }

        if (blockCountry == 0) {
            final NetworkReachability.ReachabilityState reachability = NetworkReachability.getReachability();
            // On 2G this replaces the power-tier list, e.g. power 2,000,000 gives
            // "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex".
            switch (reachability) {
                case TBIReachableVia2G:
                    codecs = power < 3000000 ? "opus16_8;opus8_8;opus_abc;gsm_2g;gsm_abc;speex" : "opus16_8;opus8_8;gsm_2g;opus_abc;gsm_abc;speex";
                default:
            }

            // Audio-only calls replace the list whatever the power or network.
            if (isAudioOnly()) {
                codecs = "opus8_16;opus8_8;gsm;gsm_2g;gsm_abc;speex";
            }
        }
        return codecs;
    }

    // Key holds the audio codec list, value the video codec list.
    private MapEntry<String, String> getCodecPair() {
        // Power is read once so both lists come from the same value.
        int power = ZangiApplication.getComputingPower();
        String video = chooseVideoCodecs(power);
        String audio = chooseAudioCodecs(power);
        // Trims only one separator at each end of the audio list; the video list is not trimmed.
        if (audio.startsWith(";")) {
            audio = audio.substring(1);
        }
        if (audio.endsWith(";")) {
            audio = audio.substring(0, audio.length() - 1);
        }
        final MapEntry<String, String> ret = new MapEntry<String, String>();
        ret.setRawKey(audio);
        ret.setRawValue(video);
        return ret;
    }

    /**
     * `pendingFlag` lets only one teardown request reach the wrapper; once it is set, later calls
     * send nothing and return false.
     */
    public boolean hangUp() {
        synchronized (sessionLock) {
            boolean hangupCallRet = false;
            Logger.d(TAG, "PING-PONG !!!!!Hang Up " + wrapper);
            // TERMINATED closes the call, an unconnected INCOMING call is declined, and any other
            // state is hung up with the state passed along.
            if (state.equals(CallState.TERMINATED)) {
                if (wrapper.pendingFlag.get() == false) {
                    hangupCallRet = wrapper.closeCall();
                    wrapper.pendingFlag.set(true);
                }
                Logger.d(TAG, "PING-PONG Hangup closeCall Session Id = " + wrapper.getCallId());
            } else if (state.equals(CallState.INCOMING) && isConnected() == false) {
                Logger.d(TAG, "PING-PONG !!!!!Hang Up REJECT" + wrapper);
                if (wrapper.pendingFlag.get() == false) {
                    hangupCallRet = wrapper.declineCall();
                    wrapper.pendingFlag.set(true);
                }
            } else {
                Logger.d(TAG, "PING-PONG !!!!!Hang Up hangup" + wrapper);
                if (wrapper.pendingFlag.get() == false) {
                    hangupCallRet = wrapper.hangupCall(state);
                    wrapper.pendingFlag.set(true);
                }
            }
            return hangupCallRet;
        }
    }

    /**
     * Unlike `hangUp`, this and the two methods below ignore and leave `pendingFlag` unchanged.
     */
    public boolean hangUpFake() {
        synchronized (sessionLock) {
            Logger.d(TAG, "PING-PONG !!!!!hangUpFakeCall " + wrapper);
            return wrapper.hangupFakeCall(state);
        }
    }

    public boolean hangUpAnswering() {
        synchronized (sessionLock) {
            Logger.d(TAG, "PING-PONG !!!!!hangUpAnsweringCall " + wrapper);
            return wrapper.hangupAnsweringCall(state);
        }
    }

    public boolean hangUpResult() {
        synchronized (sessionLock) {
            Logger.d(TAG, "PING-PONG !!!!!hangupCallResult " + wrapper);
            return wrapper.hangupCallResult(state);
        }
    }

    /**
     * Closes the call if already TERMINATED, otherwise reports failure with the state and
     * connection status; `pendingFlag` is not consulted.
     */
    public boolean failCall() {
        synchronized (sessionLock) {
            Logger.d(TAG, "!!!!!FAIL " + wrapper);
            return ((state.equals(CallSession.CallState.TERMINATED)) ? wrapper.closeCall() : wrapper.failCall(state, isConnected()));
        }
    }

    public boolean closeCall() {
        synchronized (sessionLock) {
            return wrapper.closeCall();
        }
    }

    /**
     * Local hold: refused when the session is inactive or `ready` is already set. Producers pause
     * on `ready || held`, so a hold from either side keeps them paused.
     */
    public boolean hold(){
        if (isActive() == false || isReady()) {
            return false;
        }

        boolean retval;

        setReady(true);
        if (audioProducer != null) {
            audioProducer.setPaused(ready || held);
        }

        if (videoProducer != null) {
            Logger.d(TAG, "PING-PONG holdCall() mVideoProducer.setOnPause");
            videoProducer.setOnPause(ready || held);
        }

        if (audioConsumer != null) {
            audioConsumer.pause();
        }

        // Returns the wrapper's hold result; local media is already paused whatever it returns.
        retval = wrapper.holdCall();

        return retval;
    }

    /**
     * Same pausing as `hold`, with no guard and no signalling, because the other side started the
     * hold.
     */
    public void remoteHold() {

        setHeld(true);
        if (audioProducer != null) {
            audioProducer.setPaused(ready || held);
        }

        if (videoProducer != null) {
            Logger.d(TAG, "PING-PONG remoteHold() mVideoProducer.setOnPause");
            videoProducer.setOnPause(ready || held);
        }

        if (audioConsumer != null) {
            audioConsumer.pause();
        }
    }


    /**
     * Refused unless a local hold is set. After a local resume while the remote side still holds,
     * `held` keeps producers paused and the consumer stays paused, but `resumeCall` is still sent.
     */
    public boolean resume(){
        if (isActive() == false || isReady() == false) {
            return false;
        }
        boolean retval;

        setReady(false);
        if (audioProducer != null) {
            audioProducer.setPaused(ready || held);
        }

        if (videoProducer != null) {
            Logger.d(TAG, "PING-PONG resumeCall() mVideoProducer.setOnPause");
            videoProducer.setOnPause(ready || held);
        }

        if (audioConsumer != null && ready == false && held == false) {
            audioConsumer.resume();
        }
        retval = wrapper.resumeCall();

        return retval;
    }

    /**
     * Audio playback resumes only if there is also no local hold.
     */
    public void remoteUnHold() {
        setHeld(false);
        if (audioProducer != null) {
            audioProducer.setPaused(ready || held);
        }

        if (videoProducer != null) {
            Logger.d(TAG, "PING-PONG remoteUnHold() mVideoProducer.setOnPause");
            videoProducer.setOnPause(ready || held);
        }

        if (audioConsumer != null && ready == false && held == false) {
            audioConsumer.resume();
        }
    }

    public boolean isAudioEnabled() {
        return audioProducer != null && audioProducer.isEnabled();
    }

    public void setAudioMuted(boolean mute) {
        if (audioProducer != null) {
            audioProducer.setMuted(mute);
        }
    }

    public boolean sendDigit(String digit) {
        return wrapper.sendDtmfTone(digit);
    }

    /**
     * The raw string is stored before parsing; on an IOException `callInfo` keeps its earlier
     * value.
     */
    public void setCallInfo(String jsonString) {
        callInfoJson = jsonString;
        ObjectMapper objectMapper = new ObjectMapper();
        Logger.d(TAG, "SETTING CALLINFO!!!!!" + jsonString);
        try {
            callInfo = objectMapper.readValue(jsonString, new TypeReference<CallInfo>() {});
        } catch (IOException e) {
            Logger.d(TAG, "CALL INFO FAIL!!!!!" + jsonString);
            Logger.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Stores the value in the wrapper's declined flag, the same flag `isVideoCall` reads back.
     */
    public void setWrapperMuted(boolean muted) {
        wrapper.setDeclined(muted);
    }

    public boolean isVideoCall() {
        return wrapper.isDeclined();
    }

    /**
     * Reads the wrapper's voip flag, which `createFakeOutgoing` sets and `chooseAudioCodecs` and
     * `buildUi` use.
     */
    public boolean isAudioOnly() {
        return wrapper.isVoip();
    }

    /**
     * Width and height are 0 when no video producer exists.
     */
    public int getVideoWidth() {
        return videoProducer != null ? videoProducer.getWidth() : 0;
    }

    public int getVideoHeight() {
        return videoProducer != null ? videoProducer.getHeight() : 0;
    }

    // render
    public boolean isRendering() {
        return videoConsumer != null ? videoConsumer.isRendering() : false;
    }

    public void stopRendering() {
        if (videoConsumer != null) {
            videoConsumer.stopRendering();
        }
    }

    /**
     * In the code shown, this is the only caller of `initMedia`, so it must run before the state
     * reaches IN_CALL for `setState` to start the audio.
     */
    public void startRendering() {
        initMedia();
        if (videoConsumer != null) {
            videoConsumer.startRendering();
        }
    }

    // Fails the call if it is still not established when the timer fires.
    private final TimerTask suicideTask = new TimerTask() {
        @Override
        public void run() {
            // Does nothing once IN_CALL or TERMINATED, defers to a pending extended timer, and
            // fails the call only if the session is still registered.
            if (state != CallState.IN_CALL && state != CallState.TERMINATED) {
                Logger.d(TAG, "PING-PONG mTimerTaskSuicide mState = " + state);
                Logger.d(TAG, "PING-PONG mTimerTaskSuicide mConnectionState = " + connectionState);
                String mykey = getIpAddress();
                Logger.d(TAG, "PING-PONG mTimerTaskSuicide sessionId = " + mykey);
                AvSession session2 = findSession(mykey);
                Logger.d(TAG, "PING-PONG mTimerTaskSuicide session = " + session2);

                if (findSession(mykey) != null && suicideTimerExtended == null) {
                    Logger.d(TAG, "PING-PONG mTimerTaskSuicide failCall()");
                    failCall();
                }
            }
            // Runs in every case, so after firing the field is null and `resetSuicideTimer` skips
            // cancelling it.
            suicideTimer.cancel();
            suicideTimer = null;
        }
    };

    /**
     * Scheduled for 45 s by `resetSuicideTimer`; the same check as the first task but with no
     * timer to defer to.
     */
    private final TimerTask suicideTaskExtended = new TimerTask() {
        @Override
        public void run() {
            if (state != CallState.IN_CALL && state != CallState.TERMINATED) {
                Logger.d(TAG, "PING-PONG mTimerTaskSuicideExtended mState = " + state);
                Logger.d(TAG, "PING-PONG mTimerTaskSuicideExtended mConnectionState = " + connectionState);
                String mykey = getIpAddress();
                Logger.d(TAG, "PING-PONG mTimerTaskSuicideExtended sessionId = " + mykey);
                AvSession session2 = findSession(mykey);
                Logger.d(TAG, "PING-PONG mTimerTaskSuicideExtended session = " + session2);

                if (findSession(mykey) != null) {
                    Logger.d(TAG, "PING-PONG mTimerTaskSuicideExtended failCall()");
                    failCall();
                }
            }
            suicideTimerExtended.cancel();
            suicideTimerExtended = null;
        }
    };

    /**
     * Runs on TERMINATED but has an empty body; pending suicide tasks still fire and skip failing
     * because the state is TERMINATED.
     */
    private void clearTimers() {
    }

    public boolean isHeadsetFlag() {
        return headsetFlag;
    }

    public void setHeadsetFlag(boolean headsetFlag) {
        this.headsetFlag = headsetFlag;
    }

    @Override
    public void onHeadsetDisconnected2() {
        Logger.d(TAG, "AUDIO-ROUT onHeadsetDisconnected()");
        if (ZangiEngine.getInstance().getAudioDevice().isAudioGoesByHeadset()) {
            Logger.d(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            onHeadsetRouted();
        }
    }

    @Override
    public void onHeadsetConnected2() {
        Logger.d(TAG, "AUDIO-ROUT onHeadsetConnected()");

        try {
            Thread.sleep(500);
        } catch (Exception ignore) { }

        if (ZangiEngine.getInstance().getAudioDevice().isAudioGoesByHeadset()) {
            Logger.d(TAG, "AUDIO-ROUT onHeadsetConnected() isAudioGoesByHeadset() = true");
            onHeadsetRouted();
        }
    }

    @Override
    public void onBluetoothRouted() {
        RouteType routeType = RouteType.ROUTING_BLUETOOTH;
        if (audioProducer != null)
            audioProducer.changeRoute(routeType.getValue());
        Logger.d(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routeType);
        Logger.d(TAG, "AUDIO-ROUT audioRoutedToBluetooth()");
    }

    @Override
    public void onHeadsetRouted() {
        AudioProcessSettings currentSettings = DeviceAudioSettings.loadSettings();
        RouteType routeType = RouteType.ROUTING_HEADSET_HARDWARE_CONNECTED;
        if (currentSettings.headsetOff) {
            routeType = ZangiEngine.getInstance().getAudioDevice().getRouteType();
        }
        if (audioProducer != null) {
            audioProducer.changeRoute(routeType.getValue());
        }
        Logger.d(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routeType);
        Logger.d(TAG, "AUDIO-ROUT audioRoutedToHeadset()");
    }

    @Override
    public void onSpeakerRouted() {
        RouteType routeType = RouteType.ROUTING_SPEAKER;
        if (audioProducer != null)
            audioProducer.changeRoute(routeType.getValue());
        Logger.d(TAG, "AUDIO-ROUT AppMediaRoutingType = " + routeType);
        Logger.d(TAG, "AUDIO-ROUT audioRoutedToSpeakerPhone()");
    }

    public boolean isFakeCallState() {
        return fakeCallState;
    }

    /**
     * Set only by `startCall` while a fake call is pending.
     */
    public boolean isFakeCallStarted() {
        return fakeCallStarted;
    }

    public void setAnswered(boolean answered) {
        this.answered2 = answered;
    }

    public boolean isAnswered() {
        return answered2;
    }

    public boolean isCallPending() {
        return callPending;
    }

    public void setCallPending(boolean callPending) {
        this.callPending = callPending;
    }

    /**
     * The extended timer is assigned before the first timer is cancelled, so a first task running
     * at that moment sees it and does not fail the call; the call then has 45 s to reach IN_CALL.
     */
    public void resetSuicideTimer() {
        suicideTimerExtended = new NamedTimer("AV session suicide timer");
        suicideTimerExtended.schedule(suicideTaskExtended, 45000);

        if (suicideTimer != null) {
            suicideTimer.cancel();
            suicideTimer.purge();
            suicideTimer = null;
            if (suicideTask != null) {
                suicideTask.cancel();
            }
        }
    }

    /**
     * Returns 0 for any other connection.
     */
    public int compareSessions(SignalConnection other) {
        return 0;
    }

    /** Held by either side. */
    public boolean isOnHold() {
        return isLocalHeld() || isRemoteHeld();
    }

    // The call screens' mute button: its state lives with the call, the microphone follows it.
    private boolean muteSelected;

    public boolean isMuteSelected() {
        return muteSelected;
    }

    /**
     * The flag is kept even without an audio producer, but `initMedia` does not reapply it to a
     * producer it creates later.
     */
    public void setMuteSelected(boolean selected) {
        muteSelected = selected;
        setMuted(selected);
    }

    /** The device turned: the camera preview turns with it (degrees back to portrait: 0, 90, 180, 270). */
    public void setPreviewRotation(boolean apply, int degrees) {
        if (videoProducer != null) {
            videoProducer.setPreviewRotation(apply, degrees);
        }
    }
}
