/*
 * Opens a chat from a message notification and checks the title bar's presence and typing lines,
 * forwarding to two chats, sending and receiving contact cards, and a group message's receipts
 * list. Bob and Carol exist on the backend and in the address book, so pickers and lists show
 * their saved names. Outgoing traffic is read from ShadowZangiWrapper's record of sent JSON
 * through sentTo, and screens are read through texts.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

/** A chat's title bar status, forwarding, contact cards and a message's receipts, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ChatStatusTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theTitleBarShowsTheOtherSideMessagesAreForwardedContactCardsSentAndReceiptsListed() {
        AddressBook addressBook = AddressBook.install();
        backend.addUser("12015550777", null, "Bob", "");
        backend.addUser("12015550666", null, "Carol", "");
        Device device = new Device().register(backend, "2015550123");
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Carol White", "+12015550666");
        device.pass(2500);
        ShadowZangiWrapper.incomingMessage("12015550777", "hello there");
        device.pass(1000);
        // The incoming message's notification opens Bob's chat, where the rest of the test works.
        device.openNotification(0);
        device.pass(1500);

        // the other side's presence and typing show in the title bar; this user's typing goes to the other side
        ShadowZangiWrapper.setPresence("12015550777", 0, 120);
        device.pass(1000);
        ShadowZangiWrapper.setPresence("12015550777", 1, 0);
        device.pass(1000);
        assertTrue(device.shows("Online"));
        ShadowZangiWrapper.setPresence("12015550777", 0, 120);
        device.pass(1000);
        // Presence 0 puts a Last online line somewhere in the window followed by a time, so only
        // the prefix is matched.
        assertTrue(texts(device.current().getWindow().getDecorView()).stream().anyMatch(t -> t.startsWith("Last online")));
        ShadowZangiWrapper.typing("12015550777", true);
        device.pass(500);
        assertTrue(device.shows("Subtitle typing"));
        ShadowZangiWrapper.typing("12015550777", false);
        device.pass(500);
        assertFalse(device.shows("Subtitle typing"));
        device.type("message_input", "abc");
        device.pass(500);
        // Typing into the input sends a typing state to Bob.
        assertTrue(ShadowZangiWrapper.typingTo("12015550777"));
        device.type("message_input", "");

        // a message is forwarded to two chats
        device.hold("hello there");
        device.tap("Forward title");
        device.tap("Carol White");
        device.tap("Bob Brown");
        device.tap("sand_button");
        device.pass(1500);
        // sentTo returns the latest message whose to field is the number, so each check reads that
        // chat's own forward.
        assertTrue(sentTo("12015550666").contains("hello there"));
        assertTrue(sentTo("12015550777").contains("hello there"));
        assertTrue(device.shows("hello there"));

        // a contact card is sent (not without a name), and one comes in and shows
        device.tap("open_menu_container_btn");
        device.tap("contact_btn");
        device.tap("Carol White");
        assertEquals("Carol White", device.text("send_contact_edit_text"));
        int count = ShadowZangiWrapper.sentMessages().size();
        // An empty name blocks the card: the count of sent messages stays as it was.
        device.type("send_contact_edit_text", "");
        device.tap("send_contact_floating_btn");
        assertEquals(count, ShadowZangiWrapper.sentMessages().size());
        device.type("send_contact_edit_text", "Carol W.");
        device.tap("send_contact_floating_btn");
        device.pass(1000);
        // The card goes out tagged CONTACT_WITH_INFO and carries Carol's number in + form.
        assertTrue(sentTo("12015550666").contains("CONTACT_WITH_INFO") && sentTo("12015550666").contains("+12015550666"));
        assertTrue(device.shows("Carol W."));
        // An incoming card: the text is the name shown, and the extra is a JSON list of the
        // contact's numbers.
        ShadowZangiWrapper.incomingMessage("12015550666", "Dan Dale", "CONTACT_WITH_INFO",
                "[{\"fullNumber\":\"12015550444\",\"number\":\"+12015550444\",\"type\":\"mobile\",\"zangi\":false}]");
        device.pass(1000);
        assertTrue(device.shows("Dan Dale"));

        // a group message's info lists who it was delivered to, then who has seen it, as the receipts come
        ShadowZangiWrapper.groupChange(ROOM, "12015550777", "JOIN_ROOM", "12015550123");
        ShadowZangiWrapper.groupChange(ROOM, "12015550777", "JOIN_ROOM", "12015550666");
        // Two joins put this user and Carol in the room, and CHANGE_ROOM names it Team, the row
        // tapped in the chats tab.
        ShadowZangiWrapper.groupChange(ROOM, "12015550777", "CHANGE_ROOM", "Team");
        device.pass(1000);
        device.back();
        device.tab(3);
        device.tap("Team");
        device.type("message_input", "to the team");
        device.tap("send_button");
        device.pass(1000);
        device.hold("to the team");
        device.tap("Msg status info");
        device.pass(1000);
        List<String> statuses = texts(device.current().findViewById(com.simusamobi.voip.R.id.recycler_view));
        // Before any seen receipt, the delivered header comes before Bob, Carol is listed and
        // there is no seen header; the list itself is the failure message.
        assertTrue(statuses.toString(), statuses.indexOf("Msg status delivered to") < statuses.indexOf("Bob Brown")
                && statuses.contains("Carol White") && !statuses.contains("Msg status seen by"));
        // Bob's seen receipt moves him under a seen header above the delivered header, which keeps
        // only Carol.
        ShadowZangiWrapper.seen("12015550777");
        device.pass(1000);
        statuses = texts(device.current().findViewById(com.simusamobi.voip.R.id.recycler_view));
        assertTrue(statuses.toString(), statuses.indexOf("Msg status seen by") < statuses.indexOf("Bob Brown")
                && statuses.indexOf("Bob Brown") < statuses.indexOf("Msg status delivered to")
                && statuses.indexOf("Msg status delivered to") < statuses.indexOf("Carol White"));
    }

    private static final String ROOM = "gid1733900000000-7";

    /** The last message sent to that number or room. */
    private static String sentTo(String to) {
        List<String> sent = ShadowZangiWrapper.sentMessages();
        // Scanning from the end returns the most recent match, and matching the whole to field
        // keeps a number quoted in a body from counting.
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).contains("\"to\":\"" + to + "\"")) return sent.get(i);
        return "";
    }

    /** The texts a view shows, in order. */
    private static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree, so nothing under it is collected.
        if (v.getVisibility() != View.VISIBLE) return texts;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        // Depth first: a view's own text comes before its children's, giving layout order for the
        // lists read here.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts;
    }
}
