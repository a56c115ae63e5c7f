/*
 * Call handle keyed by a call id, a random UUID or a given one, that forwards call actions to
 * ZangiWrapper under that id. The busy flag, set through setVoip, picks between the normal and the
 * VoIP outgoing-call paths.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.CallSession;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class WrapperCall extends CallWrapper {

    private boolean busy = false;

    public AtomicBoolean pendingFlag = new AtomicBoolean(false);

    public WrapperCall() {
        //generate random id
        callId = UUID.randomUUID().toString();
    }

    public WrapperCall(String id) {
        callId = id;
    }

    public boolean callAudio(String destination, String alias, String avatar, String addr, int port) {
        boolean result = false;
        // When busy is false the call goes through call_ with media audio and rate 2, otherwise
        // through callVoip_. Both only queue the native call, so the result here is not the native
        // outcome.
        if (!busy) {
            result = ZangiWrapper.call_(destination, "audio", alias, avatar, 2, getCallId(), addr, port, null)==0;
        } else {
            result = ZangiWrapper.callVoip_(destination, "audio", alias, 2, getCallId(), addr, port)==0;
        }
        return result;
    }

    public boolean callVideo(String destination, String alias, String avatar, String addr, int port) {
        boolean result = false;
        if (!busy) {
            result = ZangiWrapper.call_(destination, "video", alias, avatar, 2, getCallId(), addr, port, null)==0;
        } else {
            result = ZangiWrapper.callVoip_(destination, "audio", alias, 2, getCallId(), addr, port)==0;
        }
        return result;
    }

    public boolean holdCall() {
        // Hold and resume share holdCall_, whose native result is passed back; 0 counts as
        // success.
        boolean result = ZangiWrapper.holdCall_(getCallId(), true)==0;
        return result;
    }

    public boolean resumeCall() {
        boolean result = ZangiWrapper.holdCall_(getCallId(), false)==0;
        return result;
    }

    public boolean sendDtmfTone(String tone) {
        boolean result = ZangiWrapper.sendDtmf(getCallId(), tone)==0;
        return result;
    }

    public void setVoip(boolean voip) {
        busy = voip;
    }

    public boolean isVoip() {
        return busy;
    }

    public boolean tryingCall(String to, String from, String fromIdentityAlias) {
        boolean result = ZangiWrapper.trying_(getCallId(), to, from, fromIdentityAlias)==0;
        return result;
    }

    /**
     * ZangiWrapper.failCall chooses a decline, a hangup or no native step from oldState, then
     * raises the failed event.
     */
    public boolean failCall(CallSession.CallState oldState, boolean diversityCall) {
        boolean res = ZangiWrapper.failCall(oldState, diversityCall, getCallId())==0;
        return res;
    }

    public boolean fakeCall(String id, String avatar, int port, int qualityScore) {
        // No native call is made: callFake uses only the call id, raising the outgoing-call event
        // under it, and ignores the other values passed.
        boolean res = ZangiWrapper.callFake(id, "audio", "gsm", 2, getCallId(), port, qualityScore)==0;
        return res;
    }
}
