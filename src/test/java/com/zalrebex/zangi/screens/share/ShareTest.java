package com.zalrebex.zangi.screens.share;

import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import device.MediaLibrary;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

/** another app shares a text or photos with the app; the forward screen sends them to the chats picked. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aSharedTextGoesToEachChatPickedAndSharedPhotosToOne() throws Exception {
        AddressBook addressBook = AddressBook.install();
        MediaLibrary media = MediaLibrary.install();
        backend.addUser("12015550777", null, "Bob", "");
        backend.addUser("12015550888", null, "Carol", "");
        Device device = new Device().register(backend, "2015550123");
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Carol Cole", "+12015550888");
        device.pass(2500);

        device.share("text/plain", "look at this");
        // Grants the permission the forward screen asks for on its first share.
        device.allow();
        device.tap("Bob Brown");
        device.tap("Carol Cole");
        device.tap("sand_button");
        // (a message the server hasn't confirmed yet may go again: the app's resender)
        assertTrue(device.until(() -> sentTo("12015550777", "look at this") && sentTo("12015550888", "look at this")));
        device.back();
        // a text share that holds no text opens the chats to pick all the same
        device.share("text/plain", (String) null);
        assertTrue(device.shows("sand_button"));
        device.back();

        // Paths of two photos from the media library; one share carries both.
        String cat = media.file(device.file(media, "cat.jpg")).getPath();
        String dog = media.file(device.file(media, "dog.jpg")).getPath();
        device.share("image/jpeg", cat, dog);
        device.tap("Bob Brown");
        device.tap("sand_button");
        // Each photo goes to Bob as its own IMAGE message. The resender may send one again under
        // the same msgId, so distinct ids are counted rather than messages.
        assertTrue(device.until(() -> ShadowZangiWrapper.sentMessages().stream()
                .filter(m -> m.contains("\"msgType\":\"IMAGE\"") && m.contains("12015550777")).map(ShareTest::msgId).distinct().count() == 2));
    }

    /**
     * Matches the number and the text anywhere in a sent message's JSON.
     */
    private static boolean sentTo(String number, String text) {
        return ShadowZangiWrapper.sentMessages().stream().anyMatch(m -> m.contains(number) && m.contains(text));
    }

    /**
     * Replaces the whole message with its msgId. The greedy ".*" takes the last msgId. With no
     * msgId, or a message spanning lines, the string comes back unchanged.
     */
    private static String msgId(String json) {
        return json.replaceAll(".*\"msgId\":\"([^\"]*)\".*", "$1");
    }
}
