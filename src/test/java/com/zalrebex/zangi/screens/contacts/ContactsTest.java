package com.zalrebex.zangi.screens.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.provider.ContactsContract;
import backend.Backend;
import com.zalrebex.zangi.core.services.impl.ZangiServiceImpl;
import com.zalrebex.zangi.host.Device;
import device.AddressBook;
import device.MediaLibrary;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void phoneContactsFromBeforeRegisteringAreSearchedAddedFavouritedAndCalledFromAChat() throws IOException {
        // Installed before registering, so Bob and Carol are in the address book before signing
        // in.
        AddressBook addressBook = AddressBook.install();
        // Only Bob is a Zangi user. Carol stays a plain phone contact.
        backend.addUser("12015550777", null, "Bob", "");
        addressBook.add("Bob Brown", "+12015550777");
        addressBook.add("Carol White", "+12015550888");
        Device device = new Device().register(backend, "2015550123");
        assertTrue(device.until(() -> backend.contactCount("12015550123") == 2)); // imported once signed in

        device.tab(1);
        device.type("contacts_search_et", "car");
        assertTrue(device.shows("Carol White"));
        assertFalse(device.shows("Bob Brown"));
        device.type("contacts_search_et", "zzz");
        assertTrue(device.shows("No results"));
        // Clearing the search brings back the full list, which the taps below need.
        device.type("contacts_search_et", "");

        // the contacts app is asked for a new contact, and saves one
        device.tap("fabButton");
        List<Intent> outside = device.outside();
        // The newest intent sent outside the app is the one the button just fired.
        assertEquals(ContactsContract.Intents.Insert.ACTION, outside.get(outside.size() - 1).getAction());
        // Saving here does what the contacts app would do after that intent.
        addressBook.add("Dan Green", "+12015550555");
        assertTrue(device.until(() -> backend.contactCount("12015550123") == 3)); // with the two from before
        assertTrue(device.shows("Dan Green"));

        // a favourite from his info is kept: his info from the chat no longer offers it
        device.tap("Bob Brown");
        assertTrue(device.shows("info_number_item_internal_text_view")); // his number is on Zangi
        assertFalse(device.shows("info_number_item_favorite_image_view"));
        device.tap("Add to favorites");
        assertFalse(device.shows("Add to favorites"));
        assertTrue(device.shows("info_number_item_favorite_image_view"));
        // a contact saved meanwhile leaves his info open
        addressBook.add("Erin Black", "+12015550666");
        assertTrue(device.until(() -> backend.contactCount("12015550123") == 4));
        assertTrue(device.shows("info_number_item_favorite_image_view"));
        device.back();
        device.tap("Carol White"); // not on Zangi
        assertFalse(device.shows("info_number_item_internal_text_view"));
        device.back();

        // the title of a chat with a Zangi user who is no contact opens her info, with her number, name and picture
        String eve = backend.addUser("12015550999", null, "Eve", "Stone");
        byte[] picture = putPicture(eve, "eve.png");
        openChatAndInfo(device, "hello", picture);
        assertTrue(device.shows("1 201-555-0999"));
        assertTrue(device.shows("Eve Stone")); // her profile's name
        assertTrue(showsPicture(device, "eve.png"));
        device.back();
        device.back();
        device.tab(3);
        assertTrue(device.shows("Eve Stone")); // the chats list names her chat by her profile

        // she changes her picture: her chat opened again fetches the new one
        byte[] newPicture = putPicture(eve, "eve-beach.png");
        openChatAndInfo(device, "new photo", newPicture);
        assertTrue(showsPicture(device, "eve-beach.png"));
        device.back();
        device.back();

        // from his chat's title: still a favourite, a saved contact (Edit), and Free call calls him
        ShadowZangiWrapper.incomingMessage("12015550777", "hi");
        device.pass(1000);
        device.openNotification(0);
        device.tap("Tab for info contact");
        assertFalse(device.shows("Add to favorites"));
        device.tap("More options");
        assertTrue(device.shows("Edit"));
        assertFalse(device.shows("Add contact"));
        device.back();
        device.tap("Free call");
        device.allow();
        // Free call asks for the permission first; one call in the engine means it went out.
        assertTrue(device.until(() -> ShadowZangiWrapper.activeCalls().size() == 1));
    }

    /** Eve's app puts a picture behind the backend's signed URLs, as its upload does, and names it in her profile. */
    private byte[] putPicture(String token, String name) throws IOException {
        // MediaLibrary writes a one-colour PNG to the temp folder. Its name decides the colour
        // that showsPicture checks.
        byte[] picture = Files.readAllBytes(MediaLibrary.write(new File(System.getProperty("java.io.tmpdir"), name), "png").toPath());
        // The same bytes are stored under both the image key and the avatar key.
        backend.putFile("sim usa VoIPprofile", "12015550999/image", picture);
        backend.putFile("sim usa VoIPprofile", "12015550999/avatar", picture);
        HttpURLConnection edit = (HttpURLConnection) new URL(backend.url("PROFILE_EDIT")).openConnection();
        edit.setDoOutput(true);
        edit.setRequestProperty("x-access-token", token);
        // img is the hash of the picture's bytes, so a different picture gives a different img
        // value in her profile.
        edit.getOutputStream().write(("fName=Eve&lName=Stone&img=" + Arrays.hashCode(picture)).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, edit.getResponseCode());
        return picture;
    }

    /** Eve writes; her chat, opened from the notification, fetches her picture; her info opens from its title. */
    private static void openChatAndInfo(Device device, String text, byte[] picture) {
        ShadowZangiWrapper.incomingMessage("12015550999", text);
        device.pass(1000);
        device.openNotification(0);
        // Waits until the file on disk holds these exact bytes before her info is opened.
        assertTrue(device.until(() -> downloaded(picture)));
        device.tap("Tab for info contact");
    }

    /** Whether Eve's avatar in the app's avatar folder is that picture. */
    private static boolean downloaded(byte[] picture) {
        try {
            // A missing or unreadable file counts as not downloaded, so until keeps polling.
            return Arrays.equals(picture, Files.readAllBytes(new File(ZangiServiceImpl.PROFILE_PICTURE_DIR + "12015550999/avatar.png").toPath()));
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether an image on screen shows the picture of that name (one colour, as MediaLibrary makes it). */
    private static boolean showsPicture(Device device, String name) {
        // The centre pixel's red is the low byte of the name's hash (0–255), with green 120 and
        // blue 200. The two pictures are told apart only by that byte.
        return device.showsPicture(b -> b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.rgb(name.hashCode() & 0xff, 120, 200));
    }
}
