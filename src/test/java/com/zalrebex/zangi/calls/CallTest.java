package com.zalrebex.zangi.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aFreeCallFromAChatRingsIsAnsweredAndHangsUpThenAnIncomingCallIsAccepted() {
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "call me");
        device.pass(1000);
        device.openNotification(0);

        device.tap("Free call");
        device.allow();
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
        assertTrue(device.current() instanceof CallingFragmentActivity);
        assertTrue(device.shows("dial_display_name"));

        device.pass(ShadowZangiWrapper.ringMillis + 1000);
        assertEquals("+12015550999", device.text("incall_display_number"));
        device.tap("view_call_trying_imageButton_hang");
        device.pass(1000);
        assertTrue(ShadowZangiWrapper.activeCalls().isEmpty());

        ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.pass(500);
        assertEquals("+1 201-555-0888", device.text("incoming_display_number"));
        device.tap("Accept");
        device.pass(2000);
        assertEquals("+12015550888", device.text("incall_display_number"));
        assertEquals(1, ShadowZangiWrapper.activeCalls().size());
    }
}
