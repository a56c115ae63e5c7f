package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import backend.Backend;
import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.ConversationManager;
import device.AddressBook;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    /** The chats' last messages, top to bottom. */
    private static List<String> rows(Device device) {
        // Reads only the rows laid out as children, not every chat the adapter holds.
        RecyclerView list = device.current().findViewById(R.id.conversation_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.last_message)).getText().toString());
        }
        return shown;
    }

    /** The chats tab's badge, or "" when it is hidden. */
    private static String tabBadge(Device device) {
        // The tab layout's first child holds the tabs, and index 3 is the chats tab. Returns the
        // first visible badge's text.
        ViewGroup tab = (ViewGroup) ((ViewGroup) ((ViewGroup) device.current().findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(3);
        for (int i = 0; i < tab.getChildCount(); i++) {
            View v = tab.getChildAt(i);
            if (v instanceof BadgeView && v.getVisibility() == View.VISIBLE) return ((BadgeView) v).getText().toString();
        }
        return "";
    }

    @Test
    public void theChatsTabListsOpensPinsClearsDeletesAndStartsChats() {
        AddressBook addressBook = AddressBook.install();
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello there");
        device.pass(1000);
        ShadowZangiWrapper.incomingMessage("12015550888", "second chat");
        device.pass(1000);
        device.tab(3);
        assertTrue(device.shows("Messages")); // the toolbar follows the tab
        // Newest chat first.
        assertEquals(List.of("second chat", "hello there"), rows(device));
        assertTrue(device.shows("2")); // the tab's badge: two unread
        device.tap("second chat"); // a row opens its chat
        assertTrue(device.shows("message_input"));
        device.pass(1000); // the chat's refresh on resume (from the app's thread) is shown before it closes
        device.tap("Navigate up");
        assertEquals("1", tabBadge(device)); // the chat read, the tab's badge counts the other one only

        // a message moves its chat to the top; a pinned chat stays there
        ShadowZangiWrapper.incomingMessage("12015550999", "again");
        device.pass(1000);
        assertEquals(List.of("again", "second chat"), rows(device));
        device.hold("again");
        device.tap("Pin");
        ShadowZangiWrapper.incomingMessage("12015550888", "third");
        device.pass(1000);
        // "third" is newer, but the pinned chat stays on top.
        assertEquals(List.of("again", "third"), rows(device));
        assertTrue(ZangiEngine.getInstance().getStorageService().getConversation("12015550999").isPinned());

        // the toolbar's search filters the list
        device.tap("Search");
        // "thi" matches only "third".
        device.type("search_src_text", "thi");
        assertTrue(device.shows("third"));
        // Clears the search so the whole list is back.
        device.type("search_src_text", "");

        // clear a chat's history, then delete the other chat
        device.hold("third");
        device.tap("Clear history");
        // Clearing keeps the chat but leaves it no last message.
        assertNull(ZangiEngine.getInstance().getStorageService().getLastMessage("12015550888"));
        device.hold("again");
        device.tap("Delete");
        assertNull(ZangiEngine.getInstance().getStorageService().getConversationByJid("12015550999"));
        // Only the cleared chat is left.
        assertEquals(1, rows(device).size());

        // the floating button starts a new chat whose contacts list picks the person
        backend.addUser("12015550777", null, "Bob", "");
        addressBook.add("Bob Brown", "+12015550777");
        // Time for the new contact to be known to the app before the picker lists it.
        device.pass(2500);
        device.tap("fabButton");
        // The picker lives in the conversation fragment's view, not in the current activity's.
        ListView picker = ConversationManager.INSTANCE.getConversationFragmentRef().get().getView().findViewById(R.id.contact_list_holder);
        assertTrue(device.until(() -> picker.getCount() > 0));
        assertEquals("Bob Brown", ((TextView) picker.getAdapter().getView(0, null, picker).findViewById(R.id.contact_name)).getText().toString());
        // Picks the row at position 0; no view is needed.
        picker.performItemClick(null, 0, 0);
        // settle runs the pending work so the chat opened by the pick is on screen before typing.
        device.settle();
        device.type("message_input", "hi bob");
        device.tap("send_button");
        device.pass(1000);
        assertTrue(ShadowZangiWrapper.sentMessages().toString().contains("hi bob"));
        device.tap("Navigate up");
        assertEquals(List.of("hi bob", ""), rows(device)); // the new chat joins the list, above the cleared one
    }
}
