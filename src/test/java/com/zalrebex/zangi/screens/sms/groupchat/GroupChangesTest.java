package com.zalrebex.zangi.screens.sms.groupchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.GroupChatMember;
import com.zalrebex.zangi.core.model.sms.GroupInfo;
import com.zalrebex.zangi.host.Device;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        GroupInfo group = ZangiEngine.getInstance().getStorageService().getConversationByJid(ROOM).getGroupInfo();
        List<String> numbers = new ArrayList<>();
        for (GroupChatMember m : group.getMembers()) numbers.add(m.getMemberJid());
        return numbers;
    }

    @Test
    public void groupChangesFromTheNetworkShowInTheChatList() {
        Device device = new Device().register(backend, "2015550123");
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

        // the group's chat opens from its row, and its info with the members from the chat's title
        device.tap("Best friends");
        device.tap(members().size() + " Members lowercase text");
        assertEquals("GroupMembersActivity", device.current().getClass().getSimpleName());
    }
}
