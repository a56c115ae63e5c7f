/*
 * Static bridge between Java and the native calling library. Most members are native methods
 * declared directly. The underscore wrappers for call set-up and teardown post the native call to
 * one background InviteHandlerThread. They then raise a synthetic RtmpEvent for the session on
 * rtmpCallBack at once, so the listener sees the event before the queued native call runs. Public
 * static handlers forward events, service responses, chat messages and statistics to listeners
 * stored in shared static fields by the setters. The RTMP and status listeners are used without
 * null checks, so they must be set before any path reaches them.
 */
package com.zalrebex.zangi.core.wrapper;

import android.os.Handler;
import android.os.HandlerThread;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.RtmpEvent;
import com.zalrebex.zangi.core.RtmpEventType;
import com.zalrebex.zangi.core.model.http.AudioProcessSettings;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.util.Logger;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * ZangiWrapper is a Java interface to the native library
 */
public class ZangiWrapper {

    /**
     * Set only through the setters below and read on each forwarded event; nothing here clears
     * them.
     */
    private static MessageListener msgCallBack;
    private static RtmpEventListener rtmpCallBack;
    private static StatusListener requestCallBack;
    /**
     * Held weakly, so registering a statistics listener does not keep it reachable; the handlers
     * skip it once it is collected.
     */
    private static WeakReference<StatisticsListener> statisticListener;

    public static native void init(String appPath, String documentsPath);

    public static native int start(String server, int port,
                            String user, String password, String phoneNumber,
                            String instanceId, String appVersion, String client,
                            String country, String language, String token,
                            int message_flag, int notification_flag,
                            AudioProcessSettings settings, int width, int height, int logLevel);

    public static native int stop();

    public static native int prepareCall(String toId);

    /**
     * Passes the native result through unchanged, unlike the wrappers that post to the handler
     * thread.
     */
    public static int prepareCall_(String sessionId) {
        return prepareCall(sessionId);
    }

    public static native int trying(String toId, String name, String altId,
                                    String imageURL, int rate);

    /**
     * Fixes the rate argument at 2, the same value the accept and call paths use.
     */
    public static int trying_(String toId, String name, String altId, String imageURL){

        return trying(toId, name, altId, imageURL, 2);

    }

    public static native int isConnected();

    public static native int requestUserStatus(String to);

    public static native int requestUsersStatus(String to);

    public static native int sendMessage(byte[] to, byte[] message);

    public static native int messageProcessEnd(String msgId);

    public static native int checkMessageStatus(String msgId);

    public static native int sendDeliveryMessage(String to);

    public static native int sendChatGroupINFO(String to);

    public static native int sendChangeGroupAvatar(String to);

    public static native int sendChangeGroupName(String to);

    public static native int sendJoinGroup(String to);

    public static native int sendLeaveFromGroup(String to);

    public static native int sendCreateGroup(String to);

    public static native int sendKickMemberFromGroup(String to);

    public static native int sendInviteMembersToJoinGroup(String to);

    public static native int sendMessageJoinSecret(String to);

    public static native int sendMessageLeaveSecret(String to);

    public static native int sendMessageSeen(String to);

    public static native int sendDtmf(String sessionId, String digit);

    public static native int hangupCall(String sessionId);

    /**
     * For NONE only the closed event is raised. For any other state, null included since
     * NONE.equals(null) is false, the native hangup is queued first. The return is always 0,
     * whatever hangupCall later gives.
     */
    public static int hangupCall_(String sessionId, CallSession.CallState callState) {
        if (!CallSession.CallState.NONE.equals(callState)) {
            InviteHandlerThread.getInstance().hangupCallAsync(sessionId);
        }
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onRtmpEvent(event);
        return 0;
    }

    /**
     * No native call is made: only the closed event is raised, callState is not read, and 1 is
     * returned.
     */
    public static int hangupFakeCall(String sessionId, CallSession.CallState callState) {
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }

