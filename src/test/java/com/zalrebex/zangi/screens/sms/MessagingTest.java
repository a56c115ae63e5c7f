/*
 * Follows one incoming message from a stranger through its notification into its chat, then checks
 * the reply on the outgoing record. It then turns the network off to show an outgoing text held
 * back and sent once the connection returns. A saved contact's message is checked first, so the
 * test can compare notification titles.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import backend.Backend;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void anIncomingMessageIsNotifiedAndShownInItsChatWhereTheReplyIsSent() {
        AddressBook.install().add("Dora Diaz", "+12015550311");
        Device device = new Device().register(backend, "2015550123");
        // Waits until the backend holds the one synced contact, so the first message can be
        // matched to Dora's name.
        assertTrue(device.until(() -> backend.contactCount("12015550123") == 1));
        // a saved contact's message is notified under the contact's name, a stranger's under the number
        ShadowZangiWrapper.incomingMessage("12015550311", "ping one");
        device.pass(1000);
        assertEquals("Dora Diaz", String.valueOf(device.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        ShadowZangiWrapper.incomingMessage("12015550999", "hello there");
        device.pass(1000);

        List<Notification> notes = device.notifications();
        // After messages from two senders only one notification is listed, and it is the
        // stranger's, titled with the number in + form.
        assertEquals(1, notes.size());
        assertEquals("+12015550999", String.valueOf(notes.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("hello there", String.valueOf(notes.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        device.openNotification(0);
        assertTrue(device.shows("hello there"));

        device.type("message_input", "hi back");
        device.tap("send_button");
        device.pass(1000);

        assertTrue(device.shows("hi back"));
        List<String> sent = ShadowZangiWrapper.sentMessages();
        // Receiving sent nothing, so the reply is the only outgoing message.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("hi back") && sent.get(0).contains("12015550999"));

        // a message written with the network off stays unsent; it is sent when the connection is back
        device.network(false);
        device.pass(2000);
        device.type("message_input", "while away");
        device.tap("send_button");
        device.pass(2000);
        // Checked over every recorded message, since the earlier reply is still in the list.
        assertFalse(ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("while away")));
        device.network(true);
        assertTrue(device.until(() -> ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("while away"))));
        // Once sent, the stored copy must also reach a status of at least 2, read back through the
        // notification engine's storage service.
        assertTrue(device.until(() -> NotificationEngine.getInstance().getStorageService().getMessagesPage("12015550999", 10, 0).stream()
                .anyMatch(m -> "while away".equals(m.getMsg()) && m.getMsgStatus() >= 2)));
    }
}
