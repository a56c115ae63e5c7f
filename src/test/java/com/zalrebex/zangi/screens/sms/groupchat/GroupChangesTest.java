package com.zalrebex.zangi.screens.sms.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.utils.MessageTextFormatter;
import device.AddressBook;
import device.MediaLibrary;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class GroupChangesTest {
    private static final String ROOM = "gid1733900000000-5";
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    private static List<String> members() {
        return members(ROOM);
    }

    private static List<String> members(String room) {
        GroupInfo group = ZangiEngine.getInstance().getStorageService().getConversationByJid(room).getGroupInfo();
        List<String> numbers = new ArrayList<>();
        for (GroupChatMember m : group.getMembers()) numbers.add(m.getMemberJid());
        return numbers;
    }

    @Test
    public void groupsFromTheNetworkAndFromTheApp() {
        AddressBook addressBook = AddressBook.install();
        Device device = new Device().register(backend, "2015550123");
        backend.addUser("12015550777", null, "Bob", "");
        backend.addUser("12015550888", null, "Carl", "");
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Carl Cole", "+12015550888");
        device.pass(2500);

        // from Bob's info; with nobody ticked Confirm makes no group, with Bob it is made and its chat opens
        device.tab(1);
        device.tap("Bob Brown");
        device.tap("Create group");
        device.tap("\u2713 Bob Brown");
        device.tap("Confirm");
        assertEquals("GroupAddMemberActivity", device.current().getClass().getSimpleName());
        assertTrue(ZangiEngine.getInstance().getStorageService().getGroupConversations().isEmpty());
        device.tap("Bob Brown");
        device.tap("Confirm");
        device.pass(1000);
        Conversation created = ZangiEngine.getInstance().getStorageService().getGroupConversations().get(0);
        String room = created.getConversationJid();
        assertEquals(2, members(room).size());
        assertTrue(members(room).toString().contains("12015550777"));
        assertTrue(device.shows("2 Members lowercase text"));
        // the server answered the create request
        assertFalse(created.getGroupInfo().getStates().contains(GroupInfo.State.GROUP_CREATED));

        // Carl is added from the info screen, then removed by a long press; the server is told each time
        device.tap("2 Members lowercase text");
        device.tap("Add members text");
        device.tap("Carl Cole");
        assertTrue(device.shows("Carl Cole"));
        assertTrue(members(room).toString().contains("12015550888"));
        device.hold("Carl Cole");
        device.tap("KICK BUTTON");
        assertFalse(device.shows("Carl Cole"));
        assertFalse(members(room).toString().contains("12015550888"));
        assertTrue(ShadowZangiWrapper.sentMessages().stream().filter(m -> m.contains(room) && m.contains("12015550888")).count() >= 2);

        // renamed from Edit; the info and the chat list show the new name
        device.tap("More options");
        device.tap("Edit");
        device.type("Bob Brown", "Team");
        device.tap("Confirm");
        assertTrue(device.shows("Team"));
        assertEquals("Team", ZangiEngine.getInstance().getStorageService().getConversationByJid(room).getGroupInfo().getTitle());

        // a photo from the camera, cropped and confirmed, goes to the backend, the server is told and the info shows it
        device.tap("More options");
        device.tap("Edit");
        device.tap("ImageView");
        device.tap("Take photo");
        device.allow();
        device.file(MediaLibrary.install(), "team.jpg");
        assertTrue(device.until(() -> ReflectionHelpers.getField(device.current(), "cropView") != null)); // the crop frame is drawn (made on a thread)
        device.tap("DONE");
        assertTrue(device.until(() -> device.current() instanceof GroupAddMemberActivity));
        device.tap("Confirm");
        assertTrue(device.until(() -> backend.hasFile("sim usa VoIPgroupfiletransfer/" + room + "/profile/avatar")));
        String avatar = ZangiServiceImpl.GROUP_CHAT_DIR + room + "/avatar.png";
        assertTrue(new File(avatar).exists());
        assertTrue(device.showsPicture(b -> avatar.equals(shadowOf(b).getCreatedFromPath()))); // decoded from that file
        assertTrue(ShadowZangiWrapper.sentMessages().toString(), device.until(() -> ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains(room) && m.contains("CHANGE_ROOM_AVATAR"))));

        // leaving (and keeping the history) keeps the chat, with its "removed" bar
        device.tap("More options");
        device.tap("Leave group");
        device.tap("Leave and keep history");
        assertTrue(device.shows("Deleted from group text"));
        assertFalse(members(room).toString().contains("12015550123"));
        device.back();

        // the network adds the user to a group and renames it; members join and are kicked, the chats list follows
        ShadowZangiWrapper.groupChange(ROOM, "12015550999", "JOIN_ROOM", "12015550123");
        device.pass(1000);
        ShadowZangiWrapper.groupChange(ROOM, "12015550999", "CHANGE_ROOM", "Friends");
        device.pass(1000);
        device.tab(3);
        assertTrue(device.shows("Friends"));

        ShadowZangiWrapper.groupChange(ROOM, "12015550999", "JOIN_ROOM", "12015550777");
        device.pass(1000);
        assertTrue(members().toString(), members().toString().contains("12015550777"));
        ShadowZangiWrapper.groupChange(ROOM, "12015550999", "KICK_ROOM", "12015550777");
        device.pass(1000);
        assertTrue(members().toString(), !members().toString().contains("12015550777"));
        ShadowZangiWrapper.groupChange(ROOM, "12015550999", "CHANGE_ROOM", "Best friends");
        device.pass(1000);
        assertTrue(device.shows("Best friends"));
        assertEquals("Best friends", ZangiEngine.getInstance().getStorageService().getConversationByJid(ROOM).getGroupInfo().getTitle());
        ShadowZangiWrapper.groupChange(ROOM, "12015550999", "JOIN_ROOM", "12015550444");
        device.pass(1000);

        // an event's text, whose names are looked up in the background, goes only to the row that asked for it: a list
        // row bound meanwhile to another message keeps that one's
        ZangiMessage join = new ZangiMessage();
        join.setMsgType("JOIN_ROOM");
        join.setIncoming(true);
        join.setFrom("12015550446");
        join.setMsgInfo("12015550447");
        TextView row = new TextView(device.current());
        row.setTag("join");
        MessageTextFormatter.setMessageText(device.current(), row, join);
        row.setTag("next");
        row.setText("next message");
        device.pass(1000);
        assertEquals("next message", row.getText().toString());

        // the group's chat opens from its row, and its info with the members from the chat's title (one no contact, by number)
        device.tap("Best friends");
        device.pass(1000); // the chat's refresh, 600 ms after it shows (a wall-clock timer), runs while it shows
        device.tap(members().size() + " Members lowercase text");
        assertEquals("GroupMembersActivity", device.current().getClass().getSimpleName());
        assertTrue(device.shows("12015550444"));

        // leaving and deleting it there (the chat under the info closes with the home screen) deletes the group
        device.tap("More options");
        device.tap("Leave group");
        device.tap("Leave and delete group");
        device.pass(1000);
        assertEquals(null, ZangiEngine.getInstance().getStorageService().getConversationByJid(ROOM));
        device.launch();
        device.tab(3);
        assertFalse(device.shows("Best friends"));
    }
}
