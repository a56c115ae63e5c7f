/*
 * Turns call-signalling broadcasts into local side effects and UI events. Each intent carries
 * invite event args. handleInviteEvent looks up the AvSession by its id, then switches on the
 * event type. Each case drives ringtone, ringback, tones and one-shot sounds through
 * NotificationEngine's audio, takes or releases the application power lock, and moves the owning
 * NativeService into or out of the foreground. Most cases then re-broadcast a matching UI event as
 * a sticky broadcast. Foreground state lives in one flag shared by the start and stop helpers, so
 * a repeated start or stop does nothing until the opposite call has run.
 */
package com.zalrebex.zangi.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.core.events.CallEventType;
import com.zalrebex.zangi.core.events.UiEventType;
import com.zalrebex.zangi.core.events.ZangiEventArgs;
import com.zalrebex.zangi.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.simusamobi.voip.R;

/**
 * There is only a one-argument constructor, so the system cannot create this receiver from a
 * manifest entry. It has to be built with its service and registered at runtime.
 */
public class InviteReceiver extends BroadcastReceiver {
    private static final String TAG = InviteReceiver.class.getCanonicalName();
    /**
     * Set only when startOnForegroundService actually calls startForeground, and cleared only when
     * stopOnForegroundService calls stopForeground. It starts false.
     */
    private boolean onForegroundMode = false;
    /**
     * The service whose foreground state this receiver toggles. It is used without a null check by
     * both foreground helpers.
     */
    private NativeService mNativeServiceInstance;

