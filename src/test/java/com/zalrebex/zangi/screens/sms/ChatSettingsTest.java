package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import backend.Backend;
import com.zalrebex.zangi.host.Device;
import com.zalrebex.zangi.screens.ConversationManager;
import device.MediaLibrary;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

/** The chat settings from the chats tab, the chats' wallpaper and the quick-reply pop-up, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theChatSettingsWallpaperAndQuickReplyTakeEffect() {
        MediaLibrary media = MediaLibrary.install();
        backend.addUser("12015550999", null, "Zed", "");
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello");
        device.pass(1000);

        // the chats tab's menu opens the chat settings: quick chat and the left-handed send button are switched on
        device.tab(3);
        device.tap("More options");
        device.tap("Action settings");
        device.tap("show_quick_chat_dialog");
        device.tap("switch_left_right");

        // the wallpaper of all chats, a picture from the gallery
        device.tap("chat_background");
        device.allow();
        device.tap("Gallery title");
        device.file(media, "cat.jpg");
        device.back();
        device.tap("hello");
        assertTrue(device.shows("open_menu_container_background")); // the left-handed bottom bar
        View first = ConversationManager.INSTANCE.getConversationFragmentRef().get().getView();
        while (!(first instanceof ImageView)) first = ((ViewGroup) first).getChildAt(0); // the chat screen's backmost view
        ImageView wallpaper = (ImageView) first;
        assertTrue(device.until(() -> wallpaper.getDrawable() instanceof BitmapDrawable));

        // with the app in the background a message pops up: an empty reply is not sent, a typed one is
        while (device.current() != null) device.back(); // the chat, then the app, are left
        ShadowZangiWrapper.incomingMessage("12015550999", "are you there");
        device.pass(1000);
        assertEquals("are you there", device.text("text_message"));
        int sent = ShadowZangiWrapper.sentMessages().size();
        device.tap("send_button");
        assertEquals(sent, ShadowZangiWrapper.sentMessages().size());
        device.type("message_input", "yes I am");
        device.tap("send_button");
        device.pass(1000);
        assertTrue(ShadowZangiWrapper.sentMessages().get(sent).contains("yes I am"));

        // the next one's pop-up opens the full chat
        ShadowZangiWrapper.incomingMessage("12015550999", "one more");
        device.pass(1000);
        device.tap("full_screen_dialog");
        device.pass(1000);
        assertTrue(device.shows("message_input"));
        assertTrue(device.shows("yes I am"));

        // in a group's pop-up the previous button shows the message before, another member's
        ShadowZangiWrapper.groupChange("gid1733900000000-5", "12015550999", "JOIN_ROOM", "12015550123");
        device.pass(1000);
        ShadowZangiWrapper.groupChange("gid1733900000000-5", "12015550999", "JOIN_ROOM", "12015550777");
        device.pass(1000);
        while (device.current() != null) device.back();
        ShadowZangiWrapper.groupMessage("gid1733900000000-5", "12015550777", "from Amy");
        device.pass(1000);
        ShadowZangiWrapper.groupMessage("gid1733900000000-5", "12015550999", "from Zed");
        device.pass(1000);
        device.tap("prev_button_id");
        assertEquals("from Amy", device.text("text_message"));
    }
}
