package com.zalrebex.zangi.core.signal;

import android.os.SystemClock;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.signal.CallInfo;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCallEntry;

/**
 * A call's signalling state, its remote party and its recent-calls entry. setState keeps the entry
 * in step with each state change.
 */
public abstract class CallSession extends SignalConnection {

    public enum CallState {
        NONE,
        INCOMING,
        IN_PROGRESS,
        ANSWERING,
        REMOTE_RINGING,
        EARLY_MEDIA,
        IN_CALL,
        TERMINATED,
    }

    /**
     * A subclass that assigns this field directly bypasses setState, so the recent-calls entry is
     * not updated.
     */
    protected CallState state = CallState.NONE;

    protected boolean ready;

    private String altId;

    private String remoteId;
    private String displayInfo;

    private boolean answered;
    protected boolean held;
    private long startTime;

    protected MediaType media;
    private final CallInfo recentInfo = new CallInfo();

    private boolean timerStarted = false;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public MediaType getMedia() {
        return media;
    }

    public CallState getState() {
        return state;
    }

    /**
     * getRecentCall() is dereferenced on every change, so a subclass must return an entry here.
     * The remote id is copied in as the display name each time, even when it is null.
     */
    public void setState(CallState callState) {
        state = callState;
        RecentCallEntry info = getRecentCall();
        info.setDisplayName(getRemoteId());
        switch (callState) {
            case INCOMING://peer is calling
                isIncoming = true;
                break;
            // NONE is treated like IN_PROGRESS: the session is marked outgoing and the entry is
            // typed OUTGOING.
            case NONE:
            case IN_PROGRESS://setting up a call
                isIncoming = false;
                isOutgoing = true;
                info.setCallType(CallType.OUTGOING);
                break;
            case IN_CALL:
                // Entered call state
                isOutgoing = false;
                answered = true;
                // startTime uses the elapsedRealtime clock, which counts from boot. The entry date
                // uses wall-clock time, so the two can't be subtracted from each other.
                setStartTime(SystemClock.elapsedRealtime());
                info.setDate(System.currentTimeMillis());
                info.setCallType(isIncoming ? CallType.INCOMING : CallType.OUTGOING);
                break;
            // An unanswered outgoing call keeps whatever type it last had, such as FAILED from a
            // ringing state.
            case TERMINATED:
                // Call ended for some reason
                if (answered) {
                    info.setDuration(System.currentTimeMillis());
                } else if (isIncoming) {
                    info.setCallType(CallType.MISSED);
                }
                break;
            // This covers ANSWERING, REMOTE_RINGING and EARLY_MEDIA. A later IN_CALL overwrites
            // the type again.
            default:
                // Any other state marks the recent entry as failed
                info.setCallType(CallType.FAILED);
                break;
        }

    }

    private boolean isIncoming;
    private boolean isOutgoing;

    /**
     * Set by INCOMING and cleared by NONE and IN_PROGRESS. IN_CALL reads it to type the entry.
     */
    public boolean isIncoming() {
        return isIncoming;
    }

    /**
     * True from INCOMING or IN_PROGRESS, through ringing and IN_CALL, until TERMINATED.
     */
    public boolean isActive() {
        return state != CallState.NONE && state != CallState.TERMINATED;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isHeld() {
        return held;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getAltId() {
        return altId;
    }

    public void setAltId(String altId) {
        // A null altId throws NullPointerException. An id equal to remoteId is ignored and the
        // earlier altId is kept. While remoteId is null, any altId is stored.
        if(!altId.equals(remoteId)) {
            this.altId = altId;
        }
    }

    public void setDisplayInfo(String displayInfo) {
        this.displayInfo = displayInfo;
    }

    public String getDisplayInfo() {
        return displayInfo;
    }

    // The names the signalling, the call screens and the event hub call a session's members by.
    /** The session's id: the native call id it is kept under (AvSession.findSession). */
    public String getSessionId() {
        return getIpAddress();
    }

    public MediaType getMediaType() {
        return getMedia();
    }

    public CallState getCallState() {
        return getState();
    }

    public void setCallState(CallState callState) {
        setState(callState);
    }

    public String getRemotePartyNumber() {
        return getRemoteId();
    }

    public String getRemotePartyDisplayName() {
        return getDisplayInfo();
    }

    /** Put on hold by this side (hold()). */
    public boolean isLocalHeld() {
        // Backed by the ready flag, so this reports whatever setReady last set.
        return isReady();
    }

    /** Put on hold by the other side (remoteHold()). */
    public boolean isRemoteHeld() {
        return isHeld();
    }

    // The numbers of an outgoing call, as CallHelper sets them.
    private String originalNumber;
    private String requestedNumber;

    /** The session's id (its native call id), as the call screens get it by AV_SESSION_ID. */
    public String getId() {
        return getIpAddress();
    }

    /** The number shown for the other side. */
    public void setDisplayNumber(String displayNumber) {
        setDisplayInfo(displayNumber);
    }

    public String getDisplayNumber() {
        return getDisplayInfo();
    }

    /** The number as the user gave it. */
    public void setOriginalNumber(String originalNumber) {
        this.originalNumber = originalNumber;
    }

    public String getOriginalNumber() {
        return originalNumber;
    }

    /** The number asked for: the other side of the call. */
    public void setRequestedNumber(String requestedNumber) {
        this.requestedNumber = requestedNumber;
        // Fills remoteId only when none is set yet; an existing remote id is left as it is.
        if (getRemoteId() == null) {
            setRemoteId(requestedNumber);
        }
    }

    public String getRequestedNumber() {
        return requestedNumber;
    }

    /** Whom the native library calls: the id the session was created for (createOutgoing's remoteId). */
    protected String getCallTarget() {
        // Reads the field directly, so the result can be null. It never gets getDisplayName()'s
        // caller or callee fallback or "(null)".
        return displayName;
    }

    /** Nothing watches the sessions' changes beyond their state; kept as the hook AvSession calls. */
    protected void notifySessionChanged(CallSession session) {
    }
}