    public InviteReceiver(NativeService service) {
        mNativeServiceInstance = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "!!!!!Handle Invite");
        // All handling lives in handleInviteEvent, which is public, so the same logic can also run
        // on an intent that did not arrive as a broadcast.
        handleInviteEvent(intent, context);
    }

    /**
     * The intent must hold a ZangiInviteEventArgs under EXTRA_ARGS whose session id names a live
     * AvSession. Most ending cases share one order: close and release the session, silence the
     * ringtone, ringback and tones, play a one-shot sound, release audio, drop the power lock,
     * leave the foreground, and only then broadcast the UI event.
     */
    public void handleInviteEvent(Intent intent, Context context) {
        ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
        // A missing extra only logs. No audio is stopped, the foreground state is untouched and no
        // UI event is sent.
        if (args == null) {
            Logger.error(TAG, "!!!!!Invalid event args");
            return;
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getSessionId());

        AvSession session = AvSession.findSession(args.getSessionId());
        // An unknown session id tears down everything a call could have started: ringback,
        // ringtone, tones, playback, audio, power lock and foreground. It plays the call-drop
        // sound in between. No UI event follows, because there is no session to build UI data
        // from.
        if (session == null) {
            Logger.debug(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            NotificationEngine.getInstance().getAudio().stopRingback();
            NotificationEngine.getInstance().getAudio().stopRingtone();
            NotificationEngine.getInstance().getTones().stopTones();
            NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
            NotificationEngine.getInstance().getAudio().stopPlayback();
            NotificationEngine.getInstance().getAudio().releaseAudio();
            ZangiMainApplication.releasePowerLock();
            stopOnForegroundService(context);
            return;
        }
        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + session);

        // The media type comes from the event args, not from the session. So the audio/video
        // checks below follow what the event reports.
        MediaType mediaType = args.getMediaType();
        Logger.error(TAG, "!!!!!Native invite: " + args.getEventType());
        // Event types without a case fall to default and are ignored. No UI event is sent for
        // them.
        switch (args.getEventType()) {
            case INCOMING:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.getId());
                // Incoming events for other media types get no ringtone, notification or UI event.
                if (MediaType.isAudioOrVideo(mediaType)) {
                    Logger.debug(TAG, "Native Incoming !!!!!!!!!!" + session);
                    if (session != null) {
                        // The session id is stored in MainZangiActivity's shared arguments, so a
                        // call screen opened later can find the ringing session.
                        MainZangiActivity.getArguments().putString("com.simusamobi.voip.AV_SESSION_ID", args.getSessionId());
                        // Uses the same notification id as the outgoing case. While the service is
                        // already in the foreground, this start is a no-op, so the notification
                        // already shown stays.
                        startOnForegroundService(context, 19833892, ((NotificationEngine) NotificationEngine.getInstance()).createCallNotification(R.drawable.call_notification_icon, context.getString(R.string.string_call_incoming)));
                        MainZangiActivity.getArguments().putInt(Constants.callScreenAction, 0);
                        ((NotificationEngine) NotificationEngine.getInstance()).getBackend().hasPermission();
                        // Any ringback left over is stopped before the incoming ringtone is
                        // prepared. playRingtone and startRingtoneLoop then run in that order.
                        NotificationEngine.getInstance().getAudio().stopRingback();
                        NotificationEngine.getInstance().getAudio().prepareIncoming();
                        NotificationEngine.getInstance().getAudio().playRingtone(R.raw.rington);
                        NotificationEngine.getInstance().getAudio().startRingtoneLoop();
                        // The power lock taken here is released by the ending cases and by the
                        // unknown-session path.
                        ZangiMainApplication.acquirePowerLock();
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMING, session.getMedia(), args.getPayload(), session.buildUi()));
                    }
                }
                break;
            case INFO:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.getId());
                // INFO only forwards the payload to the UI. The media check has no effect on what
                // is sent.
                MediaType.isAudioOrVideo(mediaType);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INFO, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            // OUTGOING and INPROGRESS share one path, and nothing happens once the session reports
            // itself connected. For example, OUTGOING followed by INPROGRESS restarts ringback and
            // sends a second OUTGOING UI event, but the second foreground start is ignored.
            case OUTGOING:
            case INPROGRESS:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.getId());
                if (MediaType.isAudioOrVideo(mediaType)) {
                    if (!session.isConnected()) {
                        // Stopping ringback before starting it makes a repeat event restart it
                        // rather than call startRingback on one already running.
                        NotificationEngine.getInstance().getAudio().stopRingback();
                        NotificationEngine.getInstance().getAudio().startRingback();
                        NotificationEngine.getInstance().getTones().startTones();
                        ZangiMainApplication.acquirePowerLock();
                        startOnForegroundService(context, 19833892, ((NotificationEngine) NotificationEngine.getInstance()).createCallNotification(R.drawable.call_notification_icon, context.getString(R.string.string_call_outgoing)));
                        Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.getId());
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.OUTGOING, session.getMedia(), args.getPayload(), session.buildUi()));
                    }
                }
                break;
            case CONNECTED:
                // Only the local side's setup sound is stopped: the ringtone for an incoming call,
                // the tones for an outgoing one.
                if (session.isIncoming()) {
                    NotificationEngine.getInstance().getAudio().stopRingtone();
                } else {
                    NotificationEngine.getInstance().getTones().stopTones();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CONNECTED, session.getMedia(), args.getPayload(), session.buildUi()));
                // falls through to switch the foreground notification to the in-call one
            case EARLY_MEDIA:
                // Leaving the foreground first clears onForegroundMode, so the following start
                // really posts the in-call notification under its own id. Without the stop, the
                // start would be ignored and the call-setup notification would remain. For non
                // audio/video media the foreground is left as it was.
                if (MediaType.isAudioOrVideo(mediaType)) {
                    stopOnForegroundService(context);
                    startOnForegroundService(context, 19833898, ((NotificationEngine) NotificationEngine.getInstance()).createInCallNotification(R.drawable.call_notification_icon, context.getString(R.string.string_incall)));
                    break;
                }
                break;
            case RINGING:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.getId());
                // The two timestamps only bracket the media check in the log. RINGING itself just
                // forwards to the UI.
                Logger.debug(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
                MediaType.isAudioOrVideo(mediaType);
                Logger.debug(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RINGING, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case TERMWAIT:
            // TERMWAIT and TERMINATED end the call the same way. The session is released first,
            // but this local reference still supplies getMedia and buildUi for the final
            // broadcast.
            case TERMINATED:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.getId());
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().stopRingback();
                NotificationEngine.getInstance().getAudio().stopRingtone();
                NotificationEngine.getInstance().getTones().stopTones();
                NotificationEngine.getInstance().getAudio().stopPlayback();
                // The hang-up sound is skipped when the session's headset flag is set. Every other
                // teardown step still runs.
                if (session != null && !session.isHeadsetFlag()) {
                    NotificationEngine.getInstance().getAudio().playOnce(R.raw.hang_up);
                }
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.TERMINATED, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            // Same teardown as TERMINATED, except that the headset-gated sound is call_drop
            // instead of hang_up.
            case INCOMPLETEADDRESS:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.getId());
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().stopRingback();
                NotificationEngine.getInstance().getAudio().stopRingtone();
                NotificationEngine.getInstance().getTones().stopTones();
                NotificationEngine.getInstance().getAudio().stopPlayback();
                if (session != null && !session.isHeadsetFlag()) {
                    NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                }
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.INCOMPLETEADDRESS, session.getMedia(), args.getPayload(), session.buildUi()));

                break;
            case CLOSE_ANSWERING:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.getId());
                // Unlike TERMINATED, ringback is not stopped here, and call_drop plays whatever
                // the headset flag says.
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().stopRingtone();
                NotificationEngine.getInstance().getTones().stopTones();
                NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                NotificationEngine.getInstance().getAudio().stopPlayback();
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                if (session != null) {
                    // The UI event type is picked by call direction. A call that is not incoming
                    // reports CLOSE_ANSWERING_OUTGOING, an incoming one CLOSE_ANSWERING_INCOMING.
                    if (!session.isIncoming()) {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_OUTGOING, session.getMedia(), args.getPayload(), session.buildUi()));
                    } else {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_ANSWERING_INCOMING, session.getMedia(), args.getPayload(), session.buildUi()));
                    }
                }
                break;
            case CLOSE_CALL_RESULT:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.getId());
                // Same teardown as CLOSE_ANSWERING, followed by a single CLOSE_CALL_RESULT event
                // for either direction.
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().stopRingtone();
                NotificationEngine.getInstance().getTones().stopTones();
                NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                NotificationEngine.getInstance().getAudio().stopPlayback();
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                if (session != null) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.CLOSE_CALL_RESULT, session.getMedia(), args.getPayload(), session.buildUi()));
                }
                break;
            case FAILED:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.getId());
                // Full teardown including ringback, with an unconditional call_drop, then a FAILED
                // event.
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().stopRingback();
                NotificationEngine.getInstance().getAudio().stopRingtone();
                NotificationEngine.getInstance().getTones().stopTones();
                NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                NotificationEngine.getInstance().getAudio().stopPlayback();
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.FAILED, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case OTHER:
            // OTHER, SERVER_FAILURE and UNAVAILABLE tear the call down only for audio/video media.
            // The UI event is sent for every media type.
            case SERVER_FAILURE:
            case UNAVAILABLE:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.getId());
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AvSession.closeAndRelease(session);
                    NotificationEngine.getInstance().getTones().stopTones();
                    NotificationEngine.getInstance().getAudio().stopRingtone();
                    NotificationEngine.getInstance().getAudio().stopPlayback();
                    NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                    NotificationEngine.getInstance().getAudio().releaseAudio();
                    // Clears a window flag on the activity NotificationEngine reports as current.
                    // This is skipped when there is none.
                    if (NotificationEngine.getInstance().getCurrentActivity() != null) {
                        NotificationEngine.getInstance().getCurrentActivity().getWindow().clearFlags(4194304);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService(context);
                }

                // Maps the event type back to its UI type: UNAVAILABLE to UNAVAILABLE, OTHER to
                // OTHER, and the remaining case, SERVER_FAILURE, to SERVER_FAILURE.
                if (args.getEventType().equals(CallEventType.UNAVAILABLE)) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.UNAVAILABLE, session.getMedia(), args.getPayload(), session.buildUi()));
                } else if (args.getEventType().equals(CallEventType.OTHER)) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.OTHER, session.getMedia(), args.getPayload(), session.buildUi()));
                } else {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.SERVER_FAILURE, session.getMedia(), args.getPayload(), session.buildUi()));
                }
                break;
            case NOT_FOUND:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.getId());
                // Same media-gated teardown as UNAVAILABLE. The NOT_FOUND event is sent whatever
                // the media type.
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AvSession.closeAndRelease(session);
                    NotificationEngine.getInstance().getTones().stopTones();
                    NotificationEngine.getInstance().getAudio().stopRingtone();
                    NotificationEngine.getInstance().getAudio().stopPlayback();
                    NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                    NotificationEngine.getInstance().getAudio().releaseAudio();
                    if (NotificationEngine.getInstance().getCurrentActivity() != null) {
                        NotificationEngine.getInstance().getCurrentActivity().getWindow().clearFlags(4194304);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOT_FOUND, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case REQUEST_TIME_OUT:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.getId());
                // Same media-gated teardown again, with a REQUEST_TIME_OUT event sent for any
                // media type.
                if (MediaType.isAudioOrVideo(mediaType)) {
                    AvSession.closeAndRelease(session);
                    NotificationEngine.getInstance().getTones().stopTones();
                    NotificationEngine.getInstance().getAudio().stopRingtone();
                    NotificationEngine.getInstance().getAudio().stopPlayback();
                    NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                    NotificationEngine.getInstance().getAudio().releaseAudio();
                    if (NotificationEngine.getInstance().getCurrentActivity() != null) {
                        NotificationEngine.getInstance().getCurrentActivity().getWindow().clearFlags(4194304);
                    }
                    ZangiMainApplication.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REQUEST_TIME_OUT, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case BUSY:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.getId());
                // The session is released for any media type, and only the sounds depend on it
                // being audio/video. Unlike the other endings, this path neither stops playback
                // nor releases audio after playBusyTone.
                AvSession.closeAndRelease(session);
                if (MediaType.isAudioOrVideo(mediaType)) {
                    NotificationEngine.getInstance().getTones().stopTones();
                    NotificationEngine.getInstance().getAudio().stopRingtone();
                    NotificationEngine.getInstance().getAudio().playBusyTone();
                }
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.BUSY, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case REMOTE_HOLD:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.getId());
                // Remote hold starts the looping hold sound and mutes audio only if this side has
                // not also put the call on hold.
                if (!session.isLocalHeld()) {
                    NotificationEngine.getInstance().getAudio().playLoop(R.raw.hold);
                    NotificationEngine.getInstance().getAudio().muteAudio();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_HOLD, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case LOCAL_HOLD_OK:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.getId());
                // Once the local hold is confirmed, any playback, including a hold loop, is
                // stopped.
                NotificationEngine.getInstance().getAudio().stopPlayback();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_HOLD_OK, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case LOCAL_RESUME_OK:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.getId());
                // On a local resume, the hold loop and mute come back if the remote side still
                // holds the call. For example: remote holds, so the loop plays; local holds, so
                // LOCAL_HOLD_OK stops it; local resumes while the remote still holds, so it plays
                // again; the remote resumes, so REMOTE_RESUME stops it.
                if (session.isRemoteHeld()) {
                    NotificationEngine.getInstance().getAudio().playLoop(R.raw.hold);
                    NotificationEngine.getInstance().getAudio().muteAudio();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.LOCAL_RESUME_OK, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case REMOTE_RESUME:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.getId());
                NotificationEngine.getInstance().getAudio().stopPlayback();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.REMOTE_RESUME, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case NOCREDIT:
                ((NotificationEngine) NotificationEngine.getInstance()).cancelCallNotificationsIfOffline();
                NotificationEngine.getInstance().getTones().stopTones();
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                NotificationEngine.getInstance().getAudio().stopPlayback();
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NOCREDIT, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case VIDEO_ON:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getPayload());
                // The payload is logged and forwarded unchanged. No audio or foreground state
                // changes.
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.VIDEO_ON, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case MEDIA_UPDATED:
                // The session is looked up again by id. The UI update is suppressed while the call
                // is locally held.
                AvSession session1 = AvSession.findSession(args.getSessionId());
                Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!" + session1);
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.getId());
                if (!session1.isLocalHeld()) {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.getId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.MEDIA_UPDATED, session.getMedia(), args.getPayload(), session.buildUi()));
                }
                break;
            case NO_AUDIO:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.getId());
                // Same full teardown as FAILED, reported as NO_AUDIO.
                AvSession.closeAndRelease(session);
                NotificationEngine.getInstance().getAudio().stopRingback();
                NotificationEngine.getInstance().getAudio().stopRingtone();
                NotificationEngine.getInstance().getTones().stopTones();
                NotificationEngine.getInstance().getAudio().playOnce(R.raw.call_drop);
                NotificationEngine.getInstance().getAudio().stopPlayback();
                NotificationEngine.getInstance().getAudio().releaseAudio();
                ZangiMainApplication.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.NO_AUDIO, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case AUDIO:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.getId());
                // AUDIO is forwarded to the UI with no local audio change.
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.AUDIO, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            case POOR_CONNECTION:
                // Poor-connection warnings are dropped while the call is locally held.
                if (!AvSession.findSession(args.getSessionId()).isLocalHeld()) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.POOR_CONNECTION, session.getMedia(), args.getPayload(), session.buildUi()));
                }
                break;
            case RESULT_CALL:
                Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.getId());
                // RESULT_CALL is forwarded to the UI with no local side effects.
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), UiEventType.RESULT_CALL, session.getMedia(), args.getPayload(), session.buildUi()));
                break;
            default:
                break;
        }

    }

    /**
     * Only the first call after a stop reaches startForeground. The id and notification passed to
     * later calls are dropped until stopOnForegroundService runs.
     */
    public void startOnForegroundService(Context context, int id, Notification builder) {
        if (!onForegroundMode) {
            Logger.debug(TAG, "startOnForegroundService OK");
            onForegroundMode = true;
            mNativeServiceInstance.startForeground(id, builder);
        }
    }

    /**
     * stopForeground(true) also removes the foreground notification. The call is skipped when the
     * flag shows the service is not in the foreground, so repeated endings are harmless.
     */
    public void stopOnForegroundService(Context context) {
        if (onForegroundMode) {
            Logger.debug(TAG, "stopOnForegroundService OK");
            onForegroundMode = false;
            mNativeServiceInstance.stopForeground(true);
        }
    }


    /**
     * Sent as a sticky broadcast from the application context. A receiver that registers for this
     * action after the event, such as a call screen that opens late, still gets the most recent UI
     * event. Each new send replaces the previous one.
     */
    private void broadcastUIEvent(ZangiUIEventArgs args) {
        Intent backreport = new Intent("com.simusamobi.voip.ACTION_UI_EVENT");

        backreport.putExtra(ZangiUIEventArgs.EXTRA_UI_ARGS, args);
        ZangiApplication.getContext().sendStickyBroadcast(backreport);
    }
}
