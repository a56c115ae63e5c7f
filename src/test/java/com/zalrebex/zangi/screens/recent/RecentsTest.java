/*
 * A Robolectric test runs the signed-in app against a local backend and the shadowed call engine.
 * One caller declines twice, the second time with a text reply, then lets a call ring out. The
 * test checks that the recents tab groups all three as missed under one entry with a count, and
 * that the unseen badge clears after the tab is left and revisited. It ends by deleting one entry,
 * then logging a new call and clearing the whole list.
 */
package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.HomeActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void declinedRepliedAndUnansweredCallsAreLoggedAsMissedCountedAndDeletedOrCleared() {
        Device device = new Device().register(backend, "2015550123");
        // Carol is a Zangi user but not an address-book contact, so her recents entry is labelled
        // by number.
        backend.addUser("12015550888", null, "Carol", "");

        // declined, then declined with a message (the chat with the caller opens for it)
        ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.pass(500);
        device.allow();
        device.tap("Decline");
        assertTrue(ShadowZangiWrapper.activeCalls().isEmpty());
        assertTrue(device.until(() -> device.current() instanceof HomeActivity));
        ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.pass(500);
        device.tap("Message");
        assertTrue(device.until(() -> device.shows("message_input")));
        device.type("message_input", "in a meeting");
        device.tap("send_button");
        assertTrue(device.until(() -> ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("in a meeting"))));

        // a call left ringing ends as missed and its screen closes
        ShadowZangiWrapper.incomingTimeoutMillis = 10_000;
        ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.pass(12_000);
        assertTrue(device.until(() -> device.current() instanceof HomeActivity));

        // the recents tab lists them as missed, newest first; the badge counts them until the tab is seen
        device.back();
        // The count 3 is the two declined calls plus the one that rang out, grouped under one
        // entry.
        assertEquals("+12015550888 (3)", device.text("contact_name"));
        assertTrue(device.text("contact_number").startsWith("missed"));
        assertTrue(device.shows("3"));
        device.tab(1);
        device.tab(0);
        // Switching to tab 1 and back to tab 0 marks the recents as seen, which removes the badge.
        assertFalse(device.shows("3"));

        // an entry is deleted; the whole history is cleared
        device.hold("contact_name");
        device.tap("Delete");
        assertTrue(device.until(() -> !device.shows("contact_name")));
        // A new declined call puts an entry back, so Clear calls has something to remove.
        ShadowZangiWrapper.incomingCall("12015550888", null, false);
        device.tap("Decline");
        assertTrue(device.until(() -> device.shows("contact_name")));
        device.tap("More options");
        device.tap("Clear calls");
        device.tap("DELETE");
        assertTrue(device.until(() -> !device.shows("contact_name")));
    }
}