    /**
     * Same queuing rule as hangupCall_, but the event raised is RTMP_STATUS_CLOSE_ANSWERING and
     * the return is 1.
     */
    public static int hangupAnsweringCall(String sessionId, CallSession.CallState callState) {
        if (!CallSession.CallState.NONE.equals(callState)) {
            InviteHandlerThread.getInstance().hangupCallAsync(sessionId);
        }
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_STATUS_CLOSE_ANSWERING);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }

    /**
     * Same as hangupAnsweringCall, but the event raised is RTMP_STATUS_CLOSE_CALL_RESULT.
     */
    public static int hangupCallResult(String sessionId, CallSession.CallState callState) {
        if (!CallSession.CallState.NONE.equals(callState)) {
            InviteHandlerThread.getInstance().hangupCallAsync(sessionId);
        }
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_STATUS_CLOSE_CALL_RESULT);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }


    public static native int closeCall(String sessionId);

    /**
     * Queues the native close with no state check, then raises the closed event and returns 0.
     */
    public static int closeCall_(String sessionId) {
        InviteHandlerThread.getInstance().closeCallAsync(sessionId);
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_CLOSED);
        rtmpCallBack.onRtmpEvent(event);

        return 0;
    }

    public static native int acceptCall(String sessionId, String toId, String altId,
                                 String imageURL, int rate);

    /**
     * Unless canceled, runs the native accept on the calling thread with rate 2, then raises the
     * accepted event either way. It returns the native result, or 0 when canceled. sessionId is
     * its third parameter but the first of the native acceptCall.
     */
    public static int acceptCall_(String toId, String altId,
                                  String sessionId, String imageURL, boolean canceled) {
        int ret = 0;
        if (!canceled) {
            ret = acceptCall(sessionId, toId, altId, imageURL, 2);
        }
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_ACCEPTED);
        rtmpCallBack.onRtmpEvent(event);
        return ret;
    }

    public static native int holdCall(String sessionId, boolean isHold);

    public static int holdCall_(String sessionId, boolean isHold) {
        return holdCall(sessionId, isHold);
    }

    /**
     * The native step is chosen by state. INCOMING and not canceled queues a decline; any other
     * state but NONE queues a hangup, including INCOMING with canceled true; NONE queues nothing.
     * The failed event is raised in every case, and 1 is returned.
     */
    public static int failCall(CallSession.CallState state, boolean canceled, String sessionId) {
        if (CallSession.CallState.INCOMING.equals(state) && !canceled) {
            InviteHandlerThread.getInstance().declineCallAsync(sessionId);
        } else if (!CallSession.CallState.NONE.equals(state)) {
            InviteHandlerThread.getInstance().hangupCallAsync(sessionId);
        }
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_FAILED);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }

    public static native int declineCall(String sessionId);

    /**
     * A canceled call skips the native decline but still raises the canceled event; the return is
     * always 1.
     */
    public static int declineCall_(String sessionId, boolean canceled) {
        if (!canceled) {
            InviteHandlerThread.getInstance().declineCallAsync(sessionId);
        }
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_CANCELED);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }

    public static native int sendUserStatus(String statusMessage);


    /**
     * Private: within this class only InviteHandlerThread.startCallAsync reaches it, so other
     * callers go through call_.
     */
    private static native int call(String to,
                                   String sessionType,
                                   String from,
                                   String fromName,
                                   int rate,
                                   String sessionId,
                                   String desc,
                                   int qualityScore,
                                   String diversityType);

    /**
     * Queues the native call with the arguments as given and raises the outgoing-call event
     * straight away. It returns 1 whatever the native call gives, since that result is only logged
     * on the handler thread.
     */
    public static int call_(String to, String sessionType,
                            String from, String imageURL,
                            int rate, String sessionId,
                            String desc, int qualityScore,
                            String diversityType) {

        InviteHandlerThread.getInstance().startCallAsync(to, sessionType, from, imageURL, rate, sessionId, desc,qualityScore, diversityType);

        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }

    /**
     * Raises the outgoing-call event for sessionId without any native call; every other argument
     * is unused.
     */
    public static int callFake(String to, String sessionType,
                               String from, int rate,
                               String sessionId, int port,
                               int phones) {
        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        rtmpCallBack.onRtmpEvent(event);
        return 1;
    }

    /**
     * Private: within this class only InviteHandlerThread.startVoipCallAsync reaches it.
     */
    private static native int callVoip(String to,
                                       String from,
                                       String fromName,
                                       int rate,
                                       String sessionId,
                                       String URL,
                                       int qualityScore);

    /**
     * VoIP counterpart of call_: queues callVoip, raises the outgoing-call event at once and
     * returns 1.
     */
    public static int callVoip_(String to, String sessionType,
                                String from, int rate,
                                String sessionId, String desc, int qualityScore) {

        InviteHandlerThread.getInstance().startVoipCallAsync(to, sessionType, from, rate, sessionId, desc, qualityScore);

        final RtmpEvent event = new RtmpEvent(null, null, sessionId, null, null,
                RtmpEventType.RTMP_CALL_EVENT_TYPE_OUTGOINGCALL);
        rtmpCallBack.onRtmpEvent(event);
            return 1;

    }

    public static native int unRegister(boolean b);

    public static native int fileTransferReject(String fileTransferID, String sessionId);

    public static native int fileTransferAccept(String fileTransferID, String sessionId, String filePath);

    public static native int fileTransferSendFile(String to, String fTitle, String fPath, int isDelivery);

    public static native int fileTransferCancel(String fileTransferID, String sessionId);

    public static native int setSpeakerphoneOn(boolean audio);

    public static native int startVideo();

    public static native int stopVideo();

    public static native int sendVideo(byte[] d, int width, int height, int width2, int h2);

    public static native void sendAudio(byte[] data, int size);

    public static native int reconnect(int new_conn);

    public static native int videoOn(boolean videoOn);

    public static native int sendPing();

    public static native int getAudio(byte[] b, int size);

    /**
     * True only when the native sendPing returns a positive value; 0 or a negative value counts as
     * not sent.
     */
    public static boolean isPingSent() {
        return sendPing() > 0;
    }

    public static native long getLastPacketTime();

    public static native long getLastCallTrafficBytes();

    public static native long getEncriptionKey(boolean reset);

    public static native int setVideoHandler(ProxyVideoConsumerCallback handler);

    public static native int initAudioProcess(int samplerate, int channelNum);

    public static native int getAudioBlockCountry();

    public static native void setAudioBlockCountry(int blockNum);

    public static native int canChangeResolution();

    public native static int changeVideoResolution(int newWidth, int newHeight);

    public native static int convertForMediaConverter(ByteBuffer inputBuf, ByteBuffer outputBuff, int inWidth, int inHeight, int outWidth, int outHeight, int rotation);

    public static native void onNetChange(int networkType);

    public static native void initVideoSession(int width, int height);

    public static native void updateAudioSettings(AudioProcessSettings settings);

    public static native int setAppState(boolean isForeground);

    public native static int destroyAudioProcess();

    public static native int getVideoResoultion();

    public static native int getAudioRate();

    public static native int getVideoBitrate();

    public static native int httpRequest(String url, String method, String body);

    public static native int sendTyping(String to, boolean isTyping);

    public static native String getUrlByType(int type);

    /**
     * Forwards with no null check, so rtmpCallBack must be set before any event arrives here.
     */
    public static void eventHandler(RtmpEvent event) {
        rtmpCallBack.onRtmpEvent(event);
    }

    public static void statisticsHandler(int bytesReceived,
                                         int bytesReceivedLastPeriod,
                                         double packetLossAverage,
                                         double lastJitter,
                                         double jitterAverage,
                                         int averageDelay,
                                         int maxDelay) {
        // Returns early, without logging, when no listener was registered or it has been
        // collected. The referent is read into a local once, so it cannot vanish between the check
        // and the call.
        if (statisticListener == null) {
            return;
        }
        final StatisticsListener listener = statisticListener.get();
        if (listener == null) {
            return;
        }
        listener.updateStatistic(bytesReceived, bytesReceivedLastPeriod, packetLossAverage, lastJitter,
                jitterAverage, averageDelay, maxDelay);
        Logger.debug("statisticsHandler", String.format("statisticsHandler rx=%d, tx=%d, av=%f", bytesReceived, bytesReceivedLastPeriod, packetLossAverage));
    }

    public static void statisticsBCHandler(int bytesReceived,
                                           int np,
                                           int total) {
        // Unlike statisticsHandler, the debug line is written even when no listener receives the
        // numbers.
        if (statisticListener!=null && statisticListener.get()!=null) {
            statisticListener.get().updateBCStatistic(bytesReceived, np, total);
        }
        Logger.debug("statisticsBCHandler",String.format("statisticsBCHandler boundleCount=%d",bytesReceived));
    }

    public static void statisticsAcceptTimeHandler(int acceptTime) {
        Logger.debug("statisticsAcceptTimeHandler",String.format("statisticsAcceptTimeHandler acceptTime=%d",acceptTime));
    }


    /**
     * Asks the engine's network service for the local address and turns null into an empty string,
     * so callers never get null.
     */
    public static String getIpAddress() {
        final String ipAddress = ZangiEngine.getInstance().getNetworkService().getLocalIpAddress(true);
        Logger.info("ZangiWrapper", "getIpAddress = " + ipAddress);
        return ipAddress == null ? "" : ipAddress;
    }

    public static void chatHandler(MessageEvent event) {
        // A message that arrives with no listener set is dropped silently.
        if (msgCallBack != null) {
            msgCallBack.onMessage(event);
        }
    }
    public static void serviceHandler(String service, String response) {
        // Unlike chatHandler there is no null check, so requestCallBack must be set first.
        requestCallBack.onStatus(service, response);
        Logger.debug("serviceHandler", service+response);
    }

    public static void serviceHandler(byte []serviceByte, byte[]responseByte) {
        // Both arrays must be non-null, otherwise the call is logged as an error and dropped. The
        // response is decoded as UTF-8, the service name with the platform default charset.
        if(serviceByte != null && responseByte != null) {
            String service = new String(serviceByte);
            String response = new String(responseByte, Charset.forName("UTF-8"));
            serviceHandler(service, response);
        } else {
            Logger.error("ZangiWrapper", "Got null in serviceHandler(byte[], byte[])");
        }
    }

    public static void setRtmpCallBack(RtmpEventListener rtmpCallBack) {
        ZangiWrapper.rtmpCallBack = rtmpCallBack;
    }

    public static void setRequestCallBack(StatusListener requestCallBack) {
        ZangiWrapper.requestCallBack = requestCallBack;
    }

    public static void setMsgCallBack(MessageListener msgCallBack) {
        ZangiWrapper.msgCallBack = msgCallBack;
    }

    /**
     * A null reference, or one whose target has been collected, makes the statistics handlers skip
     * forwarding.
     */
    public static void setStatisticListener(WeakReference<StatisticsListener> statisticListener) {
        ZangiWrapper.statisticListener = statisticListener;
    }

    /**
     * One background thread that runs the queued native call operations one at a time, in the
     * order they were posted, off the caller's thread.
     */
    public static class InviteHandlerThread extends HandlerThread {
        Handler handler = null;
        static InviteHandlerThread instance;

        /**
         * start() must come before getLooper(), which returns null for a thread not yet started.
         * The handler is then bound to this thread's looper, so posted runnables run here.
         */
        InviteHandlerThread() {
            super("InviteHandlerThread");
            start();
            handler = new Handler(getLooper());
        }

        /**
         * Created on first use; after releaseInstance, the next call builds a fresh thread.
         */
        public static InviteHandlerThread getInstance() {
            if (instance == null) {
                instance = new InviteHandlerThread();
            }
            return instance;
        }

        /**
         * quit() stops the looper, and runnables still queued are dropped rather than run.
         * Clearing instance lets getInstance start a new thread.
         */
        public static void releaseInstance() {
            if (instance != null) {
                synchronized (instance) {
                    instance.quit();
                }
                instance = null;
            }
        }

        /**
         * Each async method only posts a runnable and returns. The native result is logged on the
         * handler thread and never reaches the caller.
         */
        synchronized void startCallAsync(final String to, final String sessionType, final String from,
                                         final String imageUrl, final int rate, final String sessionId,
                                         final String dialerName, final int qualityScore, final String diversityType) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int res = call(to, sessionType, from, imageUrl, rate, sessionId, dialerName, qualityScore, diversityType);
                    Logger.info("InviteHandlerThread", "call_ res = " + res);
                }
            });
        }

        synchronized void startVoipCallAsync(final String to, final String sessionType, final String from,
                                             final int rate, final String sessionId,
                                             final String diversityType, final int qualityScore) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int res = callVoip(to, sessionType, from, rate, sessionId, diversityType, qualityScore);
                    Logger.info("InviteHandlerThread", "call_ res = " + res);
                }
            });
        }


        /**
         * Calls acceptCall_ rather than the native accept directly, so the accepted event is
         * raised from this thread after the native accept returns.
         */
        synchronized void acceptCallAsync(final String from, final String altId,
                                          final String sessionId, final String imageUrl,
                                          final boolean canceled) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int res = acceptCall_(from, altId, sessionId, imageUrl, canceled);
                    Logger.info("InviteHandlerThread", "acceptCall_ res = " + res);
                }
            });
        }

        synchronized void hangupCallAsync(final String sessionId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int res = hangupCall(sessionId);
                    Logger.info("InviteHandlerThread", "hangupCall res = " + res);
                }
            });
        }

        synchronized void declineCallAsync(final String sessionId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int res = declineCall(sessionId);
                    Logger.info("InviteHandlerThread", "declineCall res = " + res);
                }
            });
        }

        synchronized void closeCallAsync(final String sessionId) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int res = closeCall(sessionId);
                    Logger.info("InviteHandlerThread", "closeCall res = " + res);
                }
            });
        }
    }
}
