package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import voip.ShadowZangiWrapper;

/** What the chat screen offers beyond a plain text, from the app's start (the app's singletons live for the JVM). */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aChatOpenedFromACallHasItsMessageActionsLocationSearchAndMute() {
        AddressBook addressBook = AddressBook.install();
        backend.addUser("12015550777", null, "Bob", "");
        Device device = new Device().register(backend, "2015550123");
        addressBook.add("Bob Brown", "+12015550777");
        device.pass(2500);
        String hello = ShadowZangiWrapper.incomingMessage("12015550777", "hello there");
        device.pass(1000);

        // "Message" on an incoming call opens the caller's chat with its history
        ShadowZangiWrapper.incomingCall("12015550777", "Bob", false);
        device.pass(500);
        device.allow();
        device.tap("Message");
        device.pass(1500);
        assertTrue(device.shows("hello there"));

        // a sent text is edited (the edit goes to the other side), a message copied, replied to (the reply shows its
        // quote) and deleted; a blank message is not sent
        device.type("message_input", "my first");
        device.tap("send_button");
        device.pass(500);
        device.hold("my first");
        device.tap("Edit");
        device.type("message_input", "my edited");
        device.tap("send_button");
        device.pass(500);
        assertTrue(device.shows("my edited"));
        assertFalse(inChat(device, "my first"));
        assertTrue(lastSent().contains("my edited"));
        device.hold("hello there");
        device.tap("Copy title message");
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        device.hold("hello there");
        device.tap("Reply");
        assertEquals("hello there", device.text("reply_message"));
        device.type("message_input", "a reply");
        device.tap("send_button");
        device.pass(500);
        assertTrue(device.until(() -> ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("a reply"))));
        assertEquals("hello there", device.text("reply_message"));
        device.hold("my edited");
        device.tap("Delete");
        assertFalse(inChat(device, "my edited"));
        device.type("message_input", "  ");
        device.tap("send_button");
        device.pass(500);
        // (the delete's own message may go out meanwhile, from the app's thread)
        assertTrue(ShadowZangiWrapper.sentMessages().stream().noneMatch(m -> m.contains("\"msgType\":\"TXT\"") && m.matches(".*\"msg\":\" *\".*")));

        // a received reply shows its quote too; a tap on the quote goes back to the quoted message
        for (int i = 0; i < 12; i++) ShadowZangiWrapper.incomingMessage("12015550777", "more " + i);
        ShadowZangiWrapper.incomingMessage("msgIdReply", "12015550777", "about that", "TXT", "", 0, hello);
        device.pass(1000);
        ListView list = device.current().findViewById(android.R.id.list);
        assertTrue(list.getFirstVisiblePosition() > 0);
        device.tap("hello there");
        assertEquals(0, list.getFirstVisiblePosition());

        // a location is sent and shown
        device.tap("open_menu_container_btn");
        device.tap("location_btn");
        device.tap("send_button");
        device.pass(1000);
        assertTrue(device.shows("0.0, 0.0"));
        assertTrue(device.until(() -> ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains("0.0*0.0"))));

        // muted from the contact's info, its row reads till when, the chat's next message comes without a notification;
        // a tap on the row unmutes it and the row says so
        device.tap("Tab for info contact");
        device.tap("Notification settings");
        device.tap("8 hours");
        long till = ZangiEngine.getInstance().getMuteService().getMuteInfoForNumber("12015550777").getMuteEndTime();
        assertTrue(device.shows("Muted till " + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(till))));
        ShadowZangiWrapper.incomingMessage("12015550777", "while muted");
        device.pass(1000);
        for (Notification n : device.notifications()) {
            assertFalse(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("while muted"));
        }
        device.tap("Notification settings");
        assertTrue(device.shows("On"));
        assertEquals(null, ZangiEngine.getInstance().getMuteService().getMuteInfoForNumber("12015550777"));
        device.back();

        // the chat's search finds a word in turn, and nothing for one that isn't there
        ShadowZangiWrapper.incomingMessage("12015550777", "hello again");
        device.pass(1000);
        device.tap("More options");
        device.tap("Search");
        device.type("search_text_view", "hello");
        device.pass(500);
        assertEquals("1 of 2", device.text("search_result"));
        device.tap("search_arrow_up_blue");
        assertEquals("2 of 2", device.text("search_result"));
        device.type("search_text_view", "nowhere");
        device.pass(500);
        assertEquals("No results", device.text("search_result"));
    }

    /** Whether the open chat's messages show that text (the chats tab, under the chat, lists its last message too). */
    private static boolean inChat(Device device, String text) {
        return shows(device.current().findViewById(com.simusamobi.voip.R.id.conversationLinear2), text);
    }

    private static boolean shows(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    private static String lastSent() {
        List<String> sent = ShadowZangiWrapper.sentMessages();
        return sent.get(sent.size() - 1);
    }
}
