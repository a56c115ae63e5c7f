/*
 * Issues call actions for the inherited call id: each method passes getCallId() to a static
 * ZangiWrapper call and returns true whatever that call does. An atomic declined flag, changed
 * only through setDeclined, is forwarded with outgoing calls and with declines.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession;

import java.util.concurrent.atomic.AtomicBoolean;

public class CallWrapper extends CallIdHolder {
   
    /**
     * Atomic so a value set on one thread is seen by other threads.
     */
    private AtomicBoolean declined = new AtomicBoolean(false); 

    public CallWrapper() {

    }

    /**
     * Hands the call to acceptCallAsync on the invite handler thread singleton, together with the
     * current declined flag.
     */
    public boolean makeCall(String target, String login, String password) {
        String callId = getCallId();

        ZangiWrapper.InviteHandlerThread.getInstance().acceptCallAsync(target, login, callId, password, declined.get());

        return true;
    }

    public boolean hangupCall(CallSession.CallState state) {
        ZangiWrapper.hangupCall_(getCallId(), state);
        return true;
    }

    public boolean hangupFakeCall(CallSession.CallState state) {
        ZangiWrapper.hangupFakeCall(getCallId(), state);
        return true;
    }

    public boolean hangupAnsweringCall(CallSession.CallState state) {
        ZangiWrapper.hangupAnsweringCall(getCallId(), state);
        return true;
    }

    public boolean hangupCallResult(CallSession.CallState state) {
        ZangiWrapper.hangupCallResult(getCallId(), state);
        return true;
    }

    public boolean declineCall() {
        ZangiWrapper.declineCall_(getCallId(), declined.get());
        return true;
    }

    public boolean isDeclined() {
        return declined.get();
    }

    public void setDeclined(boolean declined) {
        this.declined.set(declined);
    }

    public boolean closeCall() {
        ZangiWrapper.closeCall_(getCallId());
        return true;
    }

}
