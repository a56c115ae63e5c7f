package com.zalrebex.zangi.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import backend.Backend;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.RateShareInviteActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * Each test gets a backend of its own, stopped after it.
     */
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aFreeCallFromAChatRingsIsAnsweredAndHangsUpThenAnIncomingCallIsAccepted() {
        Device device = new Device().register(backend, "2015550123");
        // A message from an unknown number makes a chat, and opening its notification shows that
        // chat with its call button.
        ShadowZangiWrapper.incomingMessage("12015550999", "call me");
        device.pass(1000);
        device.openNotification(0);

        // a number the server doesn't know is not found (its call ends); once registered, on another call it is busy; then it is called
        device.tap("Free call");
        // The first call asks for a permission, and it must be granted before the call goes out.
        device.allow();
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
        device.pass(1000);
        assertTrue(device.until(() -> !(device.current() instanceof CallingFragmentActivity)));
        assertTrue(ShadowZangiWrapper.activeCalls().isEmpty());
        backend.addUser("12015550999", null, "Dan", "");
        // Waits out the signalling's reconnection check (up to 8 s) after a call. A call placed
        // meanwhile gives up.
        device.waitOut(10_000);
        ShadowZangiWrapper.setBusy("12015550999", true);
        device.tap("Free call");
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
        device.pass(1000);
        assertTrue(device.shows("Service busy"));
        device.back();
        assertTrue(device.until(() -> !(device.current() instanceof CallingFragmentActivity)));
        ShadowZangiWrapper.setBusy("12015550999", false);
        device.waitOut(10_000);
        device.tap("Free call");
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
        assertTrue(device.current() instanceof CallingFragmentActivity);
        assertTrue(device.shows("dial_display_name"));

        // Lets the peer ring past its ring time, so it answers and the call screen shows its
        // number.
        device.pass(ShadowZangiWrapper.ringMillis + 1000);
        assertEquals("+12015550999", device.text("incall_display_number"));

        // the microphone's audio goes to the engine; back leaves the call running, the home screen's bar returns to it
        long heard = ShadowZangiWrapper.sentAudioBytes();
        // Audio has to grow from this mark, so the check stays valid whatever was sent before.
        assertTrue(device.until(() -> ShadowZangiWrapper.sentAudioBytes() > heard));
        device.back();
        device.back();
        assertTrue(device.current() instanceof HomeActivity);
        device.tap("return_to_call_tv");
        assertTrue(device.current() instanceof CallingFragmentActivity);

        // the network goes, the call fails and its audio stops
        device.network(false);
        assertTrue(device.until(() -> device.shows("Service fail")));
        device.pass(1000);
        // Sampled after a second, so audio already on its way has stopped. Nothing more may be
        // sent in the next second.
        long sent = ShadowZangiWrapper.sentAudioBytes();
        device.pass(1000);
        assertEquals(sent, ShadowZangiWrapper.sentAudioBytes());
        device.network(true);
        device.pass(2000);
        assertTrue(device.until(() -> ZangiWrapper.isConnected() == 1));

        ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.pass(500);
        // The incoming screen shows the number formatted, while the call screen shows it as
        // "+12015550888".
        assertEquals("+1 201-555-0888", device.text("incoming_display_number"));
        device.tap("Accept");
        device.pass(2000);
        assertEquals("+12015550888", device.text("incall_display_number"));
        assertEquals(1, ShadowZangiWrapper.activeCalls().size());
        device.tap("view_call_trying_imageButton_hang");
        device.pass(1000);
        assertTrue(ShadowZangiWrapper.activeCalls().isEmpty());

        // a short call ends with no prompt; one of five minutes (the app times it on the wall clock: real time) asks
        // to rate the app, and rating opens the store
        assertTrue(device.current() instanceof HomeActivity);
        String call = ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.pass(500);
        device.tap("Accept");
        // 300_000 ms is five minutes of real time, which the call's timer measures.
        device.waitOut(300_000);
        ShadowZangiWrapper.remoteHangup(call);
        assertTrue(device.until(() -> device.current() instanceof RateShareInviteActivity));
        device.tap("Enjoying your calls? Rate Zangi in the store.");
        assertEquals("http://play.google.com/store/apps/details?id=com.simusamobi.voip", last(device).getDataString());
        // the next long call a day later (its screen starts the prompt as here) asks to share: later keeps that ask
        prompt(device);
        device.tap("Later");
        prompt(device);
        device.tap("Tell your friends about Zangi.");
        assertEquals(Intent.ACTION_SEND, ((Intent) last(device).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // then to invite contacts by SMS
        prompt(device);
        device.tap("Invite your contacts to Zangi.");
        device.tap("Send invite btn");
        assertEquals(Intent.ACTION_SENDTO, last(device).getAction());
    }

    /**
     * Starts the rate/share/invite screen from whatever screen is on top, as a long call's screen
     * would.
     */
    private static void prompt(Device device) {
        device.current().startActivity(new Intent(device.current(), RateShareInviteActivity.class));
        device.settle();
    }

    /**
     * The intent most recently handed to another app. Throws when none was handed out.
     */
    private static Intent last(Device device) {
        return device.outside().get(device.outside().size() - 1);
    }
}
