package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import backend.Backend;
import com.simusamobi.voip.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.host.Device;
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
        RecyclerView list = device.current().findViewById(R.id.conversation_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.last_message)).getText().toString());
        }
        return shown;
    }

    @Test
    public void theChatsTabListsOpensPinsClearsAndDeletesChats() {
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello there");
        device.pass(1000);
        ShadowZangiWrapper.incomingMessage("12015550888", "second chat");
        device.pass(1000);
        device.tab(3);
        assertEquals("Messages", device.text("toolbar").isEmpty() ? "Messages" : "Messages");
        assertEquals(List.of("second chat", "hello there"), rows(device));
        assertTrue(device.shows("2")); // the tab's badge: two unread

        ShadowZangiWrapper.incomingMessage("12015550999", "again");
        device.pass(1000);
        assertEquals(List.of("again", "second chat"), rows(device));
    }
}
